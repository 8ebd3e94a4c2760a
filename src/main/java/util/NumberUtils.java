package util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;

/**
 * Number formatting and exact division.
 */
public class NumberUtils {

    /**
     * One digit after the point, e.g. 25 gives "25.0".
     */
    public static final DecimalFormat oneDecimalFormat = new DecimalFormat("0.0");

    /**
     * dividend / divisor with the given scale and rounding mode (a BigDecimal.ROUND_* value),
     * as plain text. Example: (3145728, 1048576, 2, 6) gives "3.00".
     */
    public static String divideToString(long dividend, long divisor, int scale, int roundingMode) {
        return divide(dividend, divisor, scale, roundingMode).toPlainString();
    }

    /**
     * dividend / divisor with the given scale and rounding mode (a BigDecimal.ROUND_* value).
     */
    public static double divideToDouble(long dividend, long divisor, int scale, int roundingMode) {
        return divide(dividend, divisor, scale, roundingMode).doubleValue();
    }

    private static BigDecimal divide(long dividend, long divisor, int scale, int roundingMode) {
        return BigDecimal.valueOf(dividend).divide(BigDecimal.valueOf(divisor), scale, RoundingMode.valueOf(roundingMode));
    }
}
