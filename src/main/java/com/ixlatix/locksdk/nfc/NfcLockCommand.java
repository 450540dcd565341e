/*
 * Drives one lock operation over an NFC-A tag. For screen refresh, the constructor first splits
 * the image bytes into checksummed 180-byte packets. connect opens the tag, waits 500 ms,
 * authenticates with a challenge-response on a worker thread, and then calls execute. execute
 * reads the cipher type, sends an encrypted handshake, and echoes the last four bytes of its raw
 * reply in every later packet. It then runs the single command built by buildPacket, or the
 * multi-packet key, OTA or refresh exchanges, and handleResponse turns the final reply into a
 * success or failure callback. State flows between these steps through the authKey, isSm4,
 * lastResponse, packets and lockRefreshed fields, so execute must run after a successful connect.
 */
package com.ixlatix.locksdk.nfc;

import android.content.Context;
import android.nfc.TagLostException;
import android.nfc.tech.NfcA;
import android.util.Log;

import com.ixlatix.locksdk.ControlBuilder;
import com.ixlatix.locksdk.R;
import com.ixlatix.locksdk.Utils.ByteUtil;
import com.ixlatix.locksdk.Utils.ConvertUtils;
import com.ixlatix.locksdk.Utils.EncodeUtils;
import com.ixlatix.locksdk.Utils.EncryptUtils;
import com.ixlatix.locksdk.Utils.FMUtil;
import com.ixlatix.locksdk.Utils.FileUtils;
import com.ixlatix.locksdk.Utils.PrintCipher;
import com.ixlatix.locksdk.command.LockConstant;
import com.ixlatix.locksdk.command.LockParameter;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

/**
 * 需要连接设备和执行的操作
 */
public class NfcLockCommand extends NfcLockController {

    /**
     * Static, so every instance shares one key and the most recent execute call wins. It holds the
     * 16 bytes built from authCode and is used for every encrypt and decrypt call and by the
     * key-change case of buildPacket.
     */
    public static byte[] authKey = {};
    public byte[] padBytes = {0, 0, 0, 0};
    /**
     * Like the other byte fields below, this is a command prefix that buildPacket puts in front of
     * the packet for one control type. This one is also the whole packet returned for unknown
     * control types.
     */
    public byte[] defaultBytes = {};
    public byte[] serialBytes = {};
    public byte[] nameBytes = {};
    public byte[] keyBytes = {};
    public byte[] paramBytes = {};
    public byte[] cardKeyBytes = {};
    public byte[] extraBytes = {};
    public byte[] reserveBytes = {};
    public byte[] timeBytes = {};
    public byte[] versionBytes = {};
    /**
     * The raw, still-encrypted reply to the first handshake. Its last four bytes are repeated at
     * the end of later packets. Decrypted copies supply the firmware version and lock fields, and
     * READ_LOCK_ID overwrites it with its decrypted form.
     */
    public byte[] lastResponse;
    /**
     * Filled only when the control type is REFRESH_SCREEN. After the constructor runs, every entry
     * is 181 bytes: 180 data bytes followed by one checksum byte.
     */
    public List<byte[]> packets = new ArrayList<>();
    public byte lockMode;
    /**
     * Chosen from byte 5 of the first plain reply in execute and passed to every EncryptSm4 and
     * DecryptSm4 call. A value other than 0 or 1 leaves the previous setting in place.
     */
    public boolean isSm4 = false;
    /**
     * Set true only after every refresh packet has been sent. It picks failure code 9202 instead
     * of FAILED_TIME_OUT when the final status poll does not confirm.
     */
    public boolean lockRefreshed = false;

    public int retryCount = 0;

    /**
     * Only REFRESH_SCREEN splits content, so sdkSpec must already be configured by super(context).
     * content must be non-empty, because the padding step reads packets.get(totalPackage - 1).
     */
    public NfcLockCommand(Context context, byte[] content) {
        super( context);

        if (sdkSpec.controlBuilder.controlType == ControlBuilder.REFRESH_SCREEN) {

            packets.clear();
            int invalidNum = 0;
            // This is ceiling division. For example, 400 bytes gives 400 / 180 = 2 plus 1 for the
            // 40 leftover bytes, so there are 3 packets, while 360 bytes gives exactly 2.
            if (content.length % 180 != 0) {
                invalidNum = 1;
            }
            int totalPackage = content.length / 180 + invalidNum;
            for (int i = 0; i < totalPackage; i++) {
                // The end index is exclusive, and the last slice runs to content.length, so it can
                // be shorter than 180 bytes.
                byte[] subBytes = copyRange(content, i * 180, (i == totalPackage - 1 ? content.length : (i + 1) * 180));
                // The checksum is the byte-wise sum wrapped to 8 bits by Java byte arithmetic. For
                // example, 0x80 + 0x90 = 0x110 keeps 0x10.
                byte sum = 0;

                for (byte subByte : subBytes) {
                    sum += subByte;
                }
                byte[] sumByte = new byte[]{sum};
                Log.e("sum", ConvertUtils.bytes2HexString(sumByte));
                Log.e("sum", ConvertUtils.bytes2HexString(ConvertUtils.hexString2Bytes(ConvertUtils.bytes2HexString(subBytes) + ConvertUtils.bytes2HexString(sumByte))));

                // A full last slice gets its checksum here. A short one is stored raw so the
                // padding step below can fill it and compute the checksum over the padded bytes.
                if (i == totalPackage - 1) {
                    if (subBytes.length == 180) {
                        packets.add(ConvertUtils.hexString2Bytes(ConvertUtils.bytes2HexString(subBytes) + ConvertUtils.bytes2HexString(sumByte)));
                    } else {
                        packets.add(subBytes);
                    }
                } else {
                    // Each round trip through hex strings simply appends the single checksum byte
                    // after the 180 data bytes.
                    packets.add(ConvertUtils.hexString2Bytes(ConvertUtils.bytes2HexString(subBytes) + ConvertUtils.bytes2HexString(sumByte)));
                }


            }
            // 最后一包不足180字节时用ff补齐并重新计算校验和
            if (packets.get(totalPackage - 1).length < 180) {
                // For a 40-byte tail, blankCount is 140, so 140 0xFF bytes are appended to reach
                // 180.
                int blankCount = 180 - packets.get(totalPackage - 1).length;
                String blankStr = "";
                for (int i = 0; i < blankCount; i++) {
                    blankStr += "ff";
                }
                byte[] nfcPackageBytes = ConvertUtils.hexString2Bytes(ConvertUtils.bytes2HexString(packets.get(totalPackage - 1)) + blankStr);

                // The checksum is recomputed over all 180 bytes, including the 0xFF padding, and
                // then appended, so the last packet is also 181 bytes.
                byte sum = 0;

                for (byte subByte : nfcPackageBytes) {
                    sum += subByte;
                }

                packets.set(totalPackage - 1, ConvertUtils.hexString2Bytes(ConvertUtils.bytes2HexString(nfcPackageBytes) + ConvertUtils.bytes2HexString(new byte[]{sum})));

            }
        }

    }

