/*
 * Computes an IPv4 broadcast address from dotted-decimal address and mask strings by way of 8-bit
 * binary text. Each mask octet is inverted and ORed with the matching address octet. The result is
 * padded to eight binary digits, and the binary octets are then turned back into decimal.
 */
package telvirix;

public class IpUtil {
    /**
     * For 0 to 255, returns the value as binary left-padded to eight digits, for example 5 gives
     * 00000101. A negative value has a 32-digit binary string, so its last eight digits are kept,
     * for example -256 gives 00000000.
     */
    public static String toPaddedBinary(int i) {
        String binaryStr = Integer.toBinaryString(i);
        int paddingDeficit = 8 - binaryStr.length();
        for (int paddingCount = 0; paddingCount < paddingDeficit; paddingCount++) {
            binaryStr = "0" + binaryStr;
        }

        if (paddingDeficit >= 0) {
            return binaryStr;
        }
        return binaryStr.substring(24, 32);
    }

    public static String getBroadcastAddress(String ip, String subnetMask) {
        try {
            String[] subnetMaskArray = subnetMask.split("\\.");
            StringBuffer buffer = new StringBuffer();
            for (int i = 0; i < subnetMaskArray.length; i++) {
                subnetMaskArray[i] = String.valueOf(~Integer.parseInt(subnetMaskArray[i]));
            }

            String[] ipArray = ip.split("\\.");
            for (int i = 0; i < subnetMaskArray.length; i++) {
                subnetMaskArray[i] = String.valueOf(Integer.parseInt(ipArray[i])
                        | Integer.parseInt(subnetMaskArray[i]));
            }
            for (int i = 0; i < subnetMaskArray.length; i++) {
                buffer.append(toPaddedBinary(Integer.parseInt(subnetMaskArray[i])));
                buffer.append(".");
            }
            buffer.deleteCharAt(buffer.length() - 1);
            return binaryAddressToDecimal(buffer.toString());
        } catch (Exception e) {
        }
        return null;
    }

    public static String binaryAddressToDecimal(String binaryAddress) {
        String[] addressArray = binaryAddress.split("\\.");
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < addressArray.length; i++) {
            buffer.append(binaryToInt(addressArray[i]));
            buffer.append(".");
        }
        buffer.deleteCharAt(buffer.length() - 1);
        return buffer.toString();
    }

    /**
     * Reads the digits most significant first and weights each by 2 to the power of its remaining
     * rank, for example 101 gives 4 + 0 + 1 = 5.
     */
    public static int binaryToInt(String binary) {
        int sum = 0;
        int rank = binary.length();
        for (int i = 0; i < binary.length(); i++) {
            String digit = String.valueOf(binary.charAt(i));
            rank--;
            sum += (int) Math.pow(2, rank) * Integer.parseInt(digit);
        }
        return sum;
    }
}
