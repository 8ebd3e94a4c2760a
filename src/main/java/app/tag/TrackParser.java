/*
 * Decodes a track record into TrackInfo. The outer record must be primary, required and named Sp.
 * Its payload is read as records laid back to back, each found by advancing the offset by the
 * previous record's getLength().
 */
package app.tag;

import com.google.zxing.Result;

public final class TrackParser extends TagCodec {

    public static TrackInfo parse(Result result) {
        byte[] data = result.getRawBytes();
        if (data == null) return null;
        TagEntry entry = TagEntry.parse(data, 0);
        if (entry == null || !entry.isPrimary() || !entry.isRequired()) return null;
        if (!entry.getText().equals(TagEntry.TAG_SPEC)) return null;

        // the entries are nested inside the payload of the outer entry
        data = entry.getData();
        int offset = 0;
        int count = 0;
        int action = TrackInfo.KIND_NONE;
        String url = null;
        String text = null;
        // Parsing stops at the first record that fails, and records already read are kept. Unknown
        // names are skipped but still counted.
        while (offset < data.length) {
            entry = TagEntry.parse(data, offset);
            if (entry == null) break;
            // Only the first nested record must be primary.
            if (count == 0 && !entry.isPrimary())
                return null;

            String name = entry.getText();
            if (TagEntry.TAG_TEXT.equals(name)) {
                if (entry.getData().length == 0) return null;
                text = TextParser.decodePair(entry.getData())[1];
            } else if (TagEntry.TAG_URL.equals(name)) {
                url = SimpleTextDecoder.decode(entry.getData());
            } else if (TagEntry.TAG_ACTION.equals(name)) {
                if (entry.getData().length > 0) {
                    // The byte is sign-extended, so 0xFF becomes action -1.
                    action = entry.getData()[0];
                }
            }

            count += 1;
            offset += entry.getLength();
        }

        // No nested record gives null. If the loop ran to the end of the payload, entry is the
        // last record and must be required; after a parse failure, entry is null and this test is
        // skipped.
        if (count == 0 || (entry != null && !entry.isRequired()))
            return null;
        return new TrackInfo(action, url, text);
    }
}
