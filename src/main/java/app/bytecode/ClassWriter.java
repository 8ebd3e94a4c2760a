package app.bytecode;

/**
 * Builds a class file. Constant pool entries are appended to body the first time they are
 * requested and are found again through the symbolTable hash chains.
 */
public class ClassWriter {

    /**
     * The class file version.
     */
    public int version;

    /**
     * Index of the next item to be added in the constant pool.
     */
    public int nextSymbolIndex;

    /**
     * A table of symbols that this writer does not use.
     */
    public Symbol[] typeTable;

    /**
     * The access flags of this class.
     */
    public int modifiers;

    /**
     * The constant pool index of the name of this class.
     */
    public int thisClassIndex;

    /**
     * The constant pool index of the super class of this class.
     */
    public int superClassIndex;

    /**
     * The internal name of this class.
     */
    public String className;

    /**
     * The number of interfaces in this class.
     */
    public int interfaceCount;

    /**
     * The interfaces in this class.
     */
    public int[] interfaces;

    /**
     * The first field of this class.
     */
    public FieldWriter firstField;

    /**
     * The last field of this class.
     */
    public FieldWriter lastField;

    /**
     * The first method of this class.
     */
    public MethodWriter firstMethod;

    /**
     * The last method of this class.
     */
    public MethodWriter lastMethod;

    /**
     * The byte vector used to build the constant pool of this class.
     */
    public final ByteVector body;

    /**
     * The symbol table for this class (contains the constant pool).
     */
    public Symbol[] symbolTable;

    /**
     * The number of symbols above which the {@link #symbolTable} hash table is enlarged.
     */
    public int threshold;

    /**
     * A reusable key used to look for items in the {@link #symbolTable} hash table.
     */
    public final Symbol intKey;

    /**
     * A reusable key used to look for items in the {@link #symbolTable} hash table.
     */
    public final Symbol stringKey;

    /**
     * A reusable key used to look for items in the {@link #symbolTable} hash table.
     */
    public final Symbol refKey;

    /**
     * Constructs a new {@link ClassWriter} object.
     */
    public ClassWriter () {
        this(0);
    }

    public ClassWriter (int options) {
        super();
        // Constant pool indices start at 1.
        this.nextSymbolIndex = 1;
        this.body = new ByteVector();
        this.symbolTable = new Symbol[256];
        // 256 buckets with a 0.75 load factor give a threshold of 192.
        this.threshold = (int)(symbolTable.length * 0.75d);
        // Three lookup keys are needed because lookups nest: newField fills refKey, newClass and
        // newNameType use stringKey, and newUtf8 uses intKey. Each outer key must survive its
        // nested calls until new Symbol copies it.
        this.intKey = new Symbol();
        this.stringKey = new Symbol();
        this.refKey = new Symbol();
    }

    public final Symbol findSymbol (final Symbol key) {
        // hash is non-negative, so the remainder is a valid bucket. The tag is compared first
        // because matches assumes both symbols share a tag.
        Symbol entry = symbolTable[key.hash % symbolTable.length];
        while (entry != null && (entry.tag != key.tag || !key.matches(entry))) {
            entry = entry.next;
        }
        return entry;
    }

    public Symbol newClass(final String value) {
        stringKey.setValues(7, value, null, null);
        Symbol result = findSymbol(stringKey);
        if (result == null) {
            // The nested UTF8 entry is appended first, so the class entry gets the index after it.
            body.putByteShort(7, newUtf8(value));
            result = new Symbol(nextSymbolIndex++, stringKey);
            addSymbol(result);
        }
        return result;
    }

    /**
     * Null, or any type other than Integer, String or Type, throws IllegalArgumentException.
     */
    public Symbol newConst(final Object cst) {
        if (cst instanceof Integer) {
            int val = ((Integer) cst).intValue();
            intKey.setInteger(val);
            Symbol result = findSymbol(intKey);
            if (result == null) {
                body.putByte(3).putInt(val);
                result = new Symbol(nextSymbolIndex++, intKey);
                addSymbol(result);
            }
            return result;
        } else if (cst instanceof String) {
            return newString((String) cst);
        } else if (cst instanceof Type) {
            Type t = (Type) cst;
            return newClass(t.sort == Type.OBJECT
                    ? t.getInternalName()
                    : t.getDescriptor());
        } else {
            throw new IllegalArgumentException("value " + cst);
        }
    }

    /**
     * Adds a field reference to the constant pool of the class being built. Does nothing if the constant pool already contains a similar item.
     * 
     * @param owner
     *            the internal name of the field's owner class.
     * @param name
     *            the field's name.
     * @param desc
     *            the field's descriptor.
     * @return a new or already existing field reference item.
     */
    public Symbol newField(final String owner, final String name, final String desc) {
        refKey.setValues(9, owner, name, desc);
        Symbol result = findSymbol(refKey);
        if (result == null) {
            // Nested entries are added before this one, so their indices exist and are lower than
            // the index this entry receives.
            int ownerIndex = newClass(owner).index;
            int nameTypeIndex = newNameType(name, desc).index;

            body.putByteShort(9, ownerIndex).putShort(
                    nameTypeIndex);
            result = new Symbol(nextSymbolIndex++, refKey);
            addSymbol(result);
        }
        return result;
    }

