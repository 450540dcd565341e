/*
 * Widens a signed byte to 0..255, so (byte) -16 gives 240.
 */
package com.ixlatix.locksdk.Utils;

public class ByteUtil {

    public static int unsignedByteToInt(byte b) {
        return b & 0xFF;
    }
}
