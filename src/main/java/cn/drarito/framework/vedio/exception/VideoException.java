/*
 * Checked exception for the video layer carrying an internal error code, a display code for the
 * user, the server's error text, a client IP and a play-kind value. The error text, IP and play
 * kind can be set after construction. The static buildErrorCode packs a one-digit level and a
 * numeric code into a display code, and createException passes an int code through it to build an
 * instance. An out-of-range level yields ErrorCodes.INVALID (999999).
 */
package cn.drarito.framework.vedio.exception;

import cn.drarito.framework.vedio.api.v3.dao.PlayUrl;

import util.StringUtils;

public class VideoException extends Exception{
	private static final long serialVersionUID = 1L;

	/** 错误码 */
	protected int errorCode = 651;
	/** 展示给客户看的错误码 */
	protected int displayCode = ErrorCodes.INVALID;

	/** 服务器返回的错误信息，用于错误码的匹配 例如牵认信息头的出错信息。*/
	protected String serverErrorMessage = null;

	/** 日志用 客户IP */
	protected String clientIp;

	/* 记录是那种播放方式的错误 */
	protected int pk = PlayUrl.PlayKindType.DEFAULT.value;

	public VideoException(String message) {
		super(message);
	}

	public VideoException() {
		super();
	}

	/**
	 * 创建一个新的实例VideoException.
	 *
	 * @param errorCode int 内部错误号,用于记录
	 * @param displayCode int 提示错误号
	 */
	public VideoException(int errorCode, int displayCode) {
		super();
		this.errorCode = errorCode;
		this.displayCode = displayCode;
	}

	/**
	 * 根据层级及指定二级以后的错误码生成携带层级 的错误码。
	 *
	 * @param level int 错误等级从0-9之间
	 * @param code String 错误代码,从此参数中提取出数值信息
	 * @return int 999999表示创建出错。
	 */
	public static int buildErrorCode(int level, String code) {
		// A level outside 0–9 returns INVALID at once; a valid level becomes the first character
		// of the built string.
		if (level < 0 || level > 9 || level == ErrorCodes.INVALID) {
			return ErrorCodes.INVALID;
		}
		int num = StringUtils.toInt(code, ErrorCodes.INVALID);
		StringBuffer errorCode = new StringBuffer();
		errorCode.append(level);

		// A code outside -9999..99999 cannot fit in five digits, so the result is the level
		// followed by 0; for example, level 2 with code "100000" gives 20.
		if (num < -9999 || num > 99999) {
			errorCode.append(0);
			return StringUtils.toInt(errorCode.toString(), ErrorCodes.INVALID);
		}

		// Otherwise the string is six characters: the level, then five digits. A negative code
		// puts 1 second and its absolute value zero-padded to four digits, so level 2 with -35
		// gives "210035". A non-negative code is padded to five, so level 2 with 35 gives
		// "200035". Level 0 loses its leading zeros when parsed, so level 0 with 35 gives 35.
		if (num < 0) {
			num = Math.abs(num);
			int length = String.valueOf(num).length();
			errorCode.append(1);
			for (int i = 0; i < 4 - length; i++) {
				errorCode.append(0);
			}
		} else {
			int length = String.valueOf(num).length();
			for (int i = 0; i < 5 - length; i++) {
				errorCode.append(0);
			}
		}
		errorCode.append(num);

		return StringUtils.toInt(errorCode.toString(), ErrorCodes.INVALID);
	}

	/**
	 * VideoException 构造方法
	 *
	 * @param errorCode
	 *            int 内部错误号
	 * @param level
	 *            int 错误等级从0-9之间
	 * @param code
	 *            int 错误代码,用于生成提示错误号
	 */
	public static VideoException createException(int errorCode, int level,
			int code) {
		// The int goes through its decimal string, so the same range and padding rules apply.
		int displayCode = buildErrorCode(level, String.valueOf(code));
		return new VideoException(errorCode, displayCode);
	}

	public String getClientIp() {
		return clientIp;
	}

	public int getDisplayCode() {
		return displayCode;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public int getPk() {
		return pk;
	}

	public String getServerErrorMessage() {
		return serverErrorMessage;
	}

	public void setClientIp(String clientIp) {
		this.clientIp = clientIp;
	}

	public void setPk(int pk) {
		this.pk = pk;
	}

	public void setServerErrorMessage(String serverErrorMessage) {
		this.serverErrorMessage = serverErrorMessage;
	}

	/**
	 * 错误层级，这个错误码层级。 用一位数字表示，例 10001请求参数错误导致 多用于重要错误层级
	 */
	public static class ErrorCodes {

		/** 普通传输错误码 */
		public final static int KIND_ONE = 1;
		/** 交互协议错误码 */
		public final static int KIND_TWO = 2;
		/** 播出错误码 */
		public final static int KIND_THREE = 3;
		/** 运维错误码 */
		public final static int KIND_FOUR = 4;
		/** 无效错误码 */
		public final static int INVALID = 999999;
	}
}
