/*
 * FileConsumer that ignores every file and never throws.
 */
package app.cache2;

import java.io.File;
import java.io.IOException;

public class NoOpFileConsumer implements FileConsumer {

    @Override
    public void apply(File file) throws IOException {
    }
}
