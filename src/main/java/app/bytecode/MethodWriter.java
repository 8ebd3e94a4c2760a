package app.bytecode;

/**
 * Generates Java methods in bytecode form, without a Code attribute (abstract or native
 * methods).
 */
public final class MethodWriter {

    /**
     * The access flags of this method.
     */
    public final int access;

    /**
     * The constant pool index of the name of this method.
     */
    public final int name;

    /**
     * The constant pool index of the descriptor of this method.
     */
    public final int descriptor;

    /**
     * The next method writer (see {@link ClassWriter#firstMethod firstMethod}).
     */
    public MethodWriter next;

    /**
     * Appends itself to cw's method list and adds name and desc to the constant pool, so methods
     * are written in creation order.
     */
    public MethodWriter(ClassWriter cw, int access, String name, String desc) {
        if (cw.firstMethod == null) {
            cw.firstMethod = this;
        } else {
            cw.lastMethod.next = this;
        }
        cw.lastMethod = this;
        this.access = access;
        this.name = cw.newUtf8(name);
        this.descriptor = cw.newUtf8(desc);
    }

    /**
     * Returns the size of this method: access, name, descriptor and attribute count, 2 bytes each.
     */
    public int getSize() {
        return 8;
    }

    /**
     * Puts the content of this method into the given byte vector.
     */
    public void put(final ByteVector out) {
        out.putShort(access & ~0x60000).putShort(name).putShort(descriptor);
        out.putShort(0);
    }
}