    public Symbol newMethod(final String owner, final String name,
            final String desc, final boolean itf) {
        // itf selects tag 11 instead of 10, so the same owner, name and descriptor give two
        // separate entries.
        int type = itf ? 11 : 10;
        refKey.setValues(type, owner, name, desc);
        Symbol result = findSymbol(refKey);
        if (result == null) {
            int ownerIndex = newClass(owner).index;
            int nameTypeIndex = newNameType(name, desc).index;
            body.putByteShort(type, ownerIndex).putShort(nameTypeIndex);
            result = new Symbol(nextSymbolIndex++, refKey);
            addSymbol(result);
        }
        return result;
    }

    public Symbol newNameType (final String name, final String descriptor) {
        stringKey.setValues(12, name, descriptor, null);
        Symbol result = findSymbol(stringKey);
        if (result == null) {
            int nameIndex = newUtf8(name);
            int descriptorIndex = newUtf8(descriptor);
            body.putByteShort(12, nameIndex).putShort(descriptorIndex);
            result = new Symbol(nextSymbolIndex++, stringKey);
            addSymbol(result);
        }
        return result;
    }

    public final Symbol newString (final String value) {
        stringKey.setValues(8, value, null, null);
        Symbol result = findSymbol(stringKey);
        if (result == null) {
            body.putByteShort(8, newUtf8(value));
            result = new Symbol(nextSymbolIndex++, stringKey);
            addSymbol(result);
        }
        return result;
    }

    public int newUtf8 (final String value) {
        intKey.setValues(1, value, null, null);
        Symbol result = findSymbol(intKey);
        if (result == null) {
            body.putByte(1).putUtf8(value);
            result = new Symbol(nextSymbolIndex++, intKey);
            addSymbol(result);
        }
        return result.index;
    }

    public final void addSymbol (final Symbol symbol) {
        // nextSymbolIndex is the entry count plus one. Once it passes threshold the table grows to
        // double plus one: 256 buckets become 513 with a threshold of 384. Rehashing happens
        // before insertion, so the new symbol lands in the new table.
        if (nextSymbolIndex > threshold) {
            int ll = symbolTable.length;
            int nl = ll * 2 + 1;
            Symbol[] newTable = new Symbol[nl];
            for (int l = ll - 1; l >= 0; -- l) {
                Symbol e = symbolTable[l];
                while (e != null) {
                    // Entries are relinked at the head of their chains, so order within a bucket
                    // can change; lookups do not depend on it.
                    int index = e.hash % newTable.length;
                    Symbol entryNext = e.next;
                    e.next = newTable[index];
                    newTable[index] = e;
                    e = entryNext;
                }
            }
            symbolTable = newTable;
            threshold = (int)(nl * 0.75d);
        }
        int index = symbol.hash % symbolTable.length;
        symbol.next = symbolTable[index];
        symbolTable[index] = symbol;
    }

    public byte[] toByteArray() {
        // 24 fixed bytes: 4 for the magic, 4 for the version and eight 2-byte counts and indices.
        // Each interface adds 2.
        int length = 24 + 2 * interfaceCount;
        int nbFields = 0;
        FieldWriter fb = firstField;
        while (fb != null) {
            ++nbFields;
            length += fb.getSize();
            fb = fb.next;
        }
        int nbMethods = 0;
        MethodWriter mb = firstMethod;
        while (mb != null) {
            ++nbMethods;
            length += mb.getSize();
            mb = mb.next;
        }

        length += body.length;
        ByteVector out = new ByteVector(length);
        // version is written as one int, so its high 16 bits fill the first version field and its
        // low 16 bits the second.
        out.putInt(0xCAFEBABE).putInt(version);
        // Since indices start at 1, nextSymbolIndex equals the entry count plus one, which is the
        // value this count field takes.
        out.putShort(nextSymbolIndex).putBytes(body.data, 0, body.length);
        // Bits 0x60000 are cleared from the access flags before writing.
        out.putShort(modifiers & ~0x60000).putShort(thisClassIndex)
                .putShort(superClassIndex);
        out.putShort(interfaceCount);
        for (int i = 0; i < interfaceCount; ++i) {
            out.putShort(interfaces[i]);
        }
        out.putShort(nbFields);
        fb = firstField;
        while (fb != null) {
            fb.put(out);
            fb = fb.next;
        }
        out.putShort(nbMethods);
        mb = firstMethod;
        while (mb != null) {
            mb.put(out);
            mb = mb.next;
        }
        // Zero class attributes.
        out.putShort(0);
        // data is returned without trimming, so the computed length must equal the bytes written,
        // and every getSize must match what its put writes.
        return out.data;
    }

    public void setHeader (int version, int access,
                           String name,
                           String superName, String[] interfaces) {
        this.version = version;
        this.modifiers = access;
        // On a fresh writer the name takes UTF8 index 1 and the class entry index 2, so
        // thisClassIndex is 2.
        this.thisClassIndex = newClass(name).index;
        this.className = name;
        // A null superName writes index 0.
        this.superClassIndex = superName == null ? 0 : newClass(superName).index;
        // Null or empty interfaces leave interfaceCount and the array as they were.
        if (interfaces != null && interfaces.length > 0) {
            interfaceCount = interfaces.length;
            this.interfaces = new int[interfaceCount];
            for (int i = 0; i < interfaceCount; ++i) {
                this.interfaces[i] = newClass(interfaces[i]).index;
            }
        }
    }

}
