/*
 * Runs one NFC IsoDep session with a lock or display tag. sendCommand checks the auth code and
 * reads a first reply, kept in response, whose last four bytes become the trailer of the command
 * and header frames. It then sends the frame that buildPacket makes for the configured control
 * type. By type it follows with a new auth code, a firmware upload paced by the tag, or a screen
 * image that the constructor split into checksummed packets. Every exchange goes through
 * transceive, which rejects a reply without a success status and strips it, so all later offsets
 * count from the payload. handleResponse turns the last reply, and for READ_LOCK_ID the saved
 * first reply, into a success or failure callback.
 */
package com.ixlatix.locksdk.nfc;

import android.content.Context;
import android.nfc.TagLostException;
import android.nfc.tech.IsoDep;
import android.util.Log;

import com.ixlatix.locksdk.ControlBuilder;
import com.ixlatix.locksdk.R;
import com.ixlatix.locksdk.Utils.ByteUtil;
import com.ixlatix.locksdk.Utils.ConvertUtils;
import com.ixlatix.locksdk.Utils.EncodeUtils;
import com.ixlatix.locksdk.Utils.FileUtils;
import com.ixlatix.locksdk.command.LockConstant;
import com.ixlatix.locksdk.command.LockParameter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The controller state lives in instance fields, and sendCommand reads sdkSpec.controlBuilder
 * throughout, so each instance serves one configured operation.
 */
public class OtaTransfer extends NfcLockController {

    /**
     * Screen-image frames built by the constructor; they are sent in order by the REFRESH_SCREEN
     * branch of sendCommand, and their count also goes into its header frame.
     */
    public List<byte[]> packets = new ArrayList<>();

    /**
     * Static, so it is shared by every instance; sendCommand overwrites it on each run before
     * buildPacket puts it into the SET_NEW_KEY and SAVE_KEY frames.
     */
    public static byte[] authKey = new byte[]{};

    public byte[] padding = new byte[]{0x00, 0x00, 0x00, 0x00};

    public byte[] reserved = new byte[]{};
    /**
     * Leading bytes of the READ_LOCK_ID frame in buildPacket; it is a separate field from the
     * local lockId inside handleResponse.
     */
    public byte[] lockId = new byte[]{};
    public byte[] stringPrefix = new byte[]{};

    /**
     * Leading bytes of frames in buildPacket: modeBytes for READ_LOCK_INFO, nameBytes for
     * SET_LOCK_INFO, versionBytes for READ_VERSION and as the whole default frame, keyPrefix for
     * the key frames.
     */
    public byte[] modeBytes = new byte[]{};
    public byte[] nameBytes = new byte[]{};
    public byte[] versionBytes = new byte[]{};
    public byte[] keyPrefix = new byte[]{};

    public byte[] reserved2 = new byte[]{};
    /**
     * extraBytes leads the READ_SLEEP_TIME frame and counterBytes leads the WRITE_SLEEP_TIME frame
     * in buildPacket.
     */
    public byte[] extraBytes = new byte[]{};
    public byte[] counterBytes = new byte[]{};


    /**
     * Flipped after each exchange that passes the status check in transceive.
     */
    public boolean toggle = false;
    /**
     * Reply to the second exchange of sendCommand. Its last four bytes trail the header frames,
     * bytes 6 onward hold the version text, and handleResponse reads it again for READ_LOCK_ID.
     */
    public byte[] response;
    public boolean aborted = false;
    /**
     * Set by start; sendCommand does not read it and goes by controlBuilder.controlType.
     */
    public byte pendingCommand;

    /**
     * Runs the whole session on the calling thread, including sleeps and blocking IsoDep
     * exchanges, so it must not run on the Android main thread.
     */
    public void start(byte command) {
        pendingCommand = command;
        sendCommand();
    }

    /**
     * Copies src[from..to) into a new array. to < from throws NegativeArraySizeException, and a
     * range past src throws ArrayIndexOutOfBoundsException.
     */
    public static byte[] copyRange(byte[] src, int from, int to) {
        byte[] dst = new byte[to - from];
        for (int i = 0; i < dst.length; i++)
            dst[i] = src[i + from];
        return dst;
    }

