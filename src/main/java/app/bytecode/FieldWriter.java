package app.bytecode;

/**
 * Generates Java fields in bytecode form.
 * 
 */
public final class FieldWriter {

    /**
     * The access flags of this field.
     */
    public final int access;

    /**
     * The constant pool index of the name of this field.
     */
    public final int name;

    /**
     * The constant pool index of the descriptor of this field.
     */
    public final int descriptor;

    /**
     * The next field writer (see {@link ClassWriter#firstField firstField}).
     */
    public FieldWriter next;

    /**
     * Appends itself to cw's field list and adds name and desc to the constant pool, so fields are
     * written in creation order.
     */
    public FieldWriter(ClassWriter cw, int access, String name, String desc) {
        if (cw.firstField == null) {
            cw.firstField = this;
        } else {
            cw.lastField.next = this;
        }
        cw.lastField = this;
        this.access = access;
        this.name = cw.newUtf8(name);
        this.descriptor = cw.newUtf8(desc);
    }


    public void visitEnd() {
    }

    /**
     * Returns the size of this field.
     * 
     * @return the size of this field.
     */
    public int getSize() {
        // Access, name and descriptor take 2 bytes each, plus a 2-byte attribute count; this must
        // match put.
        return 8;
    }

    /**
     * Puts the content of this field into the given byte vector.
     * 
     * @param out
     *            where the content of this field must be put.
     */
    public void put(final ByteVector out) {
        // Bits 0x60000 are cleared here as for the class access flags. No field attributes are
        // written.
        out.putShort(access & ~0x60000).putShort(
                name).putShort(descriptor);
        out.putShort(0);
    }
}
