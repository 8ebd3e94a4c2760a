/*
 * Names cache files as the KeyIvParser encoding of the whole URL, plus a dot and the URL's short
 * extension when one is found.
 */
package app.cache2;

import android.text.TextUtils;

import crypto.KeyIvParser;

public class ExtensionFileNamer implements FileNameGenerator {

    public static final int EXTENSION_LENGTH = 4;

    @Override
    public String generateName(String url) {
        String extension = getExtension(url);
        String name = KeyIvParser.encode(url);
        return !TextUtils.isEmpty(extension) ? name + '.' + extension : name;
    }

    public final String getExtension(String url) {
        String extension = "";
        int dotIndex = url.lastIndexOf('.');
        int slashIndex = url.lastIndexOf('/');
        // Accepts at most EXTENSION_LENGTH characters after a dot lying past the last slash:
        // "a/b.png" passes (3+6>7), "a/b.mpeg4" fails (9>9 is false), and "a/b." yields an empty
        // extension.
        if (dotIndex != -1 && dotIndex > slashIndex && dotIndex + 2 + EXTENSION_LENGTH > url.length()) {
            extension = url.substring(dotIndex + 1, url.length());
        }
        return extension;
    }
}
