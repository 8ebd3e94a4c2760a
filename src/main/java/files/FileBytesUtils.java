package files;

import android.os.Environment;
import android.os.StatFs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Properties;

/**
 * File reading and writing, and the box's config file.
 */
public class FileBytesUtils {

    /**
     * The STB config file (keys such as device_model, propname, stb_version, keycode_*,
     * shortcut_flag), under the system directory.
     */
    public static final String STB_CONFIG_FILE = "etc/itv_stb_config.properties";

    /**
     * Entries of the STB config file, or null when the file is missing or unreadable.
     */
    public static Dictionary<String, String> loadConfig() {
        File file = new File(Environment.getRootDirectory(), STB_CONFIG_FILE);
        Properties properties = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            properties.load(in);
        } catch (IOException e) {
            return null;
        }
        Hashtable<String, String> config = new Hashtable<>();
        for (String name : properties.stringPropertyNames()) {
            config.put(name, properties.getProperty(name));
        }
        return config;
    }

    /**
     * Whole text of a file (UTF-8), or null when it cannot be read.
     */
    public static String readFile(String path) {
        try (InputStream in = new FileInputStream(path)) {
            return new String(inputStream2Byte(in), StandardCharsets.UTF_8);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Writes the text (UTF-8) to the file, replacing what it held. Errors are printed, not thrown.
     */
    public static void writeFile(String data, String path) {
        try (OutputStream out = new FileOutputStream(path)) {
            out.write(data.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Bytes available to the app on the file system holding the path.
     */
    public static long getAvailableSpace(String path) {
        return new StatFs(path).getAvailableBytes();
    }

    /**
     * Reads the stream to its end and closes it.
     */
    public static byte[] inputStream2Byte(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    /**
     * Up to maxLength bytes of the file from offset; fewer at the end of the file. Null when
     * nothing can be read there (offset at or past the end, or a read error).
     */
    public static byte[] readChunk(long offset, File file, int maxLength) {
        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            raf.seek(offset);
            byte[] block = new byte[maxLength];
            int total = 0;
            int n;
            while (total < maxLength && (n = raf.read(block, total, maxLength - total)) != -1) {
                total += n;
            }
            if (total <= 0) {
                return null;
            }
            return total == maxLength ? block : Arrays.copyOf(block, total);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
