/*
 * Implements an ExoPlayer DataSource that fetches media through an HTTP proxy on localhost instead
 * of from the original URI. open puts the URL-encoded original URI in an originalUrl query
 * parameter and adds an open-ended Range header for positive positions. It rejects positions
 * beyond the constructor's contentLength with a 416 error and requires a 2xx reply. read then
 * streams from the connection and counts bytes, and close disconnects. openTimeMillis and
 * bytesTransferred survive close, so getBitrateKbps averages over every open.
 */
package cn.drarito.mobile.tv.shorts.proxy;

import android.net.Uri;

import cn.drarito.framework.base.util.Logger;

import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSourceException;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.HttpDataSource;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

/**
 * 本地代理请求数据源
 */
public final class LocalProxyDataSource implements DataSource {

	public final int proxyPort;

	public HttpURLConnection connection;

	public DataSpec dataSpec;

	public Uri uri;

	/**
	 * Accumulates across open and close calls and is never reset.
	 */
	public long bytesTransferred = 0;

	/**
	 * Set only on the first open, while it is still 0.
	 */
	public long openTimeMillis = 0;

	public boolean opened = false;

	public final long contentLength;

	public LocalProxyDataSource(int port, long contentLength) {
		proxyPort = port;
		this.contentLength = contentLength;
	}

	/**
	 * Uses whole seconds, so it returns 0 within the first second. For example, 2,500,000 bytes
	 * over 10 s gives 20,000 kbit / 10 = 2000 kbps.
	 */
	public long getBitrateKbps() {
		long time = (System.currentTimeMillis() - openTimeMillis) / 1000;
		return time > 0 ? (((bytesTransferred * 8) / 1000) / time) : 0;
	}

	@Override
	public void close() throws IOException {
		// Disconnect errors are swallowed so that close always clears the connection and the
		// opened flag.
		if (this.connection != null) {
			try {
				this.connection.disconnect();
			} catch (Exception e) {
				// ignore it;
				e.printStackTrace();
			}
			this.connection = null;
		}
		
		if (this.opened) {
			this.opened = false;
		}
	}

	@Override
	public long open(DataSpec dataSpec) throws IOException {
		try {
			if (openTimeMillis == 0) {
				openTimeMillis = System.currentTimeMillis();
			}
			this.dataSpec = dataSpec;
			uri = dataSpec.uri;
			URL url = new URL("http://localhost:" + proxyPort
					+ "?originalUrl=" + URLEncoder.encode(String.valueOf(dataSpec.uri), "UTF-8"));
			connection = (HttpURLConnection) url.openConnection();
			connection.setRequestMethod("GET");
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			if (dataSpec.position > 0) {
				// Only a position strictly greater than contentLength is rejected. The header
				// fields are read before close so the 416 exception can carry them.
				if (dataSpec.position > contentLength) {
					Map<String, List<String>> headerFields = connection.getHeaderFields();
					this.close();
					HttpDataSource.InvalidResponseCodeException exception = new HttpDataSource.InvalidResponseCodeException(
							416, headerFields, dataSpec);
					exception.initCause(new DataSourceException(0));
					Logger.debugOnly("ShortsNanoHttpDServer",
							"dataSpec.position is too large,throw 416 exception");
					throw exception;
				}
				StringBuilder builder = new StringBuilder();
				// For example, position 1024 gives "bytes=1024-", which asks for everything from
				// that byte to the end.
				builder.append("bytes=").append(dataSpec.position)
						.append("-");
				String rangeString = builder.toString();
				connection.setRequestProperty("Range", rangeString);

				Logger.debugOnly("ShortsNanoHttpDServer",
						"rangeRequest=" + rangeString);
			} else {
				Logger.debugOnly("ShortsNanoHttpDServer",
						"noRangeRequest=" + dataSpec.uri);
			}
		
			int responseCode = connection.getResponseCode();
			// Any 2xx code passes, including 206 for a range reply.
			if (responseCode / 100 != 2) {
				throw new HttpDataSource.HttpDataSourceException(
						"Unable to connect to " + dataSpec.uri, dataSpec,
						HttpDataSource.HttpDataSourceException.TYPE_OPEN);
			}
			this.opened = true;
		} catch (Exception e) {
			// A 416 is rethrown unchanged so the player sees its response code. Every other
			// failure, including the non-2xx error above, is rewrapped as TYPE_OPEN carrying only
			// its message.
			if (e instanceof HttpDataSource.InvalidResponseCodeException
					&& ((HttpDataSource.InvalidResponseCodeException) e).responseCode == 416) {
				throw e;
			} else {
				throw new HttpDataSource.HttpDataSourceException(e.getMessage(),
						dataSpec, HttpDataSource.HttpDataSourceException.TYPE_OPEN);
			}
		}
		// Returns the reply's Content-Length, which is the remaining length for a range request,
		// or -1 when the header is absent.
		return connection.getContentLength();
	}

	@Override
	public int read(byte[] buffer, int offset, int readLength)
			throws IOException {
		int read;
		// A read before a successful open, or after close, fails as TYPE_READ.
		if (!opened) {
			throw new HttpDataSource.HttpDataSourceException(dataSpec,
					HttpDataSource.HttpDataSourceException.TYPE_READ);
		}
		try {
			InputStream inputStream = connection.getInputStream();
			read = inputStream.read(buffer, offset, readLength);
			// end of stream returns -1, which must not reduce the count
			if (read > 0) {
				bytesTransferred += read;
			}
		} catch (IOException e) {
			throw new HttpDataSource.HttpDataSourceException(e, dataSpec,
					HttpDataSource.HttpDataSourceException.TYPE_READ);
		}
		return read;
	}

	public long getBytesTransferred() {
		return bytesTransferred;
	}

	@Override
	public Uri getUri() {
		return uri;
	}

}
