package app.bytecode;

/**
 * An entry of the constant pool of a class, also used as a lookup key.
 * 
 */
public final class Symbol {

    /**
     * The index of this symbol in the constant pool.
     */
    public int index;

    /**
     * The tag of this symbol, i.e. the kind of constant pool entry.
     */
    public int tag;

    /**
     * The first part of the value of this symbol. The exact meaning of this value depends on the {@link #tag} value.
     */
    public String owner;

    /**
     * The second part of the value of this symbol. The exact meaning of this value depends on the {@link #tag} value.
     */
    public String name;

    /**
     * The third part of the value of this symbol. The exact meaning of this value depends on the {@link #tag} value.
     */
    public String descriptor;

    /**
     * The int value of this symbol.
     */
    public int intValue;

    /**
     * The long value of this symbol.
     */
    public long longValue;

    /**
     * The hash code of this symbol. The hash code value depends on the {@link #tag} value.
     */
    public int hash;

    /**
     * Another symbol with the same hash code as this one.
     */
    public Symbol next;

    /**
     * Constructs a new empty symbol.
     */
    public Symbol() {

    }

    /**
     * Constructs a new symbol from the content of an existing symbol.
     * 
     * @param index
     *            the index of the new symbol.
     * @param symbol
     *            an existing symbol.
     */
    public Symbol(int index, Symbol symbol) {
        // next is not copied, so the new symbol starts outside any chain.
        this.index = index;
        this.tag = symbol.tag;
        this.intValue = symbol.intValue;
        this.longValue = symbol.longValue;
        this.owner = symbol.owner;
        this.name = symbol.name;
        this.descriptor = symbol.descriptor;
        this.hash = symbol.hash;
    }

    /**
     * Callers compare the tag first; this checks only the parts each tag uses. Tag 12 compares
     * owner and name; tags 1, 7, 8 and 13 owner only; 3 and 4 intValue; 5, 6 and 15 longValue;
     * every other tag all three strings.
     */
    public boolean matches (final Symbol symbol) {
        if (tag == 15) {
            return symbol.longValue == longValue;
        }
        if (tag == 3 || tag == 4) {
            return symbol.intValue == intValue;
        }
        if (tag == 5 || tag == 6) {
            return symbol.longValue == longValue;
        }
        if (tag == 12) {
            return symbol.owner.equals(owner) && symbol.name.equals(name);
        }
        if (tag == 1 || tag == 7 || tag == 8 || tag == 13) {
            return symbol.owner.equals(owner);
        }

        return symbol.owner.equals(owner) && symbol.name.equals(name)
                && symbol.descriptor.equals(descriptor);
    }

    public void setInteger (final int intVal) {
        this.tag = 3;
        this.intValue = intVal;
        // Addition binds tighter than &, so the sum is masked: intVal -3 gives hash 0. The mask
        // keeps hash non-negative for bucket indexing.
        this.hash = 3 + intVal & 0x7FFFFFFF;
    }

    public void setValues (final int tag, final String owner, final String name,
                    final String descriptor) {
        this.tag = tag;
        this.owner = owner;
        this.name = name;
        this.descriptor = descriptor;
        // The hash uses the same strings that matches compares for each tag, so matching symbols
        // land in the same bucket. owner must be non-null for every tag, name for tag 12 and the
        // default case, descriptor for the default case.
        if (tag == 1 || tag == 7 || tag == 8) {
            hash = tag + owner.hashCode() & 0x7FFFFFFF;
        } else if (tag == 12) {
            hash = tag + owner.hashCode() * name.hashCode() & 0x7FFFFFFF;
        } else if (tag == 13) {
            hash = tag + owner.hashCode();
            hash = hash & 0x7FFFFFFF;
        } else {
            hash = tag + owner.hashCode() * name.hashCode()
                    * descriptor.hashCode() & 0x7FFFFFFF;
        }
    }
}
