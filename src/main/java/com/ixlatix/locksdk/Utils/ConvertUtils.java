package com.ixlatix.locksdk.Utils;

public class ConvertUtils {

    /**
     * Two hex digits a byte, either case: "0aFF" gives {0x0A, 0xFF}.
     */
    public static byte[] hexString2Bytes(String hexString) {
        int len = hexString.length() / 2;
        byte[] bytes = new byte[len];
        for (int i = 0; i < len; i++) {
            int high = Character.digit(hexString.charAt(2 * i), 16);
            int low = Character.digit(hexString.charAt(2 * i + 1), 16);
            if (high < 0 || low < 0) {
                throw new IllegalArgumentException("Not a hex string: " + hexString);
            }
            bytes[i] = (byte) ((high << 4) | low);
        }
        return bytes;
    }

    /**
     * Two upper-case hex digits a byte, no separator.
     */
    public static String bytes2HexString(byte[] bytes) {
        char[] digits = "0123456789ABCDEF".toCharArray();
        char[] out = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            out[2 * i] = digits[(bytes[i] >> 4) & 0x0F];
            out[2 * i + 1] = digits[bytes[i] & 0x0F];
        }
        return new String(out);
    }

    /**
     * The low 16 bits, high byte first: 300 gives {0x01, 0x2C}.
     */
    public static byte[] integerTo2Bytes(int value) {
        return new byte[]{(byte) (value >> 8), (byte) value};
    }

    /**
     * Two bytes, high first, unsigned: {0x01, 0x2C} gives 300.
     */
    public static int twoBytesToInteger(byte[] bytes) {
        return ((bytes[0] & 0xFF) << 8) | (bytes[1] & 0xFF);
    }

    /**
     * The 8 bits from highest to lowest, separated by single spaces: 0x05 gives "0 0 0 0 0 1 0 1".
     */
    public static String byteToHighLow(byte b) {
        StringBuilder sb = new StringBuilder();
        for (int i = 7; i >= 0; i--) {
            sb.append((b >> i) & 1);
            if (i > 0) {
                sb.append(' ');
            }
        }
        return sb.toString();
    }
}
