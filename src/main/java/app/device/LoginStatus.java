/*
 * Maps the provider's integer status codes to login states. fromCode turns any code other than 11,
 * 1, -1 or -2 into UNKNOWN, and toString prints the code, so SUCCESS prints "11".
 */
package app.device;

/**
 * 对底层用户登录认证的状态进行统一定义
 */
public enum LoginStatus {
	SUCCESS(11),
	LOGINING(1),
	FAIL(-1),
	OFFLINE(-2),
	UNKNOWN(0),;

	public int code;

	LoginStatus(int code) {
		this.code = code;
	}

	public static LoginStatus[] allValues() {
		return new LoginStatus[]{
				LoginStatus.SUCCESS,
				LoginStatus.LOGINING,
				LoginStatus.FAIL,
				LoginStatus.OFFLINE,
				LoginStatus.UNKNOWN,
		};
	}

	public static LoginStatus fromCode(int code) {
		LoginStatus status;
		switch (code) {
			case 11:
				status = LoginStatus.SUCCESS;
				break;
			case 1:
				status = LoginStatus.LOGINING;
				break;
			case -1:
				status = LoginStatus.FAIL;
				break;
			case -2:
				status = LoginStatus.OFFLINE;
				break;
			case 0:
			default:
				status = LoginStatus.UNKNOWN;
				break;
		}
		return status;
	}

	@Override
	public String toString() {
		return String.valueOf(code);
	}


}
