package encrypt;

import com.google.android.exoplayer2.upstream.DataSource;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import cn.drarito.mobile.tv.shorts.proxy.LocalProxyDataSource;

/**
 * Creates data sources that read an encrypted short video through the local decrypting proxy
 * (ShortsNanoHttpDServer) on port, and sums up what they read.
 */
public class Aes128DataSourceFactory implements DataSource.Factory {

    private final int port;
    private final long fileSize;
    private final List<LocalProxyDataSource> sources = new CopyOnWriteArrayList<>();

    public Aes128DataSourceFactory(int port, long fileSize) {
        this.port = port;
        this.fileSize = fileSize;
    }

    @Override
    public DataSource createDataSource() {
        LocalProxyDataSource source = new LocalProxyDataSource(port, fileSize);
        sources.add(source);
        return source;
    }

    /** Bytes read so far by all the data sources of this factory. */
    public long totalBytes() {
        long total = 0;
        for (LocalProxyDataSource source : sources) {
            total += source.getBytesTransferred();
        }
        return total;
    }

    /** The average speed of the latest data source, in kilobits per second; 0 before any. */
    public long speed() {
        int count = sources.size();
        return count == 0 ? 0 : sources.get(count - 1).getBitrateKbps();
    }
}
