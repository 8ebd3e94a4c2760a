package cn.drarito.mobile.tv.shorts.media3;

import android.net.Uri;

import androidx.media3.common.C;
import androidx.media3.datasource.BaseDataSource;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSourceException;
import androidx.media3.datasource.DataSpec;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;

import cn.drarito.mobile.tv.shorts.proxy.ShortsNanoHttpDServer;

/**
 * Creates media3 data sources that download an AES-128-CBC encrypted short video over HTTP and
 * give its plain bytes, fileSize being the size of the plain file. The same decryption as the
 * local proxy, without a proxy.
 */
public class HttpEncryptedDataSourceFactory implements DataSource.Factory {

    private final byte[] key;
    private final byte[] iv;
    private final long fileSize;

    public HttpEncryptedDataSourceFactory(byte[] key, byte[] iv, long fileSize) {
        this.key = key;
        this.iv = iv;
        this.fileSize = fileSize;
    }

    @Override
    public DataSource createDataSource() {
        return new EncryptedDataSource(key, iv, fileSize);
    }

    private static final class EncryptedDataSource extends BaseDataSource {

        private final byte[] key;
        private final byte[] iv;
        private final long fileSize;
        private Uri uri;
        private InputStream input;
        private long bytesRemaining;
        private boolean opened;

        EncryptedDataSource(byte[] key, byte[] iv, long fileSize) {
            super(true);
            this.key = key;
            this.iv = iv;
            this.fileSize = fileSize;
        }

        @Override
        public long open(DataSpec dataSpec) throws IOException {
            uri = dataSpec.uri;
            transferInitializing(dataSpec);
            if (dataSpec.position > fileSize) {
                throw new DataSourceException(androidx.media3.common.PlaybackException.ERROR_CODE_IO_READ_POSITION_OUT_OF_RANGE);
            }
            try {
                input = ShortsNanoHttpDServer.openDecrypted(uri.toString(), key, iv, dataSpec.position);
            } catch (GeneralSecurityException e) {
                throw new IOException(e);
            }
            bytesRemaining = dataSpec.length != C.LENGTH_UNSET ? dataSpec.length : fileSize - dataSpec.position;
            opened = true;
            transferStarted(dataSpec);
            return bytesRemaining;
        }

        @Override
        public int read(byte[] buffer, int offset, int length) throws IOException {
            if (length == 0) {
                return 0;
            }
            if (bytesRemaining == 0) {
                return C.RESULT_END_OF_INPUT;
            }
            int read = input.read(buffer, offset, (int) Math.min(length, bytesRemaining));
            if (read < 0) {
                return C.RESULT_END_OF_INPUT;
            }
            bytesRemaining -= read;
            bytesTransferred(read);
            return read;
        }

        @Override
        public Uri getUri() {
            return uri;
        }

        @Override
        public void close() throws IOException {
            uri = null;
            try {
                if (input != null) {
                    input.close();
                }
            } finally {
                input = null;
                if (opened) {
                    opened = false;
                    transferEnded();
                }
            }
        }
    }
}
