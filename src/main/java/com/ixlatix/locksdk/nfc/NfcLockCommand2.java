/*
 * Runs one lock operation over NFC-A and reports the outcome through the inherited notify
 * callbacks. connectAndRun connects, waits 500 ms, then on a worker thread authenticates with the
 * tag and calls runLockCommand. runLockCommand derives a session key from the auth code and sends
 * a fixed opening command. Every later packet ends with the last four bytes of that first reply,
 * stored in the response field. Depending on the control type, it then streams firmware chunks or
 * the screen packages that the constructor built, the lock choosing the next index each time, and
 * handleResponse turns the final reply into a success value or a failure.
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
import com.ixlatix.locksdk.Utils.PrintCipher;
import com.ixlatix.locksdk.command.LockConstant;
import com.ixlatix.locksdk.command.LockParameter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * The operation is chosen by the inherited sdkSpec.controlBuilder.controlType, which the
 * constructor, runLockCommand, buildPacket and handleResponse all read, so it must not change
 * during a run.
 */
public class NfcLockCommand2 extends NfcLockController {

    /**
     * Static, so one key is shared by every instance; runLockCommand sets it and the later encrypt
     * and decrypt calls in the run read it.
     */
    public static byte[] sessionKey = {};
    /**
     * Raw reply to the opening command; its last four bytes are appended to each later packet, and
     * for READ_LOCK_ID handleResponse replaces it with its decrypted form.
     */
    public byte[] response;

    public byte[] zeroBytes = {0, 0, 0, 0};
    public byte command;

    /**
     * As initialised, every header is empty, so buildPacket output starts directly with the
     * payload bytes unless a caller sets these.
     */
    public byte[] header1100 = {};
    public byte[] header1190 = {};
    public byte[] header1300 = {};
    public byte[] header1530 = {};
    public byte[] header1520 = {};
    public byte[] header1180 = {};
    public byte[] header1150 = {};
    public byte[] header1160 = {};


    /**
     * Screen image frames for REFRESH_SCREEN, each 201 bytes (200 data plus one checksum) once the
     * constructor finishes.
     */
    public List<byte[]> packages = new ArrayList<>();

    /**
     * Passed to every EncryptSm4 and DecryptSm4 call as the flag that selects their behaviour.
     */
    public boolean encrypted = false;

    public int counter = 0;

    /**
     * For REFRESH_SCREEN, data must be non-empty, because the padding step reads the last package;
     * for other control types, data is ignored.
     */
    public NfcLockCommand2(Context context,byte[] data) {
        super(context);

        if (sdkSpec.controlBuilder.controlType == ControlBuilder.REFRESH_SCREEN ) {

            packages.clear();

            // Split the data into 200-byte packages, each followed by a one-byte checksum
            int packageSize = 200;
            // Ceiling division, for example 450 bytes gives 2, then 3 after the remainder check
            // below.
            int totalPackages = data.length / packageSize;

            if (data.length % packageSize != 0) {
                totalPackages++;
            }

            for (int i = 0; i < totalPackages; i++) {
                int start = i * packageSize;
                // End is exclusive and the last chunk runs to the array end, so 450 bytes yields
                // ranges 0 to 200, 200 to 400 and 400 to 450.
                int end = (i == totalPackages - 1) ? data.length : (i + 1) * packageSize;
                byte[] packageBytes = copyRange(data, start, end);

                // The checksum is the byte sum wrapping modulo 256, since += on a byte truncates
                // each step.
                byte sum = 0;

                for (byte b : packageBytes) {
                    sum+=b;
                }



                Log.e("sum",ConvertUtils.bytes2HexString(new byte[]{sum}));

                Log.e("sum",ConvertUtils.bytes2HexString(ConvertUtils.hexString2Bytes(ConvertUtils.bytes2HexString(packageBytes)+ConvertUtils.bytes2HexString(new byte[]{sum}))));

                // A full last chunk gets its checksum now, but a short one is stored bare so the
                // block below can pad it before summing.
                if(i == (totalPackages-1)){
                    if(packageBytes.length == 200){
                        packages.add(ConvertUtils.hexString2Bytes(ConvertUtils.bytes2HexString(packageBytes)+ConvertUtils.bytes2HexString(new byte[]{sum})));
                    }else{
                        packages.add(packageBytes);
                    }
                }else{
                    packages.add(ConvertUtils.hexString2Bytes(ConvertUtils.bytes2HexString(packageBytes)+ConvertUtils.bytes2HexString(new byte[]{sum})));
                }

            }

            // Pad a short last package with 0xff up to 200 bytes and append its checksum
            if(packages.get(totalPackages-1).length < 200){
                // For the 50-byte tail in the example above, count is 150, so 150 bytes of 0xff
                // are appended and the checksum covers all 200 bytes.
                int count = 200-packages.get(totalPackages-1).length;
                String addStr = "";
                for (int i = 0; i < count; i++) {
                    addStr += "ff";
                }
                byte[] paddedPackage = ConvertUtils.hexString2Bytes(ConvertUtils.bytes2HexString(packages.get(totalPackages-1)) + addStr);
                byte sum = 0;

                for (byte b : paddedPackage) {
                    sum+=b;
                }

                // Replaces the short entry with a 201-byte frame, matching the other packages.
                packages.set(totalPackages-1,ConvertUtils.hexString2Bytes(ConvertUtils.bytes2HexString(paddedPackage)+ConvertUtils.bytes2HexString(new byte[]{sum})));
            }

        }

    }


