/*
 * Fetches M3U8 playlists and converts them between online, offline and local forms. loadPlaylist
 * returns plain playlist text. For the "#KEYURI" form it first builds a 24-byte key by POSTing the
 * transaction ID to a key URL and XORing the reply with one of two static keys, then DES-decrypts
 * the body. toOfflinePlaylist marks a playlist as offline, renames segment lines and replaces each
 * EXT-X-KEY line with the key's hex, encrypted under primaryKey. toLocalPlaylist turns the offline
 * form into one whose segments are local files served through the proxy. Raw key replies are
 * shared through PlayerConfig.byteCache, keyed by the key URL's "version" query parameter.
 */
package com.jaldelio.playProxy;

import android.util.Pair;

import com.jaldelio.playProxy.ssl.SslHttpClient;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

import app.proxy.CryptoUtils;
import app.proxy.HttpFetcher;
import app.proxy.Logger2;
import util.StringUtils;

public class M3u8Utils {
	/**
	 * XOR mask for replies from non-HTTPS key URLs, and the DES key that encrypts key hex in
	 * offline playlists; it must be set, with at least 24 bytes, before either use.
	 */
	public static byte[] primaryKey;
	/**
	 * XOR mask for replies from HTTPS key URLs; it needs at least 24 bytes.
	 */
	public static byte[] secondaryKey;

	/**
	 * 从m3u8地址中获取播放列表
	 * @param m3u8Url  M3U8播放地址
	 * @param transactionID 事务ID
	 * @throws Exception
	 */
	public static Pair<String, Integer> loadPlaylist(String m3u8Url, String transactionID) throws Exception {
		// totalBytes starts as the playlist's character count and later gains the length of any
		// key reply fetched over the network; it is returned as the Pair's second element.
		String playlist = HttpFetcher.fetchResponse(m3u8Url, PlayerConfig.connectTimeout, PlayerConfig.maxRetries).text;
		int totalBytes = playlist.length();

		if (playlist.startsWith("#KEYURI")) {
			String[] lines;
			// 判断分行符
			if (playlist.contains("\r\n")) {
				lines = playlist.split("\r\n");
			} else {
				lines = playlist.split("\n");
			}

			String rawKeyUrl = lines[0].substring(8);
			String body = lines[1].substring(6);

			byte[] key = null;
			// The version parameter is the cache key, so key URLs that share a version share one
			// cached reply.
			String version = StringUtils.getQueryParam(rawKeyUrl, "version");
			if (rawKeyUrl.toLowerCase(Locale.ENGLISH).startsWith("https")) {
				// The cache holds the raw reply before the XOR, so the XOR step below runs on both
				// a cache hit and a miss. A hit adds nothing to totalBytes.
				if (PlayerConfig.byteCache.containsKey(version)) {
					key = PlayerConfig.byteCache.get(version);
				}
				else {
					byte[] keyXorResponse = SslHttpClient.postWithRetry(
							rawKeyUrl,
							PlayerConfig.encryptWithKey(transactionID, true),
							PlayerConfig.connectTimeout, PlayerConfig.maxRetries);
					totalBytes += keyXorResponse.length;

					PlayerConfig.byteCache.put(version, keyXorResponse);
					key = keyXorResponse;
				}
				// Only the first 24 bytes are kept; a reply shorter than 24 bytes throws
				// ArrayIndexOutOfBoundsException.
				key = xorWithSecondaryKey(key);
			}
			else {
				if (PlayerConfig.byteCache.containsKey(version)) {
					key = PlayerConfig.byteCache.get(version);
				}
				else {
					byte[] keyXorResponse = HttpFetcher.postBytes(
							rawKeyUrl,
							PlayerConfig.encryptWithKey(transactionID, false),
							PlayerConfig.connectTimeout, PlayerConfig.maxRetries);
					totalBytes += keyXorResponse.length;

					PlayerConfig.byteCache.put(version, keyXorResponse);
					key = keyXorResponse;
				}
				key = xorWithPrimaryKey(key);
			}

			playlist = CryptoUtils.decryptDesBase64(body, key);
		}
		else if (!playlist.startsWith("#EXTM3U")) {
			// Text that is neither "#KEYURI" nor "#EXTM3U" becomes an empty playlist, but its
			// fetched length still counts in totalBytes.
			playlist = "";
		}
		
		return new Pair<>(playlist, totalBytes);
	}

