package subtitle;

import subtitle.model.SubtitleEntry;

import java.io.InputStream;
import java.util.List;

/**
 * 字幕解析器
 */
public interface SubtitleParser {
	/**
	 * 解析字幕文件
	 * @param file			由字幕文件的FileInputStream获得的InputStream
	 * @param enc			字幕文件的字符编码
	 * @return				保存字幕记录的集合
	 */
	List<SubtitleEntry> parse(InputStream file, String enc);
}
