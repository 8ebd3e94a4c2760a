/*
 * Parses SRT subtitle text from a stream into SubtitleEntry objects, reading line by line. Each
 * block is an index line, a time range line and one or more text lines, closed by a blank line or
 * by the end of input. parseTimestamp turns each HH:MM:SS,mmm stamp into milliseconds. The static
 * skipIndexCheck flag is shared by every parser and decides whether index numbers must run 1, 2, 3
 * in order.
 */
package subtitle;

import subtitle.model.SubtitleEntry;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SrtParser implements SubtitleParser {

	// 为false时检查序号是否连续
	public static boolean skipIndexCheck = true;

	// 匹配时间表达
	public static final String TIME_RANGE_REGEX = "\\d\\d:\\d\\d:\\d\\d,\\d\\d\\d --> \\d\\d:\\d\\d:\\d\\d,\\d\\d\\d";

	public static final String NUMERIC_REGEX = "^[0-9]*$";
	
	public static final Pattern TIME_PATTERN = Pattern.compile("\\d\\d:\\d\\d:\\d\\d,\\d\\d\\d");
	
	/**
	 * 解析时间表达
	 * <pre>
	 * 00:00:20,000 -> 20000
	 * </pre>
	 * @param s		字幕记录的时间表达
	 * @return		长整数表示的时间
	 */
	public static final long parseTimestamp(String s) {
		// 小时
		int hours = Integer.parseInt(s.substring(0, 2));
		// 分钟
		int minutes = Integer.parseInt(s.substring(3, 5));
		// 秒数
		int seconds = Integer.parseInt(s.substring(6, 8));
		// 毫秒
		int millis = Integer.parseInt(s.substring(9, 12));
		
		// Example: "01:02:03,004" gives 4 + 3000 + 120000 + 3600000 = 3723004.
		return (long)millis + seconds * 1000 + minutes * 60 * 1000 + hours * 60 * 60 * 1000;
	}

	@Override
	public List<SubtitleEntry> parse(InputStream file, String enc) {
		// 解析结果集
		List<SubtitleEntry> tracks = new ArrayList<SubtitleEntry>();

		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(file, enc));

			int currentIndex = 1;
			while (true) {
				// 临时保存字幕记录
				SubtitleEntry entry = null;
				String line = null;
				while (true) {
					line = reader.readLine();
					// 文件结尾
					if (line == null) {
						// 如果文件结尾前没有空行，则最后一个entry不会被加入
						if (entry != null && entry.isValid())
							tracks.add(entry);
						return tracks;
					}
					// 空行表示一组字幕结束, 这些行是序号 开始和结束时间 字幕
					if(line.trim().length() == 0) {
						if(entry != null && entry.isValid())
							tracks.add(entry);
						break;
					}
					// 检查序号
					if(entry == null && Pattern.matches(NUMERIC_REGEX, line)) {
						// A digit run too long for an int throws here, and the catch below then
						// returns an empty list.
						Integer index = Integer.valueOf(line);
						// 如果对序号进行检查，且不匹配，则跳过后续步骤
						if(!skipIndexCheck && index.intValue() != currentIndex) continue;
						entry = new SubtitleEntry();
						currentIndex++;
						continue;
					}
					
					// 检查文字
					if(entry != null) {
						// true表示当前行是字幕开始和结束时间
						final boolean isTimeRange = entry.getStartTime() == 0 && Pattern.matches(TIME_RANGE_REGEX, line);
						if(isTimeRange) {
							Matcher matcher = TIME_PATTERN.matcher(line);
							// Both finds succeed because the whole line already matched
							// TIME_RANGE_REGEX, which holds exactly two stamps.
							matcher.find();
							// 第一个Matcher就是开始时间
							entry.setStartTime(parseTimestamp(matcher.group()));
							// 再次调用find取得下一个匹配
							matcher.find();
							// 第二个就是结束时间
							entry.setEndTime(parseTimestamp(matcher.group()));
							// 字幕起始游标必须大于0
							if (entry.getStartTime() <= 0)
								break;
						}
						else {
							// 如果字幕是多行，则用\n分割
							if(entry.getText() != null)
								entry.setText((entry.getText() + "\n" + line).trim());
							else
								entry.setText(line);
						}
					}
				}
			}
			
		} catch (Exception e) {
			// Any failure, including an unknown encoding name, drops the entries gathered so far.
			tracks.clear();
		}

		return tracks;
	}
}