	/**
	 * 将播放列表信息转换为本地播放信息
	 */
	public static String toOfflinePlaylist(String playlist, final String transactionID) throws Exception {
		// A null or empty playlist is returned unchanged.
		if (StringUtils.isEmpty(playlist)) {
			return playlist;
		}

		String newLine;
		if (playlist.contains("\r\n")) {
			newLine = "\r\n";
		}
		else {
			newLine = "\n";
		}

		// String.split drops trailing empty strings, so blank lines at the end are lost.
		String[] playlistLines = playlist.split(newLine);
		for (int i = 0, count = playlistLines.length; i < count; i++) {
			String line = playlistLines[i];
			if (line.equals("#EXTM3U")) {
				playlistLines[i] = "#EXTM3U-OFFLINE";
			}
			else if (line.startsWith("#EXTINF:")) {
				// 处理下一行
				i += 1;
				// The line after each #EXTINF is the segment URI. After rewriting it here, the
				// loop's own i++ moves past it.
				playlistLines[i] = StringUtils.toOfflineSegmentName(playlistLines[i]);
			}
			else if (line.startsWith("#EXT-X-KEY:")) {
				String rawKeyUrl = line.substring(line.indexOf("URI=") + 4).replaceFirst("^\"([^\"]*)\".*$", "$1").replaceAll("\"", "");
				int ivPos = line.indexOf("IV=");
				// Takes exactly 34 characters after "IV=", which fits a 0x-prefixed 16-byte hex
				// IV. A shorter tail throws.
				String iv = ivPos >= 0 ? line.substring(ivPos + 3, ivPos + 37) : "";
				String keyContent = null;

				String version = StringUtils.getQueryParam(rawKeyUrl, "version");
				if (PlayerConfig.byteCache.containsKey(version)) {
					// A cache hit uses the raw, un-XORed reply as hex, the same bytes a network
					// fetch would give.
					keyContent = StringUtils.bytesToHex(PlayerConfig.byteCache.get(version));
				}
				else {
					// 构造请求任务，让线程池处理
					ExecutorService taskExecutor = Executors.newFixedThreadPool(10);
					// The fetch runs on a pool thread while this thread blocks in task.get().
					// shutdown() still lets the submitted task finish.
					FutureTask<byte[]> task = new FutureTask<>(new Callable<byte[]>() {
						@Override
						public byte[] call() throws Exception {
							byte[] result;
							if (rawKeyUrl.toLowerCase(Locale.ENGLISH).startsWith("https")) {
								result = SslHttpClient.postWithRetry(
										rawKeyUrl,
										PlayerConfig.encryptWithKey(transactionID, true),
										PlayerConfig.connectTimeout, PlayerConfig.maxRetries);
							}
							else {
								result = HttpFetcher.postBytes(
										rawKeyUrl,
										PlayerConfig.encryptWithKey(transactionID, false),
										PlayerConfig.connectTimeout, PlayerConfig.maxRetries);
							}
							return result;
						}
					});

					taskExecutor.submit(task);
					taskExecutor.shutdown();

					byte[] data = null;
					try {
						data = task.get();
					}
					catch (Exception e) {
						Logger2.logDebug("m3u8", "SSLHelper.postBytes() failed: " + e.toString());
						throw e;
					}

					PlayerConfig.byteCache.put(version, data);
					keyContent = StringUtils.bytesToHex(data);
				}

				// The offline playlist stores the key hex only in DES-Base64 form under
				// primaryKey.
				keyContent = CryptoUtils.encryptDesBase64(keyContent, primaryKey);
				playlistLines[i] = String.format(Locale.US, "#EXT-X-KEY-OFFLINE:IV=%s,KEY=%s", iv, keyContent);
			}
			else if (line.startsWith("#EXT-X-ENDLIST")) {}
			else if (line.startsWith("#EXT-X-TARGETDURATION")) {}
			else if (line.startsWith("#EXT-X-MEDIA-SEQUENCE:")) {}
		}

		StringBuilder newPlaylist = new StringBuilder();
		for (int i = 0, count = playlistLines.length; i < count; i++) {
			newPlaylist.append(playlistLines[i]);
			// i - 1 < count holds for every i, so a separator follows every line, including the
			// last.
			if (i - 1 < count) {
				newPlaylist.append(newLine);
			}
		}
		return newPlaylist.toString();
	}