    public OtaTransfer(Context context, byte[] bytes) {
        super(context);
        // Packets are built only for REFRESH_SCREEN; for any other type the list stays empty.
        if (sdkSpec.controlBuilder.controlType == ControlBuilder.REFRESH_SCREEN) {
            packets.clear();
            int packetSize = 180;
            // Ceiling division. 400 bytes gives 400/180 = 2, plus 1 for the remainder of 40, so 3
            // packets. Empty input gives 0 packets, and packets.get(-1) below then throws.
            int packetCount = bytes.length / packetSize;
            if (bytes.length % packetSize != 0) {
                packetCount++;
            }
            for (int i = 0; i < packetCount; i++) {
                // The byte sum wraps modulo 256, so the checksum is the low 8 bits of the
                // segment's total.
                byte sum = 0;
                byte[] segment;
                if (i != packetCount - 1) {
                    segment = copyRange(bytes, i * packetSize, (i + 1) * packetSize);
                } else {
                    segment = copyRange(bytes, i * packetSize, bytes.length);
                }
                for (byte b : segment) {
                    sum += b;
                }
                // A short final segment is stored without a checksum here, because the padding
                // step below adds one only after filling it.
                if (i == packetCount - 1 && segment.length < packetSize) {
                    packets.add(segment);
                } else {
                    // The one-byte sum is appended by joining hex strings, so a full segment of
                    // 180 bytes becomes a 181-byte packet.
                    packets.add(ConvertUtils.hexString2Bytes(ConvertUtils.bytes2HexString(segment) + ConvertUtils.bytes2HexString(new byte[]{sum})));
                }

            }
            // pad the last packet with 0xff up to the packet size and append its checksum
            if (packets.get(packetCount - 1).length < packetSize) {
                // With 400 bytes the last segment has 40 bytes, so 140 bytes of 0xff are added
                // before the checksum, giving 181 bytes like the others. When the input length is
                // a multiple of 180, the last packet already holds 181 bytes and this block is
                // skipped.
                int gap = packetSize - packets.get(packetCount - 1).length;
                String str = "";
                for (int i = 0; i < gap; i++) {
                    str += "ff";
                }
                byte[] padded = ConvertUtils.hexString2Bytes(ConvertUtils.bytes2HexString(packets.get(packetCount - 1)) + str);
                // The checksum covers the 0xff padding as well as the data.
                byte sum = 0;
                for (byte b : padded) {
                    sum += b;
                }
                packets.set(packetCount - 1, ConvertUtils.hexString2Bytes(ConvertUtils.bytes2HexString(padded) + ConvertUtils.bytes2HexString(new byte[]{sum})));
            }

        }
    }

    /**
     * Splits the waveform into fixed packets and sends them one by one. The tag's reply chooses
     * the next packet number, so it can repeat or skip a packet. Any failure is logged and
     * rethrown as a RuntimeException, which sendCommand's catch reports with the current error
     * code.
     */
    public final void sendWaveformData() {
        try {
            int[] inputData = new int[]{};
            int bytesPerPacket = 240;
            List<int[]> packets = new ArrayList<>();
            // With 240 per packet, 535 entries make three packets of 240, 240 and 55 values, and
            // the last is zero-filled up to 240.
            int totalLength = 535;

            for (int offset = 0; offset < totalLength; offset += bytesPerPacket) {
                int[] packet = new int[bytesPerPacket];
                int bytesToCopy = Math.min(bytesPerPacket, totalLength - offset);
                System.arraycopy(inputData, offset, packet, 0, bytesToCopy);
                for (int j = bytesToCopy; j < bytesPerPacket; j++) {
                    packet[j] = 0; // 填充为0
                }
                packets.add(packet);
            }

            int dataCount = packets.size();
            int currentPackageNum = 1;
            int dealCount = 0;
            int dealFailCount = 0;
            // Sending happens only for REFRESH_SCREEN and stops once the next packet number goes
            // past the packet count.
            while (sdkSpec.controlBuilder.controlType == ControlBuilder.REFRESH_SCREEN
                    && currentPackageNum <= dataCount) {
                // Guards against endless looping: more than 10000 rounds, or three failed
                // exchanges in a row, aborts the whole upload. A success resets the failure count.
                if (dealCount > 10000 || dealFailCount > 2) {
                    throw new RuntimeException("");
                }
                dealCount++;
                byte[] packageNum = ConvertUtils.integerTo2Bytes(currentPackageNum);
                int[] currentBytes = packets.get(currentPackageNum - 1);
                String nValue = "00";
                // When the last value is 1024 or more, it is removed from the payload and its
                // excess over 1024 feeds the leading field, in place of "00".
                if (currentBytes[currentBytes.length - 1] >= 1024) {
                    nValue = String.format("", currentBytes[currentBytes.length - 1] - 1024);
                    int[] ints = new int[currentBytes.length - 1];
                    System.arraycopy(currentBytes, 0, ints, 0, ints.length);
                    currentBytes = ints;
                }

                String str = "" + nValue + String.format("", packageNum[0]) +
                        String.format("", packageNum[1]) + intsToHex(currentBytes);
                try {
                    byte[] data = transceive(ConvertUtils.hexString2Bytes(str));
                    if (data.length >= 6) {
                        // Byte 5 of the reply, counted after the status word, is the packet the
                        // tag wants next. Shorter replies just advance by one.
                        currentPackageNum = data[5];
                    } else {
                        currentPackageNum++;
                    }
                    dealFailCount = 0;
                } catch (Exception e) {
                    dealFailCount++;
                }
            }


        } catch (Exception e) {
            Log.e("sendBx", "发送波形数据失败", e);
            throw new RuntimeException("发送波形数据失败");
        }

    }

