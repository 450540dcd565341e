package com.ixlatix.locksdk.Utils;

public class FMUtil {

    /**
     * A reversed copy; the source is left as it was.
     */
    public static byte[] reverseByte(byte[] src) {
        byte[] out = new byte[src.length];
        for (int i = 0; i < src.length; i++) {
            out[i] = src[src.length - 1 - i];
        }
        return out;
    }

    public static String byteToHex(byte[] bytes) {
        return ConvertUtils.bytes2HexString(bytes);
    }

    public static byte[] hexToByte(String hex) {
        return ConvertUtils.hexString2Bytes(hex);
    }

    public static byte[] subByteArray(byte[] src, int start, int length) {
        byte[] out = new byte[length];
        System.arraycopy(src, start, out, 0, length);
        return out;
    }

    /**
     * The low length bytes of value, lowest first when littleEndian, else highest first.
     */
    public static byte[] longToBytes(long value, boolean littleEndian, int length) {
        byte[] out = new byte[length];
        for (int i = 0; i < length; i++) {
            byte b = (byte) (value >> (8 * i));
            out[littleEndian ? i : length - 1 - i] = b;
        }
        return out;
    }
}