    public void runLockCommand() {
        // Only 16 or 32 hex characters are accepted, meaning 8 or 16 key bytes; any other length
        // stops with LOCK_AUTH_FAILED before the tag is touched.
        if (sdkSpec.controlBuilder.authCode.length() != 16 && sdkSpec.controlBuilder.authCode.length() != 32) {
            Log.e("", sdkSpec.controlBuilder.authCode);
            notifyFailed(LockConstant.LOCK_AUTH_FAILED, context.getString(R.string.lock_sdk_auth_failed));
            return;

        }

        // A null new code passes this check, but SAVE_KEY and SET_NEW_KEY later read its length,
        // so those types need it set.
        if (sdkSpec.controlBuilder.newAuthCode != null && (sdkSpec.controlBuilder.newAuthCode.length() != 16 && sdkSpec.controlBuilder.newAuthCode.length() != 32)) {
            Log.e("", sdkSpec.controlBuilder.newAuthCode);
            notifyFailed(LockConstant.LOCK_AUTH_FAILED, context.getString(R.string.lock_sdk_auth_failed));
            return;
        }


        // A 16-character code is doubled to 32, so the session key is always 16 bytes.
        sessionKey = ConvertUtils.hexString2Bytes(sdkSpec.controlBuilder.authCode.length() == 16 ? sdkSpec.controlBuilder.authCode + sdkSpec.controlBuilder.authCode : sdkSpec.controlBuilder.authCode);

        NfcA nfcA = getNfcA();
        nfcA.setTimeout(3000);

        // Opening command of 32 bytes, 0x00 0x4A 0x01 followed by 29 zeros; its reply supplies the
        // four trailing bytes used by later packets.
        byte[] command = {(byte) 0x00, (byte) 0x4a, (byte) 0x01,
                (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
                (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
                (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00};
        try {
            // A short pause after connecting, before the first transceive; an interrupt here lands
            // in the generic failure branch of the catch.
            Thread.sleep(100);

            //read setting
            byte[] transceive = nfcA.transceive(new byte[32]);

            // Byte 5 of the 32-byte settings read is checked for 0 or 1 to set the encryption
            // flag.
            if (Integer.toHexString(transceive[5] & 0xFF).equals("0")) {
                encrypted = false;
            }

            if (Integer.toHexString(transceive[5] & 0xFF).equals("1")) {
                encrypted = true;
            }

            // Whatever byte 5 held, the flag ends up false here, and that is the value every later
            // encrypt and decrypt call in this run receives.
            encrypted = false;

            notifyOperate(0, "".concat(encrypted ? "" : "AES"));
            Log.e("encryptType", encrypted ? "" : "AES");


            notifyOperate(-1, ConvertUtils.bytes2HexString(command));

            // Assigning response inside the call keeps the raw reply, while resultDecrypt holds
            // the decrypted copy that is only logged.
            byte[] resultDecrypt = EncryptUtils.DecryptSm4(response = nfcA.transceive(EncryptUtils.EncryptSm4(command, sessionKey, encrypted)), sessionKey, encrypted);
            Log.e("wjc resultDecrypt", ConvertUtils.bytes2HexString(resultDecrypt));

            notifyOperate(0, ConvertUtils.bytes2HexString(EncryptUtils.DecryptSm4(response, sessionKey, encrypted)));

            // The last four bytes of the response are appended to the next packet
            byte[] commandCalculated = buildPacket(new byte[]{response[response.length - 4], response[response.length - 3], response[response.length - 2], response[response.length - 1]});

            Log.e("-1", ConvertUtils.bytes2HexString(commandCalculated));
            notifyOperate(-1, ConvertUtils.bytes2HexString(commandCalculated));
            // For every type, this reply becomes result; the branches below may replace it.
            byte[] result = nfcA.transceive(EncryptUtils.EncryptSm4(commandCalculated, sessionKey, encrypted));



            // The key change is a third exchange, and its reply replaces result.
            if (sdkSpec.controlBuilder.controlType == ControlBuilder.SAVE_KEY || sdkSpec.controlBuilder.controlType == ControlBuilder.SET_NEW_KEY) {
                String newKey = sdkSpec.controlBuilder.newAuthCode.length() == 16 ? sdkSpec.controlBuilder.newAuthCode + sdkSpec.controlBuilder.newAuthCode : sdkSpec.controlBuilder.newAuthCode;

                // Layout is the 16-byte new key, seven zero bytes, then the four trailing bytes,
                // for 27 bytes in total.
                byte[] keyCalculated = ConvertUtils.hexString2Bytes(ConvertUtils.bytes2HexString(new byte[]{}) + newKey + ConvertUtils.bytes2HexString(new byte[7]) + ConvertUtils.bytes2HexString(new byte[]{response[response.length - 4], response[response.length - 3], response[response.length - 2], response[response.length - 1]}));

                Log.e("-1", ConvertUtils.bytes2HexString(keyCalculated));
                notifyOperate(-1, ConvertUtils.bytes2HexString(keyCalculated));


                result = nfcA.transceive(EncryptUtils.EncryptSm4(keyCalculated, sessionKey, encrypted));
            }



            // The timeout is set again before the bulk transfers, with the same 3000 ms value.
            nfcA.setTimeout(3000);

            if (sdkSpec.controlBuilder.controlType == ControlBuilder.OTA_DATA_COUNT || sdkSpec.controlBuilder.controlType == ControlBuilder.OTA_DATA_DATA || sdkSpec.controlBuilder.controlType == ControlBuilder.OTA) {


                Log.e("", "");

                // Announce packet: 2-byte chunk count, 21 zero bytes and the four trailing bytes,
                // which is 27 bytes.
                byte[] packet = ConvertUtils.hexString2Bytes(ConvertUtils.bytes2HexString(new byte[]{}) + ConvertUtils.bytes2HexString(ConvertUtils.integerTo2Bytes(sdkSpec.controlBuilder.otaDataCount)) + ConvertUtils.bytes2HexString(new byte[21]) + ConvertUtils.bytes2HexString(new byte[]{response[response.length - 4], response[response.length - 3], response[response.length - 2], response[response.length - 1]}));

                Log.e("-1", ConvertUtils.bytes2HexString(packet));
                notifyOperate(-1, ConvertUtils.bytes2HexString(packet));

                byte[] result2 = nfcA.transceive(EncryptUtils.EncryptSm4(packet, sessionKey, encrypted));
                Log.e("wjc resultDecrypt", ConvertUtils.bytes2HexString(EncryptUtils.DecryptSm4(result2, sessionKey, encrypted)));

                result = EncryptUtils.DecryptSm4(result2, sessionKey, encrypted);
                // Bytes 6 and 7 of the decrypted reply give the 1-based chunk index the lock asks
                // for next.
                int currentPackage = ConvertUtils.twoBytesToInteger(new byte[]{result[6], result[7]});

                // The lock drives the order: each reply names the next index, and the loop ends
                // once that index exceeds otaDataCount.
                while (currentPackage <= sdkSpec.controlBuilder.otaDataCount) {
                    Log.e("", ConvertUtils.bytes2HexString(packet));

                    // Frame of 2-byte index, the chunk, zeros up to 200 bytes and two more zeros,
                    // which is 204 bytes; a chunk longer than 200 bytes makes the zero array size
                    // negative and throws.
                    packet = ConvertUtils.hexString2Bytes(ConvertUtils.bytes2HexString(new byte[]{}) + ConvertUtils.bytes2HexString(ConvertUtils.integerTo2Bytes(currentPackage)) + ConvertUtils.bytes2HexString(sdkSpec.controlBuilder.otaData.get(currentPackage - 1)) + ConvertUtils.bytes2HexString(new byte[200 - sdkSpec.controlBuilder.otaData.get(currentPackage - 1).length]) + ConvertUtils.bytes2HexString(new byte[2]));
                    // Example: with 10 chunks and index 4, the value is 5 / 10 * 100 = 50.0;
                    // requesting the last index gives 110, which is clamped to 100.
                    double percent = (currentPackage + 1.0) / sdkSpec.controlBuilder.otaDataCount * 100.0;

                    if (percent > 100) {
                        percent = 100;
                    }

                    notifyOperate(ControlBuilder.OTA_PROGRESS, "" + percent);

                    Log.e("otaData current", "" + currentPackage);
                    // Chunk frames go out without EncryptSm4, and the raw reply is read for the
                    // next index.
                    result = nfcA.transceive(packet);
                    currentPackage = ConvertUtils.twoBytesToInteger(new byte[]{result[6], result[7]});
                    Log.e("otaData Result", ConvertUtils.bytes2HexString(result));
                }

                notifyOperate(0, "" + sdkSpec.controlBuilder.otaDataCount + "");

            }

            Log.e("wjc resultDecrypt", ConvertUtils.bytes2HexString(EncryptUtils.DecryptSm4(result, sessionKey, encrypted)));

            if (sdkSpec.controlBuilder.controlType == ControlBuilder.REFRESH_SCREEN) {
                Log.e("", "refresh");

                byte[] packageCount = ConvertUtils.integerTo2Bytes(packages.size());

                // Same 27-byte announce layout as the OTA path, carrying packages.size() as a
                // 2-byte count.
                byte[] packet = ConvertUtils.hexString2Bytes(ConvertUtils.bytes2HexString(new byte[]{}) + ConvertUtils.bytes2HexString(new byte[]{packageCount[0],packageCount[1]}) + ConvertUtils.bytes2HexString(new byte[21]) + ConvertUtils.bytes2HexString(new byte[]{response[response.length - 4], response[response.length - 3], response[response.length - 2], response[response.length - 1]}));

                Log.e("-1", ConvertUtils.bytes2HexString(packet));
                notifyOperate(-1, ConvertUtils.bytes2HexString(packet));

                byte[] result2 = nfcA.transceive(EncryptUtils.EncryptSm4(packet, sessionKey, encrypted));
                Log.e("wjc resultDecrypt", ConvertUtils.bytes2HexString(EncryptUtils.DecryptSm4(result2, sessionKey, encrypted)));
                Log.e("wjc resultDecrypt", ConvertUtils.bytes2HexString(result2));

                result = EncryptUtils.DecryptSm4(result2, sessionKey, encrypted);
                int currentPackage = ConvertUtils.twoBytesToInteger(new byte[]{result[6], result[7]});
                Log.e("currentPackage", "" + currentPackage);

                // Ends when the lock asks for an index past the last package, so a reply repeating
                // an index resends that frame.
                while (currentPackage <= packages.size()) {
                    Log.e("", ConvertUtils.bytes2HexString(packet));
                    // Frame of 2-byte index, the 201-byte package and one zero byte, which is 204
                    // bytes, sent unencrypted below.
                    packet = ConvertUtils.hexString2Bytes(ConvertUtils.bytes2HexString(new byte[]{}) + ConvertUtils.bytes2HexString(ConvertUtils.integerTo2Bytes(currentPackage)) + ConvertUtils.bytes2HexString(packages.get(currentPackage-1)) + ConvertUtils.bytes2HexString(new byte[1]));

                    notifyOperate(-1, ConvertUtils.bytes2HexString(packages.get(currentPackage-1)));

                    result = nfcA.transceive(packet);
                    currentPackage = ConvertUtils.twoBytesToInteger(new byte[]{result[6], result[7]});

                    // Example: with 3 packages and the lock asking for index 2, the value is 3 / 3
                    // * 100 = 100.0.
                    double percent = (currentPackage + 1.0) / packages.size() * 100.0;

                    if (percent > 100) {
                        percent = 100;
                    }

                    notifyOperate(LockConstant.LOCK_CONTROL_DATA_PROGRESS, "" + percent);

                    Log.e("currentPackage", "" + currentPackage);
                    Log.e("", ConvertUtils.bytes2HexString(result));

                }

                notifyOperate(0, "" + packages.size() + "");
            }

            // For the streaming types, result is already decrypted or a raw frame reply, so it is
            // reported as is; for the others, it is still encrypted.
            if (sdkSpec.controlBuilder.controlType == ControlBuilder.OTA_DATA_COUNT || sdkSpec.controlBuilder.controlType == ControlBuilder.OTA_DATA_DATA || sdkSpec.controlBuilder.controlType == ControlBuilder.OTA || sdkSpec.controlBuilder.controlType == ControlBuilder.REFRESH_SCREEN) {
                notifyOperate(0, ConvertUtils.bytes2HexString(result));
            } else {
                notifyOperate(0, ConvertUtils.bytes2HexString(EncryptUtils.DecryptSm4(result, sessionKey, encrypted)));
            }


            Thread.sleep(100);

            // After streaming, the lock is polled with command 0x00 0x4A 0x05 plus the trailing
            // bytes until it confirms, and a refusal ends the run with a failure.
            if(sdkSpec.controlBuilder.controlType == ControlBuilder.REFRESH_SCREEN ){

                // With 2000 tries and a 100 ms pause, polling can last over 200 seconds plus
                // transceive time.
                boolean isSend = transceiveWithRetry(nfcA,2000,new byte[]{(byte)0x00,(byte)0x4A,(byte)0x05,
                        (byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,
                        (byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,
                        (byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,
                        (byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,
                        (byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,
                        response[response.length - 4], response[response.length - 3], response[response.length - 2], response[response.length - 1]});

                if(!isSend){
                    notifyFailed(0, "");
                    return ;
                }

            }

            // Reached only when no exception occurred and, for REFRESH_SCREEN, the poll confirmed.
            handleResponse(result);

            // Runs only on the success path; the catch below does not call it.
            closeTags();

        } catch (Exception e) {
            e.printStackTrace();
            // A lost tag, or an IOException whose message contains "Transceive failed", reports an
            // empty message, while other exceptions, interrupts included, report the fixed text.
            if(e  instanceof TagLostException){
                notifyFailed(0, "");
            }else if( e instanceof IOException){
                if(e.getMessage() != null && e.getMessage().contains("Transceive failed")){
                    notifyFailed(0, "");
                }else{
                    notifyFailed(0, "发送指令失败");
                }
            }else{
                notifyFailed(0, "发送指令失败");
            }
        }

    }

    /**
     * Byte 5 of the reply is the status, and zero means success for every type; the streaming
     * types arrive already decrypted or raw, so they are not decrypted again.
     */
    private void handleResponse(byte[] result) {
        byte[] realResult = EncryptUtils.DecryptSm4(result, sessionKey, encrypted);
        if (sdkSpec.controlBuilder.controlType == ControlBuilder.OTA_DATA_COUNT || sdkSpec.controlBuilder.controlType == ControlBuilder.OTA_DATA_DATA || sdkSpec.controlBuilder.controlType == ControlBuilder.OTA || sdkSpec.controlBuilder.controlType == ControlBuilder.REFRESH_SCREEN) {
            realResult = result;
        }

        switch (sdkSpec.controlBuilder.controlType) {
            case ControlBuilder.SAVE_KEY:
                if (realResult[5] == 0) {
                    notifySuccess(null);
                } else {
                    notifyFailed(0, ConvertUtils.bytes2HexString(realResult));
                }
                break;

            case ControlBuilder.READ_VERSION:
                if (realResult[5] == 0) {

                    // Byte 4 counts the status byte plus payload, so 0x0F gives 14 payload bytes
                    // copied from index 6 to 19.
                    int length = realResult[4] - 1;

                    byte[] version = new byte[length];
                    System.arraycopy(realResult, 6, version, 0, version.length);

                    Log.e("version", ConvertUtils.bytes2HexString(version));

                    notifySuccess(EncodeUtils.fromHex(ConvertUtils.bytes2HexString(version)));
                } else {
                    notifyFailed(0, ConvertUtils.bytes2HexString(realResult));
                }
                break;


            case ControlBuilder.READ_LOCK_ID:
                if (realResult[5] == 0) {

                    int length = realResult[4] - 1;

                    byte[] lockId = new byte[length];
                    System.arraycopy(realResult, 6, lockId, 0, lockId.length);

                    // The lock ID comes from the final reply, while the version and status fields
                    // come from the opening reply, which needs at least 28 bytes.
                    response = EncryptUtils.DecryptSm4(response, sessionKey, encrypted);

                    byte[] version = new byte[14];

                    if (response != null) {

                        Log.e("info", ConvertUtils.bytes2HexString(response));
                        System.arraycopy(response, 6, version, 0, version.length);
                    }


                    Log.e("lockId", ConvertUtils.bytes2HexString(lockId));

                    Log.e("version bytes", "version bytes" + ConvertUtils.bytes2HexString(version));
                    Log.e("version", "version" + EncodeUtils.fromHex(ConvertUtils.bytes2HexString(version)));

                    String groupId = ConvertUtils.bytes2HexString(lockId);
                    String v = EncodeUtils.fromHex(ConvertUtils.bytes2HexString(version));
                    // Fields are joined with commas in a fixed order: group, version, multiUser,
                    // alarm, battery, autoLock and sn; byte 25 is skipped.
                    String multiUser = ConvertUtils.bytes2HexString(new byte[]{response[20]});

                    String alarmStatus = ConvertUtils.twoBytesToInteger(new byte[]{response[21], response[22]})+"";
                    String battery = ConvertUtils.twoBytesToInteger(new byte[]{response[23], response[24]})+"";

                    String autoLock = ConvertUtils.bytes2HexString(new byte[]{response[26]});
                    String sn = ConvertUtils.bytes2HexString(new byte[]{response[27]});

                    notifySuccess(groupId+","+v+","+multiUser+","+alarmStatus+","+battery+","+autoLock+","+sn);
                } else {
                    notifyFailed(0, ConvertUtils.bytes2HexString(realResult));
                }
                break;

            case ControlBuilder.READ_LOCK_CONFIG:

                if (realResult[5] == 0) {
                    // Bytes 6 to 8 are read unsigned, so 0xFF becomes 255 rather than -1.
                    int keepOpen = ByteUtil.unsignedByteToInt(realResult[6]);
                    int standbyPowerSaver = ByteUtil.unsignedByteToInt(realResult[7]);
                    int sleepMode = ByteUtil.unsignedByteToInt(realResult[8]);

                    LockParameter lockParameter = new LockParameter(keepOpen, standbyPowerSaver, sleepMode, 0);
                    notifySuccess(lockParameter);
                } else {
                    notifyFailed(0, ConvertUtils.bytes2HexString(realResult));
                }

                break;

            // These types only report the status byte, with no payload.
            case ControlBuilder.OPEN:
            case ControlBuilder.REFRESH_SCREEN:
            case ControlBuilder.SET_LOCK_ID:
            case ControlBuilder.SET_LOCK_CONFIG:
            case ControlBuilder.LOCK_WORK_MODE:
            case ControlBuilder.OTA:
            case ControlBuilder.CLOSE:
            case ControlBuilder.RESET:
                Log.e("", ConvertUtils.bytes2HexString(realResult));

                if (realResult[5] == 0) {
                    notifySuccess(null);
                } else {
                    notifyFailed(0, ConvertUtils.bytes2HexString(realResult));
                }
                break;

            default:
                // Any other type is treated as a status query, and byte 6 equal to 1 means open;
                // any other value means closed.
                if (realResult[5] == 0) {
                    if (realResult[6] == 1) {
                        notifySuccess(LockConstant.LOCK_STATUS_OPEN);
                    } else {
                        notifySuccess(LockConstant.LOCK_STATUS_CLOSE);
                    }
                } else {
                    notifyFailed(0, ConvertUtils.bytes2HexString(realResult));
                }
                break;
        }
    }


    /**
     * End is exclusive and must satisfy start <= end <= source.length, otherwise it throws.
     */
    public static byte[] copyRange(byte[] source, int start, int end) {
        int length = end - start;
        byte[] copy = new byte[length];
        for (int i = 0; i < length; i++) {
            copy[i] = source[start + i];
        }
        return copy;
    }

    /**
     * The command argument is stored in a field; runLockCommand builds its own opening command and
     * does not read it.
     */
    public void connectAndRun(byte command) {
        final boolean connected = connectNfcA();
        this.command = command;
        if (!connected) {
            notifyFailed(LockConstant.LOCK_CONNECT_FAILED, context.getString(R.string.lock_sdk_connect_failed));
            return;
        }
        // The 500 ms delay runs on the handler, but the NFC work runs on a fresh thread so the
        // blocking transceive calls stay off the handler's thread.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                new Thread(new Runnable() {
                    @Override
                    public void run() {

                        boolean auth = false;
                        try {
                            auth = authenticate(getNfcA());
                        } catch (Exception e) {
                            if (e instanceof TagLostException) {
                                notifyFailed(LockConstant.LOCK_TAG_LOST, context.getString(R.string.lock_sdk_connect_failed));
                            } else {
                                notifyFailed(LockConstant.LOCK_CONNECT_FAILED, context.getString(R.string.lock_sdk_connect_failed));
                            }
                            return;
                        }
                        if (!auth) {
                            notifyFailed(LockConstant.LOCK_AUTH_FAILED, context.getString(R.string.lock_sdk_auth_failed));
                            return;
                        }

                        int controlType = sdkSpec.controlBuilder.controlType;
                        // AUTHORIZATION ends after a successful handshake, with no command
                        // exchange.
                        if (controlType == ControlBuilder.AUTHORIZATION) {
                            notifySuccess(null);
                            return;
                        }

                        notifyOperate(LockConstant.LOCK_CONTROL_STEP_OPERRATION, "");

                        runLockCommand();
                    }
                }).start();
            }
        }, 500);
    }

    /**
     * authKey must be 20 hex characters (10 bytes), split after reversal into 6 and 4 bytes.
     * Returns true only when the tag replies with exactly the two bytes shown as AAAA.
     */
    public final boolean challengeAuth(NfcA nfcA, String authKey) throws IOException {
        // An empty frame is sent and the reply is reversed; at least four bytes are needed for the
        // copy below.
        byte[] tagUid = FMUtil.reverseByte(nfcA.transceive(new byte[]{}));
        Random random = new Random();
        byte[] rand = new byte[6];
        random.nextBytes(rand);
        // The first four of the six random bytes are replaced by the UID, so only the last two
        // stay random; the six bytes parse as a 48-bit value.
        System.arraycopy(tagUid, 0, rand, 0, 4);
        long initValue = Long.parseLong(FMUtil.byteToHex(rand), 16);

        byte[] keyBytes = FMUtil.hexToByte(authKey);
        keyBytes = FMUtil.reverseByte(keyBytes);
        byte[] keyLeft = FMUtil.subByteArray(keyBytes, 0, 6);
        byte[] keyRight = FMUtil.subByteArray(keyBytes, 6, 4);
        long[] key = new long[2];
        key[0] = Long.parseLong(FMUtil.byteToHex(keyLeft), 16);
        key[1] = Long.parseLong(FMUtil.byteToHex(keyRight), 16);
        // The cipher result is cut to 6 bytes and placed after a 0xB1 prefix, forming the 7-byte
        // auth command.
        long answer = PrintCipher.decrypt(initValue, key[0], key[1]);
        byte[] answerBytes = FMUtil.longToBytes(answer, false, 6);
        byte[] authCommand = new byte[7];
        System.arraycopy(answerBytes, 0, authCommand, 1, 6);
        authCommand[0] = (byte) 0xB1;
        byte[] result = nfcA.transceive(authCommand);
        String check = FMUtil.byteToHex(result);
        if ("AAAA".equals(check)) {
            return true;
        }
        return false;
    }


    /**
     * Exceptions from either exchange are caught and turned into false, so callers only see a
     * boolean.
     */
    public final boolean authenticate(NfcA nfcA) {
        try {
            boolean auth = challengeAuth(nfcA, "00000000000000000000");
            if (auth) {

                // The reply to this second empty frame is only compared and logged, so it does not
                // change the return value.
                String result = FMUtil.byteToHex(nfcA.transceive(new byte[]{}));
                if ("AAAA".equals(result)) {

                    Log.e("", "");

                }

            } else {
                Log.e("", "");
                return false;
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("", "");
            return false;
        }

    }

    /**
     * Each case builds a payload followed by the four trailing bytes; most cases pad the payload
     * with 23 zero bytes.
     */
    private byte[] buildPacket(byte[] calculateData) {
        switch (sdkSpec.controlBuilder.controlType) {
            case ControlBuilder.SET_NEW_KEY:
            case ControlBuilder.SAVE_KEY:
                // Resends the current session key (16 bytes) plus seven zeros, which is the same
                // size as the key-change packet in runLockCommand.
                return ConvertUtils.hexString2Bytes(ConvertUtils.bytes2HexString(header1150) + ConvertUtils.bytes2HexString(sessionKey) + ConvertUtils.bytes2HexString(new byte[7]) + ConvertUtils.bytes2HexString(calculateData));

            case ControlBuilder.READ_VERSION:
                return ConvertUtils.hexString2Bytes(ConvertUtils.bytes2HexString(header1180) + ConvertUtils.bytes2HexString(new byte[23]) + ConvertUtils.bytes2HexString(calculateData));

            case ControlBuilder.READ_LOCK_ID:
                return ConvertUtils.hexString2Bytes(ConvertUtils.bytes2HexString(header1190) + ConvertUtils.bytes2HexString(new byte[23]) + ConvertUtils.bytes2HexString(calculateData));
            case ControlBuilder.SET_LOCK_ID:
                // stringData must be even-length hex of at most 23 bytes; "A1B2C3" gives length
                // byte 0x03, three data bytes and 20 zeros.
                return ConvertUtils.hexString2Bytes(ConvertUtils.bytes2HexString(header1300) + ConvertUtils.bytes2HexString(new byte[]{(byte) (sdkSpec.controlBuilder.stringData.length() / 2)}) + sdkSpec.controlBuilder.stringData + ConvertUtils.bytes2HexString(new byte[23 - ConvertUtils.hexString2Bytes(sdkSpec.controlBuilder.stringData).length]) + ConvertUtils.bytes2HexString(calculateData));

            case ControlBuilder.REFRESH_SCREEN:
                // As with OTA, only zeros and the trailing bytes are sent here; the real data
                // follows in the streaming loop.
                return ConvertUtils.hexString2Bytes(ConvertUtils.bytes2HexString(new byte[]{}) + ConvertUtils.bytes2HexString(new byte[23]) + ConvertUtils.bytes2HexString(calculateData));
            case ControlBuilder.OTA:
                return ConvertUtils.hexString2Bytes(ConvertUtils.bytes2HexString(new byte[]{}) + ConvertUtils.bytes2HexString(new byte[23]) + ConvertUtils.bytes2HexString(calculateData));
            case ControlBuilder.SET_LOCK_INFO:
                return ConvertUtils.hexString2Bytes(ConvertUtils.bytes2HexString(header1520) + ConvertUtils.bytes2HexString(new byte[]{(byte) (sdkSpec.controlBuilder.stringData.length() / 2)}) + sdkSpec.controlBuilder.stringData + ConvertUtils.bytes2HexString(new byte[23 - ConvertUtils.hexString2Bytes(sdkSpec.controlBuilder.stringData).length]) + ConvertUtils.bytes2HexString(calculateData));
            case ControlBuilder.READ_LOCK_INFO:
                return ConvertUtils.hexString2Bytes(ConvertUtils.bytes2HexString(header1530) + ConvertUtils.bytes2HexString(new byte[23]) + ConvertUtils.bytes2HexString(calculateData));
        }

        // Types not listed, such as OPEN or CLOSE, get header1180 alone, without the trailing
        // bytes.
        return header1180;
    }

    /**
     * Returns true only for a reply with bytes 2 and 3 equal to 0x09 and 0x03 and byte 5 zero; a
     * confirming reply with nonzero status returns false immediately.
     */
    public final boolean transceiveWithRetry(NfcA nfca, int maxRetries, byte[] address) {
        int retryCount = 0;

        while (retryCount < maxRetries) {
            try {
                System.out.println("检查是否可以发送="+ConvertUtils.bytes2HexString(address));

                byte[] result = nfca.transceive(address);

                // A reply of four bytes or fewer is read as the lock not ready, and POWER_CHARGE
                // is reported before retrying.
                if(result.length>4){
                    // 成功获取到有效的返回结果
                    System.out.println("" + ConvertUtils.bytes2HexString(result));

                    if (result.length > 0 && result[2] == 0x09 && result[3] == 0x03) {
                        // 判断 result[5] 的值，并根据需要处理
                        return result[5] == 0x00;
                    }
                }else{
                    notifyOperate(ControlBuilder.POWER_CHARGE, "");
                }

                // 等待一段时间，避免频繁请求
                Thread.sleep(100);
                // Longer replies that lack the 0x09 0x03 marker also count as a retry.
                retryCount++;
            } catch (Exception e) {
                e.printStackTrace();
                // Any exception ends retrying at once, so the method returns false rather than
                // trying again.
                break;
            }
        }

        return false;
    }

}
