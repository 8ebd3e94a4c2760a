/*
 * Callback that receives one file and may fail with IOException.
 */
package app.cache2;

import java.io.File;
import java.io.IOException;

public interface FileConsumer {

    void apply(File file) throws IOException;
}
