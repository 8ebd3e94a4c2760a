/*
 * Decodes text records. parseText() accepts only a primary, required outer record named T. It
 * splits that record's payload with decodePair() into a name and a body and passes them, in that
 * order, to zxing's TextParsedResult. A result with no raw bytes, a record that fails those
 * checks, or an empty payload gives null.
 */
package app.tag;

import com.google.zxing.Result;
import com.google.zxing.client.result.TextParsedResult;

public final class TextParser extends TagCodec {

    public static String[] decodePair(byte[] data) {
        int flag = data[0];
        // high bit selects UTF-16, the low 5 bits hold the length of the name
        boolean utf16 = (flag & 0x80) != 0;
        // Clamping to data.length - 1 keeps the name inside the array, e.g. flag 0x05 on a 3-byte
        // array gives a 2-byte name and an empty body. data must not be empty, since data[0] is
        // read without a check; both callers test for this.
        int keyEnd = Math.min(flag & 0x1F, data.length - 1);

        String name = TagCodec.readString(data, 1, keyEnd, "US-ASCII");

        String body = TagCodec.readString(data, keyEnd + 1,
                data.length - keyEnd - 1,
                utf16 ? "UTF-16" : "UTF8");

        return new String[]{name, body};
    }

    public static TextParsedResult parseText(Result result) {
        byte[] data = result.getRawBytes();
        if (data == null) return null;
        TagEntry entry = TagEntry.parse(data, 0);
        if (entry == null || !entry.isPrimary() || !entry.isRequired()) return null;
        if (!entry.getText().equals(TagEntry.TAG_TEXT)) return null;
        data = entry.getData();
        if (data.length == 0) return null;
        String[] kv = TextParser.decodePair(data);
        return new TextParsedResult(kv[0], kv[1]);
    }
}