    /**
     * If connectNfcA fails, LOCK_CONNECT_FAILED is reported and the method returns at once.
     * Otherwise, after a 500 ms delay on the handler, a new thread runs authentication and then
     * the operation, so the blocking transceive calls stay off the handler's thread.
     */
    public void connect(byte mode) {
        boolean connected = connectNfcA();
        this.lockMode = mode;
        if (!connected) {
            notifyFailed(LockConstant.LOCK_CONNECT_FAILED, context.getString(R.string.lock_sdk_connect_failed));
            return;
        }

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                new Thread(new Runnable() {
                    @Override
                    public void run() {

                        int controlType = sdkSpec.controlBuilder.controlType;
                        boolean isAuth = false;

                        //校验密码
                        try {
                            // Any exception during authentication, a lost tag included, ends with
                            // FAILED_CHANNEL and the connect-failed message.
                            isAuth = checkAuth(NfcLockCommand.this, getNfcA());
                        } catch (Exception e) {
                            if (e instanceof TagLostException) {
                                    notifyFailed(LockConstant.FAILED_CHANNEL, context.getString(R.string.lock_sdk_connect_failed));
                            } else {
                                    notifyFailed(LockConstant.FAILED_CHANNEL, context.getString(R.string.lock_sdk_connect_failed));
                            }
                            return;
                        }
                        //密码校验失败
                        if (!isAuth) {
                            notifyFailed(LockConstant.FAILED_CHANNEL, context.getString(R.string.lock_sdk_auth_failed));
                            return;
                        }


                        // AUTHORIZATION is finished once authentication succeeds. Every other type
                        // goes on to execute on this same worker thread.
                        if (controlType == ControlBuilder.AUTHORIZATION) {

                            notifySuccess(null);
                        } else {
                            notifyOperate(LockConstant.LOCK_CONTROL_STEP_OPERRATION, "");
                            FileUtils.writeLogToFile("","切换通道成功",context);
                            execute();
                        }

                    }
                }).start();

            }
        }, 500);

    }

    /**
     * Challenge-response login. The tag's challenge is byte-reversed, and its first four bytes
     * plus two random bytes form a 48-bit value. The hex key is decoded and reversed; its first
     * six bytes and next four bytes become two longs. PrintCipher.decrypt combines the three
     * values into keyW, whose six bytes follow the command byte 0xb1. The tag must answer with
     * bytes whose hex is exactly "AAAA".
     */
    private boolean authWithKey(NfcA nfcA, String key) throws IOException {
        // 第一步：与卡片通讯并获取随机数
        byte[] init = new byte[]{};
        byte[] challenge = nfcA.transceive(init);
        challenge = FMUtil.reverseByte(challenge); // 翻转字节顺序

        // 生成随机数
        SecureRandom random = new SecureRandom();
        byte[] random_6bytes = new byte[6];
        random.nextBytes(random_6bytes);

        // 将challenge的前4个字节复制到随机数中
        System.arraycopy(challenge, 0, random_6bytes, 0, 4);

        // 将前6个字节的随机数转换为longRandom
        long longRandom = Long.parseLong(FMUtil.byteToHex(random_6bytes), 16);

        // 第二步：加密keyW并准备发送数据包
        byte[] reversedKey = FMUtil.reverseByte(FMUtil.hexToByte(key)); // 使用传入的key
        // The key string must decode to at least ten bytes to allow the 6-plus-4 split.
        byte[] keyLeft = FMUtil.subByteArray(reversedKey, 0, 6);
        byte[] keyRight = FMUtil.subByteArray(reversedKey, 6, 4);
        long longKeyLeft = Long.parseLong(FMUtil.byteToHex(keyLeft), 16);
        long longKeyRight = Long.parseLong(FMUtil.byteToHex(keyRight), 16);

        long keyW = PrintCipher.decrypt(longRandom, longKeyLeft, longKeyRight);
        byte[] keyW_6bytes = FMUtil.longToBytes(keyW, false, 6);

        // 准备数据包
        byte[] dataW = new byte[0x07];
        System.arraycopy(keyW_6bytes, 0, dataW, 1, 6);
        dataW[0] = (byte) 0xb1;

        // 第三步：发送数据并验证结果
        byte[] smartTagRespW = nfcA.transceive(dataW);
        String result = FMUtil.byteToHex(smartTagRespW);

        return "AAAA".equals(result);
    }

    /**
     * Returns true as soon as authWithKey succeeds. The reply to the follow-up command is only
     * checked for logging and does not change the result. Any exception in either exchange gives
     * false.
     */
    private boolean isAuthenticated(NfcA nfcA) {
        try {

            if (authWithKey(nfcA, "00000000000000000000")) {
                byte[] clearCommand = {};
                byte[] result = nfcA.transceive(clearCommand);
                String resultString = FMUtil.byteToHex(result);

                // 解析返回结果
                if ("AAAA".equals(resultString)) {
                    Log.e("", "");
                }
                return true;
            } else {
                // 认证失败
                Log.e("", "");
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("", "");
            return false;
        }

    }



    /**
     * Static entry point so the anonymous Runnable in connect can reach the private
     * isAuthenticated through the passed instance.
     */
    public static boolean checkAuth(NfcLockCommand command, NfcA nfcA) {
        return command.isAuthenticated(nfcA);
    }

    /**
     * Runs on the worker thread started by connect. authCode must be 16 or 32 hex characters; a
     * 16-character code is doubled, so authKey is always 16 bytes. newAuthCode gets the same check
     * when present, and it must be present for SAVE_KEY and SET_NEW_KEY, because the key-change
     * branch reads it without a null check.
     */
    public void execute() {
        if (sdkSpec.controlBuilder.authCode.length() != 16 && sdkSpec.controlBuilder.authCode.length() != 32) {
            notifyFailed(LockConstant.LOCK_AUTH_FAILED, context.getString(R.string.lock_sdk_auth_failed));
            return;
        }
        if (sdkSpec.controlBuilder.newAuthCode != null) {
            if (sdkSpec.controlBuilder.newAuthCode.length() != 16 && sdkSpec.controlBuilder.newAuthCode.length() != 32) {
                notifyFailed(LockConstant.LOCK_AUTH_FAILED, context.getString(R.string.lock_sdk_auth_failed));
                return;
            }
        }
        StringBuffer authBf = new StringBuffer();
        if (sdkSpec.controlBuilder.authCode.length() == 16) {
            authBf.append(sdkSpec.controlBuilder.authCode).append(sdkSpec.controlBuilder.authCode);
        } else {
            authBf.append(sdkSpec.controlBuilder.authCode);
        }
        authKey = ConvertUtils.hexString2Bytes(authBf.toString());
        NfcA nfcA = getNfcA();
        nfcA.setTimeout(3000);
        // step names the stage in progress. It is advanced before each risky exchange so the catch
        // block can report where the operation stopped.
        int step = LockConstant.FAILED_GET_TOKEN;

        // 初始化命令请求和目标地址
        byte[] cmdRequest = {0x00, 0x4A, 0x01, 0x00}; // 命令请求、目标地址
        byte[] atqb = new byte[0x1C]; // ATQB列表字节长度
        // 构造初始命令字节数组
        byte[] initialCommand = new byte[4 + atqb.length];
        System.arraycopy(cmdRequest, 0, initialCommand, 0, cmdRequest.length);
        System.arraycopy(atqb, 0, initialCommand, cmdRequest.length, atqb.length);
        try {
            // 等待一段时间或执行初始化操作
            Thread.sleep(100);
            byte[] pro = new byte[0x20]; //pro
            FileUtils.writeLogToFile("", ConvertUtils.bytes2HexString(pro), context);
            byte[] INITIAL_COMMAND_1 = new byte[]{};
            byte[] checkEnc = nfcA.transceive(INITIAL_COMMAND_1);
            FileUtils.writeLogToFile("", ConvertUtils.bytes2HexString(checkEnc), context);
            // The reply must be at least six bytes long. Byte 5 selects the cipher: 0x00 means
            // AES, 0x01 means SM4.
            byte encryptType = checkEnc[5];

            if (encryptType == 0x00) {
                isSm4 = false;
            }
            if (encryptType == 0x01) {
                isSm4 = true;
            }
            notifyOperate(0, "".concat(isSm4 ? "" : "AES"));

            Log.e("encryptType", "".concat(isSm4 ? "" : "AES"));

            // 步骤 1: 建立连接并获取SN
            notifyOperate(-1, ConvertUtils.bytes2HexString(initialCommand));
            FileUtils.writeLogToFile("", ConvertUtils.bytes2HexString(initialCommand), context);
            // 加密数据包
            byte[] SMART_TAG_INITIAL = EncryptUtils.EncryptSm4(initialCommand, authKey, isSm4);

            // 发送数据包并获取响应
            lastResponse = nfcA.transceive(SMART_TAG_INITIAL);

            FileUtils.writeLogToFile("", ConvertUtils.bytes2HexString(EncryptUtils.DecryptSm4(lastResponse, authKey, isSm4)), context);

            // 解密SN并清除smart tag buffer
            byte[] resultDecrypt = EncryptUtils.DecryptSm4(lastResponse, authKey, isSm4);
            Log.e("wjc resultDecrypt", ConvertUtils.bytes2HexString(EncryptUtils.DecryptSm4(lastResponse, authKey, isSm4)));
            notifyOperate(0, ConvertUtils.bytes2HexString(resultDecrypt));
// 提取SN（取原始响应的最后4个字节）
            byte[] sn = new byte[4];
            System.arraycopy(lastResponse, lastResponse.length - 4, sn, 0, 4);

// 生成新的加密数据包
            byte[] checkPacket = buildPacket(sn);
            Log.e("-1", ConvertUtils.bytes2HexString(checkPacket));
            notifyOperate(-1, ConvertUtils.bytes2HexString(checkPacket));
            FileUtils.writeLogToFile("", ConvertUtils.bytes2HexString(checkPacket), context);
            step = LockConstant.FAILED_init_refresh_00;
// 发送新的加密数据包并获取响应
            byte[] successResponse = nfcA.transceive(EncryptUtils.EncryptSm4(checkPacket, authKey, isSm4));

            FileUtils.writeLogToFile("", ConvertUtils.bytes2HexString(EncryptUtils.DecryptSm4(successResponse, authKey, isSm4)), context);

            byte[] newAuthKey = new byte[]{};

            // Check command and handle new key
            if (sdkSpec.controlBuilder.controlType == ControlBuilder.SAVE_KEY || sdkSpec.controlBuilder.controlType == ControlBuilder.SET_NEW_KEY) {
                StringBuffer authBf2 = new StringBuffer();
                if (sdkSpec.controlBuilder.newAuthCode.length() == 16) {
                    authBf2.append(sdkSpec.controlBuilder.newAuthCode).append(sdkSpec.controlBuilder.newAuthCode);
                } else {
                    authBf2.append(sdkSpec.controlBuilder.newAuthCode);
                }

                byte[] authKey2 = ConvertUtils.hexString2Bytes(authBf2.toString());
                byte[] extraByte = new byte[7];

                // Extract the last 4 bytes of the raw response
                byte[] lastFourBytes = new byte[4];
                System.arraycopy(lastResponse, lastResponse.length - 4, lastFourBytes, 0, 4);

                // Construct the final key change packet
                byte[] keyChangePacket = ConvertUtils.hexString2Bytes(ConvertUtils.bytes2HexString(newAuthKey) + ConvertUtils.bytes2HexString(authKey2) + ConvertUtils.bytes2HexString(extraByte) + ConvertUtils.bytes2HexString(lastFourBytes));
                Log.e("-1", ConvertUtils.bytes2HexString(keyChangePacket));
                notifyOperate(-1, ConvertUtils.bytes2HexString(keyChangePacket));
                successResponse = nfcA.transceive(EncryptUtils.EncryptSm4(keyChangePacket, authKey, isSm4));
            }

// Set timeout for next operation
            nfcA.setTimeout(3000);
            // OTA starts with an encrypted packet that carries the block count in two bytes. Bytes
            // 6 and 7 of each reply give the 1-based index of the next block the tag wants, and
            // the loop ends once the tag asks for an index past otaDataCount. For example, with 10
            // blocks, a reply asking for 11 stops it.
            if (sdkSpec.controlBuilder.controlType == ControlBuilder.OTA_DATA_COUNT || sdkSpec.controlBuilder.controlType == ControlBuilder.OTA_DATA_DATA || sdkSpec.controlBuilder.controlType == ControlBuilder.OTA) {

// Prepare byte arrays for the packet prefix and padding
                byte[] newAuthKey1 = new byte[]{};
                byte[] extraByte1 = new byte[0x15];

                Log.e("", "");

// Construct the packet for OTA file update start
                byte[] otaStartPacket = ConvertUtils.hexString2Bytes(ConvertUtils.bytes2HexString(newAuthKey1) + ConvertUtils.bytes2HexString(ConvertUtils.integerTo2Bytes(sdkSpec.controlBuilder.otaDataCount)) + ConvertUtils.bytes2HexString(extraByte1) + ConvertUtils.bytes2HexString(new byte[]{lastResponse[lastResponse.length - 4], lastResponse[lastResponse.length - 3], lastResponse[lastResponse.length - 2], lastResponse[lastResponse.length - 1]}));
                Log.e("-1", ConvertUtils.bytes2HexString(otaStartPacket));
                notifyOperate(-1, ConvertUtils.bytes2HexString(otaStartPacket));
// Send the OTA file update start packet
                FileUtils.writeLogToFile("", ConvertUtils.bytes2HexString(otaStartPacket), context);
                byte[] monitorResponse = nfcA.transceive(EncryptUtils.EncryptSm4(otaStartPacket, authKey, isSm4));
                FileUtils.writeLogToFile("", ConvertUtils.bytes2HexString(EncryptUtils.DecryptSm4(monitorResponse, authKey, isSm4)), context);
                Log.e("wjc resultDecrypt", ConvertUtils.bytes2HexString(EncryptUtils.DecryptSm4(monitorResponse, authKey, isSm4)));
// Decrypt the response and get the monitor
                byte[] decryptedMonitorResponse = EncryptUtils.DecryptSm4(monitorResponse, authKey, isSm4);
                successResponse = decryptedMonitorResponse;
                // The start reply is decrypted before the index is read. Later data replies are
                // read raw.
                int monitor = ConvertUtils.twoBytesToInteger(new byte[]{decryptedMonitorResponse[6], decryptedMonitorResponse[7]});
                // Send OTA file data packets based on the monitor value
                while (monitor <= sdkSpec.controlBuilder.otaDataCount) {
                    Log.e("", ConvertUtils.bytes2HexString(otaStartPacket));

                    // Calculate and prepare data to be sent
                    String hexData = ConvertUtils.bytes2HexString(new byte[]{})
                            + ConvertUtils.bytes2HexString(ConvertUtils.integerTo2Bytes(monitor))
                            + ConvertUtils.bytes2HexString(sdkSpec.controlBuilder.otaData.get(monitor - 1))
                            + ConvertUtils.bytes2HexString(new byte[200 - sdkSpec.controlBuilder.otaData.get(monitor - 1).length])
                            + ConvertUtils.bytes2HexString(new byte[2]);

                    otaStartPacket = ConvertUtils.hexString2Bytes(hexData);

                    double c;
                    // Progress is reported before the block is sent and capped at 100. For
                    // example, index 4 of 10 gives (4 + 1) / 10 * 100 = 50.0.
                    c = ((monitor + 1) / (double) sdkSpec.controlBuilder.otaDataCount) * 100;
                    if (c > 100) {
                        c = 100;
                    }

                    notifyOperate(ControlBuilder.OTA_PROGRESS, c + "");

                    Log.e("otaData current", monitor + "");

                    // Send the OTA file data packet
                    FileUtils.writeLogToFile("", ConvertUtils.bytes2HexString(otaStartPacket), context);
                    monitorResponse = nfcA.transceive(otaStartPacket);
                    // successResponse now holds an unencrypted reply. This is why the OTA and
                    // refresh types skip decryption when reporting and in handleResponse.
                    successResponse = monitorResponse;
                    FileUtils.writeLogToFile("", ConvertUtils.bytes2HexString(monitorResponse), context);
                    // Update the monitor from the response
                    monitor = ConvertUtils.twoBytesToInteger(new byte[]{monitorResponse[6], monitorResponse[7]});
                    Log.e("otaData Result", ConvertUtils.bytes2HexString(monitorResponse));
                }
                notifyOperate(0, "" + sdkSpec.controlBuilder.otaDataCount + "");
            }

            Log.e("wjc resultDecrypt", ConvertUtils.bytes2HexString(EncryptUtils.DecryptSm4(successResponse, authKey, isSm4)));

            lockRefreshed = false;
            // Uses the same handshake-then-index protocol as OTA. The encrypted start packet
            // carries packets.size(), and the tag then names each 1-based packet it wants in bytes
            // 6 and 7 of its replies.
            if (sdkSpec.controlBuilder.controlType == ControlBuilder.REFRESH_SCREEN) {
                Log.e("", "refresh");

                // Convert the number of packets to hex string
                byte[] packetSizeBytes = ConvertUtils.integerTo2Bytes(packets.size());

                // Prepare the initial refresh packet
                byte[] refreshPacket = ConvertUtils.hexString2Bytes(ConvertUtils.bytes2HexString(new byte[]{}) // Empty byte array
                        + ConvertUtils.bytes2HexString(new byte[]{packetSizeBytes[0], packetSizeBytes[1]}) // Packet size
                        + ConvertUtils.bytes2HexString(new byte[0x15]) // Padding
                        + ConvertUtils.bytes2HexString(new byte[]{lastResponse[lastResponse.length - 4], lastResponse[lastResponse.length - 3], lastResponse[lastResponse.length - 2], lastResponse[lastResponse.length - 1]}) // Last 4 bytes of lastResponse
                );

                Log.e("-1", ConvertUtils.bytes2HexString(refreshPacket));
                notifyOperate(-1, ConvertUtils.bytes2HexString(refreshPacket));
                FileUtils.writeLogToFile("", ConvertUtils.bytes2HexString(refreshPacket), context);
                step = LockConstant.FAILED_init_refresh_01;
                // Send the refresh packet and get the response
                byte[] refreshResponse = nfcA.transceive(EncryptUtils.EncryptSm4(refreshPacket, authKey, isSm4));
                FileUtils.writeLogToFile("", ConvertUtils.bytes2HexString(EncryptUtils.DecryptSm4(refreshResponse, authKey, isSm4)), context);
                Log.e("wjc resultDecrypt", ConvertUtils.bytes2HexString(EncryptUtils.DecryptSm4(refreshResponse, authKey, isSm4)));
                byte[] decryptedRefreshResponse = EncryptUtils.DecryptSm4(refreshResponse, authKey, isSm4);
                successResponse = decryptedRefreshResponse;
                int currentPackage = ConvertUtils.twoBytesToInteger(new byte[]{decryptedRefreshResponse[6], decryptedRefreshResponse[7]});
                Log.e("currentPackage", "" + currentPackage);
                // Send each packet until currentPackage exceeds the total number of packets
                while (currentPackage <= packets.size()) {
                    Log.e("", ConvertUtils.bytes2HexString(refreshPacket));
                    // Each refresh data packet is the 2-byte index, the 181-byte packet and one
                    // zero byte, sent unencrypted.
                    refreshPacket = ConvertUtils.hexString2Bytes(
                            ConvertUtils.bytes2HexString(new byte[]{}) +
                                    ConvertUtils.bytes2HexString(ConvertUtils.integerTo2Bytes(currentPackage)) +
                                    ConvertUtils.bytes2HexString(packets.get(currentPackage - 1)) +
                                    ConvertUtils.bytes2HexString(new byte[1])
                    );
                    notifyOperate(-1, ConvertUtils.bytes2HexString(packets.get(currentPackage - 1)));
                    FileUtils.writeLogToFile("", ConvertUtils.bytes2HexString(refreshPacket), context);
                    step = LockConstant.FAILED_init_refresh_02;
                    refreshResponse = nfcA.transceive(refreshPacket);
                    successResponse = refreshResponse;
                    FileUtils.writeLogToFile("", ConvertUtils.bytes2HexString(refreshResponse), context);
                    currentPackage = ConvertUtils.twoBytesToInteger(new byte[]{refreshResponse[6], refreshResponse[7]});
                    // Progress is computed from the index the tag asks for next. With 10 packets,
                    // a request for 5 gives 60.0, and a request for 11, which ends the loop, is
                    // capped at 100.
                    double c = ((currentPackage + 1) / (double) packets.size()) * 100;
                    if (c > 100) {
                        c = 100;
                    }
                    notifyOperate(LockConstant.LOCK_CONTROL_DATA_PROGRESS, c + "");
                    Log.e("currentPackage", "" + currentPackage);
                    Log.e("", ConvertUtils.bytes2HexString(refreshResponse));
                }
                // Reads the firmware version from the decrypted handshake: 14 bytes from offset 6
                // are read as text and the part after the last '-' is parsed. If that part is not
                // all digits, 12 bytes are used instead. For example, a suffix of 612 is above 500
                // and triggers the extra packet.
                byte[] info = EncryptUtils.DecryptSm4(lastResponse, authKey, isSm4);
                byte[] version = new byte[0x0E];
                if (info != null) {
                    Log.e("info", ConvertUtils.bytes2HexString(info));
                    System.arraycopy(info, 6, version, 0, 0x0E);
                    Log.e("version bb", "version bytes" + ConvertUtils.bytes2HexString(version));
                    Log.e("version aa", "version" + EncodeUtils.fromHex(ConvertUtils.bytes2HexString(version)));
                    try {
                        String version1 = EncodeUtils.fromHex(ConvertUtils.bytes2HexString(version)).replaceAll("", "").replaceAll(" ", "");
                        if (!isNumeric(version1.split("-")[version1.split("-").length - 1])) {
                            version = new byte[0x0C];
                            System.arraycopy(info, 6, version, 0, 0x0C);
                            version1 = EncodeUtils.fromHex(ConvertUtils.bytes2HexString(version)).replaceAll("", "").replaceAll(" ", "");
                        }
                        int versionNum = Integer.parseInt(version1.split("-")[version1.split("-").length - 1]);
                        Log.e("versionNum", versionNum + "");
                        // The extra packet uses index packets.size() + 1 with 180 zero bytes and
                        // two zero bytes. It is sent only for versions above 500 or when byte 4 of
                        // the decrypted handshake is 1 or 2.
                        if (versionNum > 500 || info[4] == 0x01 || info[4] == 0x02) {
                            refreshPacket = ConvertUtils.hexString2Bytes(
                                    ConvertUtils.bytes2HexString(new byte[]{}) +
                                            ConvertUtils.bytes2HexString(ConvertUtils.integerTo2Bytes(packets.size() + 1)) +
                                            ConvertUtils.bytes2HexString(new byte[180]) +
                                            ConvertUtils.bytes2HexString(new byte[2])
                            );
                            Log.e("", ConvertUtils.bytes2HexString(refreshPacket));
                            refreshResponse = nfcA.transceive(refreshPacket);
                            successResponse = refreshResponse;
                        }
                    } catch (Exception e) {

                    }
                }

                notifyOperate(0, "" + packets.size() + "");

                lockRefreshed = true;
            }

            // For OTA and refresh, successResponse is already plain, so it is reported as-is;
            // other types are decrypted first.
            if (sdkSpec.controlBuilder.controlType == ControlBuilder.OTA_DATA_COUNT || sdkSpec.controlBuilder.controlType == ControlBuilder.OTA_DATA_DATA || sdkSpec.controlBuilder.controlType == ControlBuilder.OTA || sdkSpec.controlBuilder.controlType == ControlBuilder.REFRESH_SCREEN) {
                notifyOperate(0, ConvertUtils.bytes2HexString((successResponse)));
            } else {
                notifyOperate(0, ConvertUtils.bytes2HexString(EncryptUtils.DecryptSm4(successResponse, authKey, isSm4)));
            }
            // Wait for a short period before handling the response
            Thread.sleep(100);

            if (sdkSpec.controlBuilder.controlType == ControlBuilder.REFRESH_SCREEN) {
                byte[] finalResponseToSend = new byte[]{};
                step = LockConstant.FAILED_TIME_OUT;
                // Polls the tag up to 2000 times, about 150 ms apart, until it reports the final
                // refresh status.
                boolean isVerified = sendWithRetry(nfcA, 2000, finalResponseToSend);
                if (!isVerified) {
                    // If verification failed after the refresh
                    if (lockRefreshed) {
                        notifyFailed(9202, "");
                    } else {
                        notifyFailed(LockConstant.FAILED_TIME_OUT, "");
                    }
                    return;
                }
            }

            // successResponse is the reply from the last exchange of whichever branch ran, and
            // handleResponse decides success from it.
            handleResponse(successResponse);
            closeTags();

        } catch (Exception e) {
            e.printStackTrace();

            if (e instanceof TagLostException) {
                notifyFailed(step, "");
            } else if (e instanceof IOException) {
                if (e.getMessage() != null && e.getMessage().contains("Transceive failed")) {
                    notifyFailed(step, "");
                } else {
                    notifyFailed(step, "发送指令失败");
                }
            } else {
                notifyFailed(step, "发送指令失败");
            }
        }
    }

    /**
     * Builds the single encrypted command that follows the handshake. Every listed case is a
     * prefix field, a type-specific body and the 4-byte serial in data. The default case returns
     * defaultBytes alone, without the serial.
     */
    private byte[] buildPacket(byte[] data) {
        switch (sdkSpec.controlBuilder.controlType) {
            case ControlBuilder.REFRESH_SCREEN:
                return ConvertUtils.hexString2Bytes(ConvertUtils.bytes2HexString(new byte[]{}) // Empty byte array
                        + ConvertUtils.bytes2HexString(new byte[0x10 + 0x06]) // Padding
                        + ConvertUtils.bytes2HexString(data) // SN
                );

            // The body is the current 16-byte authKey followed by 7 zero bytes.
            case ControlBuilder.SET_NEW_KEY:
            case ControlBuilder.SAVE_KEY:
                return ConvertUtils.hexString2Bytes(ConvertUtils.bytes2HexString(cardKeyBytes)
                        + ConvertUtils.bytes2HexString(authKey)
                        + ConvertUtils.bytes2HexString(new byte[0x07])
                        + ConvertUtils.bytes2HexString(data));
            case ControlBuilder.READ_VERSION:
                return ConvertUtils.hexString2Bytes(ConvertUtils.bytes2HexString(defaultBytes)
                        + ConvertUtils.bytes2HexString(new byte[0x16 + 0x01])
                        + ConvertUtils.bytes2HexString(data));
            // stringData must be an even-length hex string of at most 0x17 bytes. For example,
            // "0102" gives a length byte of 0x02, then 01 02, then 21 zero bytes.
            case ControlBuilder.SET_LOCK_ID:
                return ConvertUtils.hexString2Bytes(ConvertUtils.bytes2HexString(nameBytes)
                        + ConvertUtils.bytes2HexString(new byte[]{(byte) (sdkSpec.controlBuilder.stringData.length() / 2)})
                        + sdkSpec.controlBuilder.stringData
                        + ConvertUtils.bytes2HexString(new byte[0x16 + 0x01 - ConvertUtils.hexString2Bytes(sdkSpec.controlBuilder.stringData).length])
                        + ConvertUtils.bytes2HexString(data));
            case ControlBuilder.READ_LOCK_ID:
                return ConvertUtils.hexString2Bytes(ConvertUtils.bytes2HexString(serialBytes)
                        + ConvertUtils.bytes2HexString(new byte[0x16 + 0x01])
                        + ConvertUtils.bytes2HexString(data));
            case ControlBuilder.READ_LOCK_INFO:
                return ConvertUtils.hexString2Bytes(ConvertUtils.bytes2HexString(keyBytes)
                        + ConvertUtils.bytes2HexString(new byte[0x16 + 0x01])
                        + ConvertUtils.bytes2HexString(data));
            // The body is the fixed value 120 as two bytes followed by 21 zero bytes.
            case ControlBuilder.WRITE_SLEEP_TIME:
                return ConvertUtils.hexString2Bytes(ConvertUtils.bytes2HexString(versionBytes)
                        + ConvertUtils.bytes2HexString(ConvertUtils.integerTo2Bytes(120))
                        + ConvertUtils.bytes2HexString(new byte[0x15])
                        + ConvertUtils.bytes2HexString(data));
            case ControlBuilder.OTA:
                return ConvertUtils.hexString2Bytes(ConvertUtils.bytes2HexString(new byte[]{})
                        + ConvertUtils.bytes2HexString(new byte[0x16 + 0x01])
                        + ConvertUtils.bytes2HexString(data));
            case ControlBuilder.READ_SLEEP_TIME:
                return ConvertUtils.hexString2Bytes(ConvertUtils.bytes2HexString(timeBytes)
                        + ConvertUtils.bytes2HexString(new byte[0x16 + 0x01])
                        + ConvertUtils.bytes2HexString(data));
            case ControlBuilder.SET_LOCK_INFO:
                return ConvertUtils.hexString2Bytes(ConvertUtils.bytes2HexString(paramBytes)
                        + ConvertUtils.bytes2HexString(new byte[]{(byte) (sdkSpec.controlBuilder.stringData.length() / 2)})
                        + sdkSpec.controlBuilder.stringData
                        + ConvertUtils.bytes2HexString(new byte[0x16 + 0x01 - ConvertUtils.hexString2Bytes(sdkSpec.controlBuilder.stringData).length])
                        + ConvertUtils.bytes2HexString(data));
            default:
                return defaultBytes;
        }
    }


    /**
     * Decrypts the final reply except for OTA and refresh, whose replies are already plain. In
     * every branch, byte 5 of the reply is the status, and 0x00 means success.
     */
    private void handleResponse(byte[] response) {

        byte[] resultDecrypt = EncryptUtils.DecryptSm4(response, authKey, isSm4);
        if (sdkSpec.controlBuilder.controlType == ControlBuilder.OTA_DATA_COUNT || sdkSpec.controlBuilder.controlType == ControlBuilder.OTA_DATA_DATA || sdkSpec.controlBuilder.controlType == ControlBuilder.OTA || sdkSpec.controlBuilder.controlType == ControlBuilder.REFRESH_SCREEN) {
            resultDecrypt = response;
        }
        switch (sdkSpec.controlBuilder.controlType) {
            case ControlBuilder.CLOSE:
            case ControlBuilder.RESET:
            case ControlBuilder.OPEN:
            case ControlBuilder.REFRESH_SCREEN:
            case ControlBuilder.SET_LOCK_ID:
            case ControlBuilder.SET_LOCK_CONFIG:
            case ControlBuilder.LOCK_WORK_MODE:
            case ControlBuilder.OTA:
                // 当控制类型为以下值之一时，执行通用的成功回调
                Log.e("", ConvertUtils.bytes2HexString(resultDecrypt));

                if (resultDecrypt[5] == 0x00) {
                    notifySuccess(null); // 成功回调
                } else {
                    notifyFailed(0, ConvertUtils.bytes2HexString(resultDecrypt)); // 失败回调
                }
                break;
            case ControlBuilder.SAVE_KEY:
                if (resultDecrypt[5] == 0x00) {
                    notifySuccess(null); // 成功回调
                } else {
                    notifyFailed(0, ConvertUtils.bytes2HexString(resultDecrypt)); // 失败回调
                }
                break;
            // Byte 4 is a length that counts the status byte, so the lock ID is byte 4 minus one
            // bytes starting at offset 6. The success string is built from the decrypted
            // handshake, which overwrites lastResponse: the ID, the version text, byte 0x14, the
            // 2-byte integers at 0x15 and 0x17, bytes 0x1A and 0x1B, the high/low form of 0x19 and
            // byte 0x1C, joined by commas.
            case ControlBuilder.READ_LOCK_ID:
                // 锁具ID
                if (resultDecrypt[5] == 0x00) {
                    byte[] lockIdBytes = new byte[resultDecrypt[4] - 0x01];
                    System.arraycopy(resultDecrypt, 0x06, lockIdBytes, 0, lockIdBytes.length);

                    byte[] versionBytes = new byte[0x0E];
                    byte[] info = EncryptUtils.DecryptSm4(lastResponse, authKey, isSm4);
                    lastResponse = info;
                    if (info != null) {
                        Log.e("info", ConvertUtils.bytes2HexString(info));
                        System.arraycopy(lastResponse, 6, versionBytes, 0, 14);

                        String version1 = EncodeUtils.fromHex(ConvertUtils.bytes2HexString(versionBytes)).replaceAll("", "").replaceAll(" ", "");
                        // Only the chosen length of versionBytes reaches the callback; version1 is
                        // used only to make that choice.
                        if (!isNumeric(version1.split("-")[version1.split("-").length - 1])) {
                            versionBytes = new byte[0x0C];
                            System.arraycopy(lastResponse, 6, versionBytes, 0, 12);
                            version1 = EncodeUtils.fromHex(ConvertUtils.bytes2HexString(versionBytes)).replaceAll("", "").replaceAll(" ", "");
                        }

                    }

                    Log.e("lockId", ConvertUtils.bytes2HexString(lockIdBytes));
                    Log.e("version bytes", "version bytes" + ConvertUtils.bytes2HexString(versionBytes));
                    Log.e("version", "version" + EncodeUtils.fromHex(ConvertUtils.bytes2HexString(versionBytes)));
                    Log.e("zip", "zip  " + ConvertUtils.byteToHighLow(lastResponse[0x19]));
                    Log.e("zip", "zip  " + ConvertUtils.byteToHighLow(lastResponse[0x19]).replaceAll("", "").replaceAll(" ", ""));
                    Log.e("ratio", "ratio  " + ConvertUtils.bytes2HexString(new byte[]{lastResponse[0x1C]}));
                    notifySuccess(ConvertUtils.bytes2HexString(lockIdBytes) + "," + EncodeUtils.fromHex(ConvertUtils.bytes2HexString(versionBytes)) + "," + ConvertUtils.bytes2HexString(new byte[]{lastResponse[0x14]})
                            + "," + ConvertUtils.twoBytesToInteger(new byte[]{lastResponse[0x15], lastResponse[0x16]}) + "," + ConvertUtils.twoBytesToInteger(new byte[]{lastResponse[0x17], lastResponse[0x18]}) + "," + ConvertUtils.bytes2HexString(new byte[]{lastResponse[0x1A]}) + "," + ConvertUtils.bytes2HexString(new byte[]{lastResponse[0x1B]})
                            + "," + ConvertUtils.byteToHighLow(lastResponse[0x19]).replaceAll("", "").replaceAll(" ", "") + "," + ConvertUtils.bytes2HexString(new byte[]{lastResponse[0x1C]}));

                } else {
                    notifyFailed(0, ConvertUtils.bytes2HexString(resultDecrypt)); // 失败回调
                }
                break;
            case ControlBuilder.READ_VERSION:
                // 类型1180的具体逻辑
                if (resultDecrypt[5] == 0x00) {
                    // Byte 4 minus one gives the number of version bytes after offset 6, and those
                    // bytes are decoded as text.
                    byte[] versionBytes = new byte[resultDecrypt[4] - 0x01];
                    System.arraycopy(resultDecrypt, 0x06, versionBytes, 0, versionBytes.length);
                    Log.e("version", ConvertUtils.bytes2HexString(versionBytes));
                    notifySuccess(EncodeUtils.fromHex(ConvertUtils.bytes2HexString(versionBytes)));
                } else {
                    notifyFailed(0, ConvertUtils.bytes2HexString(resultDecrypt)); // 失败回调
                }
                break;
            case ControlBuilder.READ_LOCK_CONFIG:
                // 类型1320的具体逻辑
                if (resultDecrypt[5] == 0x00) {
                    // Bytes 6, 7 and 8 are read as unsigned values from 0 to 255, and the fourth
                    // LockParameter argument is fixed at 0.
                    int powerLevel = ByteUtil.unsignedByteToInt(resultDecrypt[6]);
                    int temperature = ByteUtil.unsignedByteToInt(resultDecrypt[7]);
                    int workTime = ByteUtil.unsignedByteToInt(resultDecrypt[8]);
                    notifySuccess(new LockParameter(powerLevel, temperature, workTime, 0)); // 成功回调
                } else {
                    notifyFailed(0, ConvertUtils.bytes2HexString(resultDecrypt)); // 失败回调
                }
                break;
            default:
                // 默认情况的具体逻辑
                if (resultDecrypt[5] == 0x00) {
                    // For types not listed above, byte 6 holding 0x01 means open; any other value
                    // reports closed.
                    if (resultDecrypt[6] == 0x01) {
                        notifySuccess(LockConstant.LOCK_STATUS_OPEN); // 成功回调
                    } else {
                        notifySuccess(LockConstant.LOCK_STATUS_CLOSE); // 成功回调
                    }
                } else {
                    notifyFailed(0, ConvertUtils.bytes2HexString(resultDecrypt)); // 失败回调
                }
                break;
        }
    }

    /**
     * An empty string counts as numeric, so callers that go on to parseInt can still throw.
     */
    public boolean isNumeric(String str) {
        for (char c : str.toCharArray()) {
            if (!Character.isDigit(c)) return false;
        }
        return true;
    }

    /**
     * A reply longer than four bytes, with bytes 2 and 3 equal to 9 and 3, ends the loop, and its
     * byte 5 being zero gives the result. A reply of four bytes or fewer reports POWER_CHARGE and
     * retries, and other long replies just retry. An exception stops retrying and returns false,
     * as does running out of attempts.
     */
    private boolean sendWithRetry(NfcA nfcA, int maxRetries, byte[] data) {
        int attempt = 0;
        boolean status = false;
        while (attempt < maxRetries) {
            try {
                System.out.println("检查是否可以发送=" + ConvertUtils.bytes2HexString(data));
                FileUtils.writeLogToFile("", ConvertUtils.bytes2HexString(data), context);
                byte[] response = nfcA.transceive(data);
                FileUtils.writeLogToFile("", ConvertUtils.bytes2HexString(response), context);
                if (response.length > 4) {
                    System.out.println("" + ConvertUtils.bytes2HexString(response));
                    if (response.length > 0 && response[2] == 9 && response[3] == 3) {
                        status = response[5] == 0;
                        break;
                    }
                } else {
                    notifyOperate(ControlBuilder.POWER_CHARGE, "");
                }
                Thread.sleep(150);
                attempt++;
            } catch (Exception e) {
                // 处理异常
                e.printStackTrace();
                FileUtils.writeLogToFile("", e.getMessage(), context);
                break;
            }
        }
        return status;
    }

    // 定义静态方法
    public static byte[] copyRange(byte[] sourceArray, int start, int end) {
        int length = end - start;
        byte[] resultArray = new byte[length];
        for (int i = 0; i < length; i++) {
            resultArray[i] = sourceArray[start + i];
        }
        return resultArray;
    }


}