	/**
	 * 将播放列表信息转换为本地播放信息
	 */
	public static String toLocalPlaylist(String localDir, String onlinePlaylist) {
		if (StringUtils.isEmpty(onlinePlaylist)) {
			return onlinePlaylist;
		}

		String newLine;
		if (onlinePlaylist.contains("\r\n")) {
			newLine = "\r\n";
		} else {
			newLine = "\n";
		}

		String[] playlistLines = onlinePlaylist.split(newLine);
		for (int i = 0, count = playlistLines.length; i < count; i++) {
			String line = playlistLines[i];
			// Reverses the header marker that toOfflinePlaylist set.
			if (line.equals("#EXTM3U-OFFLINE")) {
				playlistLines[i] = "#EXTM3U";
			}
			else if (line.startsWith("#EXTINF:")) {
				// 处理下一行
				i += 1;
				String localMp4Url = "file://" + localDir + "/" + StringUtils.toLocalSegmentFileName(playlistLines[i]);
				playlistLines[i] = ProxyManager.getInstance().buildTsUrl(localMp4Url);
			}
			else if (line.startsWith("#EXT-X-KEY-OFFLINE:")) {
				// EXT-X-KEY-OFFLINE lines pass through unchanged.
				continue;
			}
			else if (line.startsWith("#EXT-X-ENDLIST")) {}
			else if (line.startsWith("#EXT-X-TARGETDURATION")) {}
			else if (line.startsWith("#EXT-X-MEDIA-SEQUENCE:")) {}
		}

		StringBuilder newPlaylist = new StringBuilder();
		for (int i = 0, count = playlistLines.length; i < count; i++) {
			newPlaylist.append(playlistLines[i]);
			if (i - 1 < count) {
				newPlaylist.append(newLine);
			}
		}
		return newPlaylist.toString();
	}

	/**
	 * 从M3U8列表获取对应的码率播放地址
	 * @param m3u8Url M3U8列表地址
	 * @param variant 对应码率索引
	 */
	public static Pair<String, Integer> getStreamVariant(String m3u8Url, int variant) throws Exception {
		String playlist = HttpFetcher.fetchResponse(m3u8Url, PlayerConfig.connectTimeout, PlayerConfig.maxRetries).text;
		int totalBytes = playlist.length();

		String streamUrl = "";
		String[] lines;
		if (playlist.contains("\r\n")) {
			lines = playlist.split("\r\n");
		} else {
			lines = playlist.split("\n");
		}

		int idx = -1;
		for (int i = 0; i < lines.length; i++) {
			if (lines[i].startsWith("#EXT-X-STREAM-INF")) {
				i += 1;
				idx += 1;
				if (idx == variant) {
					streamUrl = lines[i];
				}
			}
		}

		return new Pair<>(streamUrl, totalBytes);
	}

	/**
	 * 将结果与主秘钥进行异或处理
	 */
	public static byte[] xorWithPrimaryKey(byte[] input) {
		// Only the first 24 bytes are XORed; input and key must each have at least 24.
		byte[] out = new byte[24];
		byte[] key = M3u8Utils.primaryKey;

		for (int i = 0; i < 24; i++) {
			out[i] = (byte)(input[i] ^ key[i]);
		}

		return out;
	}

	/**
	 * 将结果与次秘钥进行异或处理
	 */
	public static byte[] xorWithSecondaryKey(byte[] input) {
		byte[] out = new byte[24];
		byte[] key = M3u8Utils.secondaryKey;

		for (int i = 0; i < 24; i++) {
			out[i] = (byte)(input[i] ^ key[i]);
		}

		return out;
	}

	/**
	 * 取出每个#EXTINF之后一行的分片地址
	 */
	public static List<String> parseSegmentUrls(String playlist) {
		List<String> lines = new ArrayList<String>();
		if (playlist == null) {
			return lines;
		}

		String[] playlistLines;
		if (playlist.contains("\r\n")) {
			playlistLines = playlist.split("\r\n");
		} else {
			playlistLines = playlist.split("\n");
		}

		for (int i = 0; i < playlistLines.length; i++) {
			if (playlistLines[i].startsWith("#EXTINF")) {
				// A trailing #EXTINF with no following line adds nothing. i++ skips the URI line
				// so it is never treated as a tag.
				if (i + 1 < playlistLines.length) {
					lines.add(playlistLines[i + 1]);
				}
				i++;
			}
		}

		return lines;
	}

	public static void setPrimaryKey(byte[] primaryKey) {
		M3u8Utils.primaryKey = primaryKey;
	}

	public static void setSecondaryKey(byte[] secondaryKey) {
		M3u8Utils.secondaryKey = secondaryKey;
	}
}
