/*
 * Tracks one branch target while code is written. Branches that reach a label before its position
 * is known get a placeholder, which resolve later overwrites with the real two-byte relative
 * offset. Branches after resolution get the offset directly.
 */
package app.bytecode;

public class Label {
    public Label nextBlock;

    public int flags;

    public int position;

    public int referenceCount;

    public int[] references;

    public int inputStackSize;

    public int outputStackSize;

    public Label next;

    public Label () {
    }

    /**
     * Stores pairs of instruction start and placeholder offset. Capacity starts at 6 and grows by
     * 6, so it stays even, and one free-slot check covers both writes.
     */
    public final void addReference (final int sourceInsnPosition, final int referencePosition) {
        if (references == null) {
            references = new int[6];
        }
        if (referenceCount >= references.length) {
            int[] newReferences = new int[references.length + 6];
            System.arraycopy(references, 0, newReferences, 0, references.length);
            references = newReferences;
        }
        references[referenceCount++] = sourceInsnPosition;
        references[referenceCount++] = referencePosition;
    }

    public void put (final MethodWriter owner, final ByteVector out,
                     final int sourceInsnPosition) {
        // Bit 2 of flags marks a resolved label. Until then a -1 placeholder is written and its
        // location is remembered.
        if ((flags & 2) == 0) {
            addReference(sourceInsnPosition, out.length);
            out.putShort(-1);
        } else {
            out.putShort(position - sourceInsnPosition);
        }
    }

    public void resolve (final MethodWriter owner, final int position,
                  final byte[] data) {
        this.flags |= 2;
        this.position = position;
        // Each placeholder gets target minus source, big-endian. For example, source 10 and target
        // 25 give bytes 0x00 0x0F, and source 20 and target 4 give 0xFF 0xF0.
        for (int i = 0; i < referenceCount; ) {
            int source = references[i++];
            int reference = references[i++];
            int offset = position - source;
            data[reference] = (byte) (offset >>> 8);
            data[reference + 1] = (byte) offset;
        }
    }

}
