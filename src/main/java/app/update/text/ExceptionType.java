/*
 * Pairs each category of update failure with a six-digit code string and an exception class, both
 * public fields set once by the constructor.
 */
package app.update.text;

import errors.BusinessError;
import errors.DecompressException;
import errors.NetworkError;
import errors.SystemException;

/**
 * @Title: ExceptionType.java
 * @Description: 升级的异常类型
 */
public enum ExceptionType {

    /**
     * 业务类异常
     */
    ExcBis("501100", BusinessError.class),
    /**
     * 文件类异常
     */
    ExcFile("501200", DecompressException.class),
    /**
     * 网络类异常
     */
    ExcNet("501300", NetworkError.class),
    /**
     * 系统类异常
     */
    ExcSys("501400", SystemException.class);
    public Class<? extends Exception> exceptionClass;
    public String code;

    ExceptionType(String code, Class<? extends Exception> exceptionClass) {
        this.exceptionClass = exceptionClass;
        this.code = code;

    }

    /**
     * Returns a new array of the four types in declaration order.
     */
    public static ExceptionType[] all() {
        return new ExceptionType[] { ExcBis, ExcFile, ExcNet, ExcSys };
    }
}
