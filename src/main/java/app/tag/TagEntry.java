/*
 * Reads one tagged record from a byte array: a type byte, a name length byte and a payload length
 * byte, followed by that many ASCII name bytes and then the payload bytes. parse() returns null
 * when the header or the lengths run past the array, or when the type's low six bits differ from
 * TAG_ID_BITS. The top two bits of the type become isPrimary() and isRequired(). getLength()
 * reports the whole record size, so callers can step to the next record.
 */
package app.tag;

public final class TagEntry {
    /**
     * Record names that TextParser and TrackParser compare with getText().
     */
    public static final String TAG_URL = "U";
    public static final String TAG_TEXT = "T";
    public static final String TAG_SPEC = "Sp";
    public static final String TAG_ACTION = "act";
    public static final int TAG_ID_BITS = 17;
    public final static int MASK_TYPE = 0x3F;
    public final int type;
    public final String text;
    public final byte[] data;
    public final int length;

    public TagEntry(int type, String text, byte[] data, int length) {
        this.type = type;
        this.text = text;
        this.data = data;
        this.length = length;
    }

    public static TagEntry parse(byte[] data, int offset) {
        if (offset < 0 || offset + 3 > data.length) {
            return null;
        }
        // Masked to 0..255. The XOR test passes only when the low six bits equal 17 and leaves
        // bits 7 and 6 free, so 0x11, 0x51, 0x91 and 0xD1 are the accepted type bytes.
        int type = data[offset] & 0xFF;
        // only the supported header bits are accepted
        if (((type ^ TAG_ID_BITS) & MASK_TYPE) != 0) {
            return null;
        }
        int textLength = data[offset + 1] & 0xFF;
        int dataLength = data[offset + 2] & 0xFF;
        if (offset + 3 + textLength + dataLength > data.length) {
            return null;
        }
        // After this shift, offset + 2 is the first name byte, three past the record start, and
        // the payload starts textLength bytes later. E.g. bytes D1 01 02 'T' x y give the name T,
        // the payload x y and a length of 6.
        offset = offset + 1;
        String text = TagCodec.readString(data, offset + 2, textLength, "US-ASCII");

        byte[] item = new byte[dataLength];
        System.arraycopy(data, offset + textLength + 2, item, 0, dataLength);

        return new TagEntry(type, text, item, textLength + 3 + dataLength);
    }

    public byte[] getData() {
        return this.data;
    }

    public int getLength() {
        return this.length;
    }

    public String getText() {
        return this.text;
    }

    public boolean isPrimary() {
        return (this.type & 0x80) != 0;
    }

    public boolean isRequired() {
        return (this.type & 0x40) != 0;
    }
}
