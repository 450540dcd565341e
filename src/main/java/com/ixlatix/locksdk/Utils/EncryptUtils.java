package com.ixlatix.locksdk.Utils;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * ECB over 16-byte blocks under a 16-byte key: SM4 when isSm4, AES otherwise. Data that is not a
 * multiple of 16 bytes is zero-padded first.
 */
public class EncryptUtils {

    public static byte[] EncryptSm4(byte[] data, byte[] key, boolean isSm4) {
        return process(true, data, key, isSm4);
    }

    public static byte[] DecryptSm4(byte[] data, byte[] key, boolean isSm4) {
        return process(false, data, key, isSm4);
    }

    private static byte[] process(boolean encrypt, byte[] data, byte[] key, boolean isSm4) {
        BlockCipher cipher = isSm4 ? new SM4Engine() : AESEngine.newInstance();
        cipher.init(encrypt, new KeyParameter(key));
        byte[] out = new byte[(data.length + 15) / 16 * 16];
        System.arraycopy(data, 0, out, 0, data.length);
        for (int offset = 0; offset < out.length; offset += 16) {
            cipher.processBlock(out, offset, out, offset);
        }
        return out;
    }
}