    /**
     * Performs the whole exchange sequence. errorCode is moved forward before each risky stage so
     * that a failure is reported with the code of the stage where it happened. Every outcome goes
     * to notifyFailed, notifyOperate or, through handleResponse, notifySuccess.
     */
    public void sendCommand() {
        Log.i("2652", "2652 send Command Message");
        // Auth codes must be 16 or 32 characters. A new auth code is checked only when one is set,
        // and a failed check stops the run before any tag I/O.
        if (sdkSpec.controlBuilder.authCode.length() != 16 && sdkSpec.controlBuilder.authCode.length() != 32) {
            notifyFailed(LockConstant.LOCK_AUTH_FAILED, context.getString(R.string.lock_sdk_auth_failed));
            return;
        }
        if (sdkSpec.controlBuilder.newAuthCode != null && (sdkSpec.controlBuilder.newAuthCode.length() != 16 && sdkSpec.controlBuilder.newAuthCode.length() != 32)) {
            notifyFailed(LockConstant.LOCK_AUTH_FAILED, context.getString(R.string.lock_sdk_auth_failed));
            return;
        }
        // A 16-character code is doubled, so both lengths give 32 hex characters, which is a
        // 16-byte key.
        String authCode = sdkSpec.controlBuilder.authCode.length() == 16 ? sdkSpec.controlBuilder.authCode + sdkSpec.controlBuilder.authCode : sdkSpec.controlBuilder.authCode;
        authKey = ConvertUtils.hexString2Bytes(authCode);

        IsoDep isoDep = getIsoDep();

        // Stays at the token stage until the command frame is built, so failures in the first
        // exchanges report FAILED_GET_TOKEN.
        int errorCode = LockConstant.FAILED_GET_TOKEN;

        try {
            if (isoDep == null) {
                notifyFailed(LockConstant.LOCK_CONNECT_FAILED, context.getString(R.string.lock_sdk_connect_failed));
                return;
            }

            // 3000 ms for the handshake exchanges; the timeout is raised to 6000 for the waveform
            // and command stage and dropped back afterwards.
            isoDep.setTimeout(3000);
            Thread.sleep(100L);
            byte[] preOut = new byte[32];
            FileUtils.writeLogToFile("", ConvertUtils.bytes2HexString(preOut), context);
            byte[] preResponse = transceive(new byte[]{});
            FileUtils.writeLogToFile("", ConvertUtils.bytes2HexString(preResponse), context);
            Log.e("123", ConvertUtils.bytes2HexString(preResponse));
            Log.e("123", isoDep.isExtendedLengthApduSupported() + "");


            byte[] outData = new byte[]{};
            notifyOperate(-1, ConvertUtils.bytes2HexString(outData));
            FileUtils.writeLogToFile("", ConvertUtils.bytes2HexString(outData), context);
            // This reply is kept in the response field because its last four bytes are reused as
            // the trailer of later frames.
            response = transceive(outData);
            FileUtils.writeLogToFile("", ConvertUtils.bytes2HexString(response), context);

            Log.e("xyz resultDecrypt", ConvertUtils.bytes2HexString(response));

            notifyOperate(0, ConvertUtils.bytes2HexString(response));
            // 第二步 验证密码
            byte snBytes[] = new byte[]{response[response.length - 4], response[response.length - 3], response[response.length - 2], response[response.length - 1]};
            // The frame for the configured type ends with those four bytes; buildPacket explains
            // the layout.
            byte[] sendBytes = buildPacket(snBytes);
            // the packet may carry the auth key, so only its length is logged
            FileUtils.writeLogToFile("", sendBytes.length + "", context);

            errorCode = LockConstant.FAILED_init_refresh_00;
            isoDep.setTimeout(6000);

            // The waveform upload runs before the command frame goes out, and any failure in it
            // aborts the rest through the outer catch.
            sendWaveformData();// 波形数据

            byte[] result = transceive(sendBytes);

            isoDep.setTimeout(3000);

            FileUtils.writeLogToFile("", ConvertUtils.bytes2HexString(result), context);
            // 第三步 发送新授权码
            if (sdkSpec.controlBuilder.controlType == ControlBuilder.SAVE_KEY || sdkSpec.controlBuilder.controlType == ControlBuilder.SET_NEW_KEY) {
                // Unlike authCode, the new code is doubled only when it is exactly 16 characters.
                // The frame is then prefix, 32 hex characters of code, 7 zero bytes and the four
                // response bytes.
                String newAuthCode = sdkSpec.controlBuilder.newAuthCode.length() != 16 ? sdkSpec.controlBuilder.newAuthCode : sdkSpec.controlBuilder.newAuthCode + sdkSpec.controlBuilder.newAuthCode;

                byte[] head = new byte[]{};
                byte[] emptyByte = new byte[7];
                byte[] packet = ConvertUtils.hexString2Bytes(ConvertUtils.bytes2HexString(head)
                        + (newAuthCode) + ConvertUtils.bytes2HexString(emptyByte)
                        + ConvertUtils.bytes2HexString(new byte[]{response[response.length - 4], response[response.length - 3], response[response.length - 2], response[response.length - 1]}));

                // the packet carries the new auth code, so only its length is logged
                Log.e("-1", packet.length + "");
                notifyOperate(-1, ConvertUtils.bytes2HexString(packet));
                result = transceive(packet);
            }

            isoDep.setTimeout(3000);
            // Firmware upload: a header with the package count is sent first, then packages in
            // whatever order the tag asks for.
            if (sdkSpec.controlBuilder.controlType == ControlBuilder.OTA_DATA_COUNT
                    || sdkSpec.controlBuilder.controlType == ControlBuilder.OTA_DATA_DATA
                    || sdkSpec.controlBuilder.controlType == ControlBuilder.OTA) {
                byte[] data;
                Log.e("", "");
                byte[] head = new byte[]{};
                byte[] lsb2Bytes = ConvertUtils.integerTo2Bytes(sdkSpec.controlBuilder.otaDataCount);
                byte[] num = ConvertUtils.hexString2Bytes(ConvertUtils.bytes2HexString(lsb2Bytes));
                byte[] reserved = ConvertUtils.hexString2Bytes(ConvertUtils.bytes2HexString(new byte[21]));
                byte[] sig = ConvertUtils.hexString2Bytes(ConvertUtils.bytes2HexString(new byte[]{response[response.length - 4], response[response.length - 3], response[response.length - 2], response[response.length - 1]}));
                data = ConvertUtils.hexString2Bytes(ConvertUtils.bytes2HexString(head)
                        + ConvertUtils.bytes2HexString(num)
                        + ConvertUtils.bytes2HexString(reserved)
                        + ConvertUtils.bytes2HexString(sig));
                Log.e("-1", ConvertUtils.bytes2HexString(data));
                notifyOperate(-1, ConvertUtils.bytes2HexString(data));
                FileUtils.writeLogToFile("", ConvertUtils.bytes2HexString(data), context);

                result = transceive(data);
                FileUtils.writeLogToFile("", ConvertUtils.bytes2HexString(result), context);

                Log.e("xyz resultDecrypt", ConvertUtils.bytes2HexString(result));

                // Bytes 6 and 7 of each reply give the next package number the tag wants. The loop
                // ends when that number exceeds otaDataCount, so the tag decides when the upload
                // is finished.
                byte[] nextPackageBytes = new byte[]{result[6], result[7]};
                int currentPackageNum = ConvertUtils.twoBytesToInteger(nextPackageBytes);
                while (currentPackageNum <= sdkSpec.controlBuilder.otaDataCount) {
                    Log.e("", ConvertUtils.bytes2HexString(data));

                    byte[] cmdHead = new byte[]{};
                    byte[] packageNumBytes = ConvertUtils.integerTo2Bytes(currentPackageNum);
                    byte[] packageNum = ConvertUtils.hexString2Bytes(ConvertUtils.bytes2HexString(packageNumBytes));
                    String packageData = ConvertUtils.bytes2HexString(sdkSpec.controlBuilder.otaData.get(currentPackageNum - 1));
                    // Each package is zero-filled to 200 bytes. A package longer than 200 bytes
                    // makes the array size negative and throws.
                    String gap = ConvertUtils.bytes2HexString(new byte[200 - sdkSpec.controlBuilder.otaData.get(currentPackageNum - 1).length]);
                    data = ConvertUtils.hexString2Bytes(ConvertUtils.bytes2HexString(cmdHead)
                            + ConvertUtils.bytes2HexString(packageNum)
                            + packageData + gap + ConvertUtils.bytes2HexString(new byte[2]));
                    // Progress uses the next index: with 50 packages, package 49 gives 50/50*100 =
                    // 100, and package 50 gives 102, which is capped at 100.
                    double r = (double) (currentPackageNum + 1) / sdkSpec.controlBuilder.otaDataCount * 100;
                    if (r > 100) {
                        r = 100;
                    }
                    notifyOperate(ControlBuilder.OTA_PROGRESS, r + "");
                    Log.e("otaData current", currentPackageNum + "");
                    FileUtils.writeLogToFile("", ConvertUtils.bytes2HexString(data), context);
                    result = transceive(data);
                    FileUtils.writeLogToFile("", ConvertUtils.bytes2HexString(result), context);

                    // A reply shorter than 8 bytes throws ArrayIndexOutOfBoundsException here,
                    // which the outer catch reports with the current errorCode.
                    nextPackageBytes = new byte[]{result[6], result[7]};
                    currentPackageNum = ConvertUtils.twoBytesToInteger(nextPackageBytes);
                    Log.e("otaData Result", ConvertUtils.bytes2HexString(result));

                }
                notifyOperate(0, sdkSpec.controlBuilder.otaDataCount + "");
            }
            // Cleared before the screen transfer so that the final status check can tell whether
            // every packet and the end frame were sent.
            transferDone = false;
            if (sdkSpec.controlBuilder.controlType == ControlBuilder.REFRESH_SCREEN) {
                byte[] data;
                byte[] head = new byte[0];
                // The header carries the packet count in two bytes, then 21 zero bytes and the
                // four response bytes.
                byte[] twoByte = ConvertUtils.integerTo2Bytes(packets.size());
                byte[] byte2 = new byte[]{twoByte[0], twoByte[1]};
                byte[] count = ConvertUtils.hexString2Bytes(ConvertUtils.bytes2HexString(byte2));
                byte[] reserved = ConvertUtils.hexString2Bytes(ConvertUtils.bytes2HexString(new byte[21]));
                byte[] byte4 = new byte[]{response[response.length - 4], response[response.length - 3],
                        response[response.length - 2], response[response.length - 1]};
                byte[] sig = ConvertUtils.hexString2Bytes(ConvertUtils.bytes2HexString(byte4));
                data = ConvertUtils.hexString2Bytes(ConvertUtils.bytes2HexString(head)
                        + ConvertUtils.bytes2HexString(count) + ConvertUtils.bytes2HexString(reserved)
                        + ConvertUtils.bytes2HexString(sig));
                Log.e("-1", ConvertUtils.bytes2HexString(data));
                notifyOperate(-1, ConvertUtils.bytes2HexString(data));
                FileUtils.writeLogToFile("", ConvertUtils.bytes2HexString(data), context);

                // Each screen stage sets its own error code: 01 for the header and 02 for the
                // packets.
                errorCode = LockConstant.FAILED_init_refresh_01;
                result = transceive(data);
                FileUtils.writeLogToFile("", ConvertUtils.bytes2HexString(result), context);
                int currentPackage = 1;
                Log.e("currentPackage", currentPackage + "");

                // Packet numbers start at 1. Bytes 4 and 5 of each reply set the next one, and the
                // loop ends once that number passes packets.size().
                while (currentPackage <= packets.size()) {
                    try {
                        byte[] cmdHead = new byte[0];
                        byte[] packageNumBytes = ConvertUtils.integerTo2Bytes(currentPackage);
                        byte[] packageNum = ConvertUtils.hexString2Bytes(ConvertUtils.bytes2HexString(packageNumBytes));
                        byte[] packetBytes = ConvertUtils.hexString2Bytes(ConvertUtils.bytes2HexString(packets.get(currentPackage - 1)));
                        byte[] tail = ConvertUtils.hexString2Bytes(ConvertUtils.bytes2HexString(new byte[1]));
                        byte[] data2 = ConvertUtils.hexString2Bytes(ConvertUtils.bytes2HexString(cmdHead)
                                + ConvertUtils.bytes2HexString(packageNum) + ConvertUtils.bytes2HexString(packetBytes)
                                + ConvertUtils.bytes2HexString(tail));

                        notifyOperate(-1, ConvertUtils.bytes2HexString(packets.get(currentPackage - 1)));
                        FileUtils.writeLogToFile("", ConvertUtils.bytes2HexString(data2), context);
                        errorCode = LockConstant.FAILED_init_refresh_02;
                        result = transceive(data2);
                        FileUtils.writeLogToFile("", ConvertUtils.bytes2HexString(result), context);

                        // The screen path reads the next number from bytes 4 and 5, while the
                        // firmware path reads it from bytes 6 and 7.
                        byte[] nextPackageBytes = new byte[]{result[4], result[5]};
                        currentPackage = ConvertUtils.twoBytesToInteger(nextPackageBytes);
                        // Same capped progress formula as the firmware upload, based on
                        // packets.size().
                        double r = (double) (currentPackage + 1) / packets.size() * 100;
                        if (r > 100) {
                            r = 100;
                        }
                        notifyOperate(LockConstant.LOCK_CONTROL_DATA_PROGRESS, r + "");
                        Log.e("currentPackage", currentPackage + "");
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        // Each failure ends the run. A cancel maps to REFRESH_SCREEN_CANCEL, and a
                        // lost tag to the stage code. An IOException is reported only when its
                        // message contains "Transceive failed", otherwise the run just returns.
                        // Anything else gets the generic text.
                        if (ex instanceof IllegalStateException) {
                            notifyFailed(LockConstant.REFRESH_SCREEN_CANCEL, "cancel refresh");
                            return;
                        }
                        if (ex instanceof TagLostException) {
                            notifyFailed(errorCode, "");
                            return;
                        }
                        if (ex instanceof IOException) {
                            if (ex.getMessage().contains("Transceive failed")) {
                                notifyFailed(errorCode, "");
                            }
                            return;
                        }
                        notifyFailed(errorCode, "发送指令失败");
                        return;
                    }
                }

                // Reads the firmware version as text from the first reply: 14 bytes from offset 6,
                // with the trailing "-"-separated field parsed as a number.
                byte[] versionBytes = new byte[14];
                if (response != null) {
                    System.arraycopy(response, 6, versionBytes, 0, versionBytes.length);
                    try {
                        String currentVersion = EncodeUtils.fromHex(ConvertUtils.bytes2HexString(versionBytes)).replaceAll("", "").replaceAll(" ", "");
                        // If the last field of the 14-byte text is not all digits, the text is
                        // read again with only 12 bytes.
                        if (!isNumeric(currentVersion.split("-")[currentVersion.split("-").length - 1])) {
                            byte[] versionBytes2 = new byte[12];
                            System.arraycopy(response, 6, versionBytes2, 0, versionBytes2.length);
                            currentVersion = EncodeUtils.fromHex(ConvertUtils.bytes2HexString(versionBytes2)).replaceAll("", "").replaceAll(" ", "");
                        }
                        int versionNum = Integer.parseInt(currentVersion.split("-")[currentVersion.split("-").length - 1]);
                        Log.e("versionNum", versionNum + "");

                        // End frame: package number packets.size() + 1, 180 zero bytes and two
                        // zero bytes. Errors in parsing or sending here are only printed and do
                        // not stop the run.
                        byte[] dataSend = ConvertUtils.hexString2Bytes(ConvertUtils.bytes2HexString(new byte[]{}) +
                                ConvertUtils.bytes2HexString(ConvertUtils.integerTo2Bytes(packets.size() + 1)) +
                                ConvertUtils.bytes2HexString(new byte[180]) + ConvertUtils.bytes2HexString(new byte[2]));
                        result = transceive(dataSend);
                        Log.e("", ConvertUtils.bytes2HexString(result));
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                }
                notifyOperate(0, packets.size() + "");
                // Set only after every packet, and the end-frame attempt, have gone through.
                transferDone = true;
            }

            notifyOperate(0, ConvertUtils.bytes2HexString(result));
            Thread.sleep(100L);
            // Waits up to 40 s for the tag to report that the screen refresh finished.
            if (sdkSpec.controlBuilder.controlType == ControlBuilder.REFRESH_SCREEN) {
                errorCode = LockConstant.FAILED_TIME_OUT;
                isoDep.setTimeout(40000);
                result = transceive(new byte[]{});
                // Any reply other than 09 03 counts as a failure only when transferDone is false.
                // Inside this branch the type check is always true, so the test reduces to
                // !transferDone. handleResponse still runs afterwards.
                if (!(result[0] == 9 && result[1] == 3)) {
                    if (sdkSpec.controlBuilder.controlType != ControlBuilder.REFRESH_SCREEN || !transferDone) {
                        notifyFailed(errorCode, "");
                    }
                }
            }
            // closeTags is reached only when every earlier step returned normally; the catch below
            // does not call it.
            handleResponse(result);
            closeTags();
        } catch (Exception e) {
            // transceive rethrows an IOException wrapped in a RuntimeException, so failed
            // exchanges arrive in the last branch with the generic message. A raw IOException
            // whose message lacks "Transceive failed" is dropped without a callback.
            if (e instanceof TagLostException || e instanceof SecurityException) {
                notifyFailed(errorCode, "");
            } else if (e instanceof IOException) {
                if (e.getMessage().contains("Transceive failed")) {
                    notifyFailed(errorCode, "");
                }
            } else {
                notifyFailed(errorCode, "发送指令失败");
            }
        }
    }

    /**
     * Written by sendCommand's screen branch and read by its final status check.
     */
    public boolean transferDone = false;

    /**
     * Returns true for an empty string, since the loop has nothing to reject.
     */
    public boolean isNumeric(String str) {
        for (char c : str.toCharArray()) {
            if (!Character.isDigit(c)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Indexes refer to the reply after transceive has removed the status word. Each type checks
     * its own status byte: byte 2 for the listed commands, and byte 5 for SAVE_KEY,
     * READ_LOCK_CONFIG and the default case.
     */
    public final void handleResponse(byte[] res) {

        switch (sdkSpec.controlBuilder.controlType) {
            case ControlBuilder.OPEN:
            case ControlBuilder.REFRESH_SCREEN:
            case ControlBuilder.SET_LOCK_ID:
            case ControlBuilder.SET_LOCK_CONFIG:
            case ControlBuilder.LOCK_WORK_MODE:
            case ControlBuilder.OTA:
            case ControlBuilder.CLOSE:
            case ControlBuilder.RESET:
                Log.e("", ConvertUtils.bytes2HexString(res));
                if (res[2] == 0) {
                    notifySuccess(null);
                } else {
                    notifyFailed(0, ConvertUtils.bytes2HexString(res));
                }
                break;
            case ControlBuilder.SAVE_KEY:
                if (res[5] == 0) {
                    notifySuccess(null);
                } else {
                    notifyFailed(0, ConvertUtils.bytes2HexString(res));
                }
                break;
            case ControlBuilder.READ_VERSION:
                // res[4] is the version length plus one, and the text starts at offset 6. With
                // res[4] = 5, bytes 6 to 9 are copied, and the bound 5 - 1 <= length - 6 requires
                // a reply of at least 10 bytes.
                if (res[1] == 0 && res.length > 4 && res[4] >= 1 && res[4] - 1 <= res.length - 6) {
                    byte[] version = new byte[res[4] - 1];
                    System.arraycopy(res, 6, version, 0, version.length);
                    Log.e("version", ConvertUtils.bytes2HexString(version));
                    notifySuccess(EncodeUtils.fromHex(ConvertUtils.bytes2HexString(version)));
                } else {
                    notifyFailed(0, ConvertUtils.bytes2HexString(res));
                }
                break;
            case ControlBuilder.READ_LOCK_ID:

                // A reply ending in 9 is taken as success. The first 12 bytes are the lock id, and
                // the other fields come from the saved first reply.
                if (res[res.length - 1] == 9) {
                    byte[] lockId = new byte[12];
                    System.arraycopy(res, 0, lockId, 0, lockId.length);
                    byte[] version = new byte[14];
                    if (response != null) {
                        Log.e("info", ConvertUtils.bytes2HexString(response));
                        // The version text is 14 bytes from offset 4 of the first reply. Here the
                        // offset is 4, while the screen branch of sendCommand reads from offset 6.
                        System.arraycopy(response, 4, version, 0, version.length);
                    }
                    Log.e("lockId", ConvertUtils.bytes2HexString(lockId));
                    Log.e("version bytes", "version bytes" + ConvertUtils.bytes2HexString(version));
                    Log.e("version", "version" + EncodeUtils.fromHex(ConvertUtils.bytes2HexString(version)));

                    StringBuilder builder = new StringBuilder();
                    String lockId1 = ConvertUtils.bytes2HexString(lockId);
                    String version1 = EncodeUtils.fromHex(ConvertUtils.bytes2HexString(version));
                    String extra1 = ConvertUtils.bytes2HexString(new byte[]{response[18]});
                    byte[] bytes = new byte[]{response[19], response[20]};
                    // interval comes from bytes 19 and 20 and maxKey from bytes 21 and 22 of the
                    // first reply, each turned into an int by twoBytesToInteger.
                    int interval = ConvertUtils.twoBytesToInteger(bytes);
                    bytes = new byte[]{response[21], response[22]};
                    int maxKey = ConvertUtils.twoBytesToInteger(bytes);
                    String extra2 = ConvertUtils.bytes2HexString(new byte[]{response[24]});
                    String extra3 = ConvertUtils.bytes2HexString(new byte[]{response[25]});
                    String extra4 = ConvertUtils.byteToHighLow(response[23]).replaceAll("", "").replaceAll(" ", "");
                    String extra5 = ConvertUtils.bytes2HexString(new byte[]{response[26]});
                    String extra6 = ConvertUtils.bytes2HexString(new byte[]{response[27]});

                    // Ten comma-joined fields: lock id, version, then bytes 18, the two integers,
                    // bytes 24 and 25, byte 23 split by byteToHighLow, and bytes 26 and 27. Byte
                    // 23 is deliberately listed after 24 and 25.
                    builder.append(lockId1)
                            .append(",")
                            .append(version1)
                            .append(",")
                            .append(extra1)
                            .append(",")
                            .append(interval)
                            .append(",")
                            .append(maxKey)
                            .append(",")
                            .append(extra2)
                            .append(",")
                            .append(extra3)
                            .append(",")
                            .append(extra4)
                            .append(",")
                            .append(extra5)
                            .append(",")
                            .append(extra6);

                    notifySuccess(builder.toString());
                } else {
                    notifyFailed(0, ConvertUtils.bytes2HexString(res));
                }
                break;
            case ControlBuilder.READ_LOCK_CONFIG:
                // Bytes 6 to 8 are read unsigned, so 0xff becomes 255, not -1. The fourth
                // LockParameter value is always 0 here.
                if (res[5] == 0) {
                    int first = ByteUtil.unsignedByteToInt(res[6]);
                    int second = ByteUtil.unsignedByteToInt(res[7]);
                    int third = ByteUtil.unsignedByteToInt(res[8]);
                    notifySuccess(new LockParameter(first, second, third, 0));
                } else {
                    notifyFailed(0, ConvertUtils.bytes2HexString(res));
                }
                break;
            default:
                // For other types byte 6 equal to 1 means open, and any other value means closed.
                if (res[5] == 0) {
                    if (res[6] == 1) {
                        notifySuccess(LockConstant.LOCK_STATUS_OPEN);
                    } else {
                        notifySuccess(LockConstant.LOCK_STATUS_CLOSE);
                    }
                } else {
                    notifyFailed(0, ConvertUtils.bytes2HexString(res));
                }
                break;
        }

    }

    /**
     * Each exchange fetches the IsoDep anew. IOException is rethrown as a RuntimeException, and a
     * bad status also throws, so callers only ever see a RuntimeException.
     */
    public byte[] transceive(byte[] data) {
        IsoDep isoDep = getIsoDep();

        int length = data.length;
        byte[] result;
        try {

            // The hex round trip sends a new array built from data, not data itself.
            byte[] sendData = ConvertUtils.hexString2Bytes(ConvertUtils.bytes2HexString(data));
            // outgoing commands may carry auth codes, so only the length is logged
            Log.e("sendCmdCustom send", sendData.length + "");
            result = isoDep.transceive(sendData);
            Log.w("sendCmdCustom result", ConvertUtils.bytes2HexString(result));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        // the response must start with the status word 90 00
        if (result[0] != ((byte) 144) || result[1] != 0) {
            throw new RuntimeException("发送指令失败");
        }

        this.toggle = !this.toggle;

        // Drops the two status bytes, so a reply of 90 00 01 02 returns {01, 02}.
        return Arrays.copyOfRange(result, 2, result.length);
    }

    /**
     * Builds the command frame for the configured type: a type-specific prefix, a fixed-size body,
     * then the four bytes from the first reply.
     */
    public final byte[] buildPacket(byte[] hash) {

        switch (sdkSpec.controlBuilder.controlType) {
            case ControlBuilder.SET_NEW_KEY:
            case ControlBuilder.SAVE_KEY:
                // authKey is 16 bytes because sendCommand always expands the code to 32 hex
                // characters.
                return ConvertUtils.hexString2Bytes(ConvertUtils.bytes2HexString(keyPrefix) + ConvertUtils.bytes2HexString(authKey)
                        + ConvertUtils.bytes2HexString(new byte[7]) + ConvertUtils.bytes2HexString(hash));
            case ControlBuilder.READ_VERSION:
                return ConvertUtils.hexString2Bytes(ConvertUtils.bytes2HexString(versionBytes)
                        + ConvertUtils.bytes2HexString(new byte[23]) + ConvertUtils.bytes2HexString(hash));
            case ControlBuilder.READ_LOCK_ID:
                return ConvertUtils.hexString2Bytes(ConvertUtils.bytes2HexString(lockId) + ConvertUtils.bytes2HexString(new byte[23])
                        + ConvertUtils.bytes2HexString(hash));
            case ControlBuilder.REFRESH_SCREEN:
                return ConvertUtils.hexString2Bytes(ConvertUtils.bytes2HexString(new byte[]{}) + ConvertUtils.bytes2HexString(new byte[22])
                        + ConvertUtils.bytes2HexString(hash));
            case ControlBuilder.SET_LOCK_ID:
                // The length byte is the hex length divided by 2. For stringData "0102030405" it
                // is 5, followed by the data and 18 zero bytes, filling 23 bytes. Data longer than
                // 23 bytes makes the array size negative and throws.
                return ConvertUtils.hexString2Bytes(ConvertUtils.bytes2HexString(stringPrefix)
                        + ConvertUtils.bytes2HexString(new byte[]{(byte) (sdkSpec.controlBuilder.stringData.length() / 2)})
                        + sdkSpec.controlBuilder.stringData
                        + ConvertUtils.bytes2HexString(new byte[23 - ConvertUtils.hexString2Bytes(sdkSpec.controlBuilder.stringData).length])
                        + ConvertUtils.bytes2HexString(hash));
            case ControlBuilder.OTA:
                return ConvertUtils.hexString2Bytes(ConvertUtils.bytes2HexString(new byte[]{}) + ConvertUtils.bytes2HexString(new byte[23])
                        + ConvertUtils.bytes2HexString(hash));
            case ControlBuilder.SET_LOCK_INFO:
                return ConvertUtils.hexString2Bytes(ConvertUtils.bytes2HexString(nameBytes)
                        + ConvertUtils.bytes2HexString(new byte[]{(byte) (sdkSpec.controlBuilder.stringData.length() / 2)})
                        + sdkSpec.controlBuilder.stringData
                        + ConvertUtils.bytes2HexString(new byte[23 - ConvertUtils.hexString2Bytes(sdkSpec.controlBuilder.stringData).length])
                        + ConvertUtils.bytes2HexString(hash));
            case ControlBuilder.READ_LOCK_INFO:
                return ConvertUtils.hexString2Bytes(ConvertUtils.bytes2HexString(modeBytes) + ConvertUtils.bytes2HexString(new byte[23])
                        + ConvertUtils.bytes2HexString(hash));
            case ControlBuilder.READ_SLEEP_TIME:
                return ConvertUtils.hexString2Bytes(ConvertUtils.bytes2HexString(extraBytes) + ConvertUtils.bytes2HexString(new byte[23])
                        + ConvertUtils.bytes2HexString(hash));
            case ControlBuilder.WRITE_SLEEP_TIME:
                // The sleep time is fixed at 120, in two bytes, followed by 21 zero bytes.
                return ConvertUtils.hexString2Bytes(ConvertUtils.bytes2HexString(counterBytes) + ConvertUtils.bytes2HexString(ConvertUtils.integerTo2Bytes(120))
                        + ConvertUtils.bytes2HexString(new byte[21]) + ConvertUtils.bytes2HexString(hash));
            default:
                // Other types get the versionBytes field itself, with no hash appended.
                return versionBytes;
        }
    }

    /**
     * Each value is masked to its low 8 bits before formatting, so 300 is formatted as 44.
     */
    public final String intsToHex(int[] ints) {
        StringBuilder stringBuilder = new StringBuilder();
        for (int i : ints) {
            stringBuilder.append(String.format("", i & 0xFF));
        }
        return stringBuilder.toString();
    }

}
