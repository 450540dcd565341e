package com.ixlatix.locksdk.Utils;

import java.nio.charset.StandardCharsets;

public class EncodeUtils {

    /**
     * The bytes of a hex string read as UTF-8 text.
     */
    public static String fromHex(String hex) {
        return new String(ConvertUtils.hexString2Bytes(hex), StandardCharsets.UTF_8);
    }
}
