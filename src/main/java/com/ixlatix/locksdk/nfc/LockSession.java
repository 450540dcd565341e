/*
 * Runs one NFC command session against a lock over IsoDep. startCommand connects, then after a 500
 * ms delay runs execute on a worker thread. execute queries the card version, sends a fixed AppID
 * frame whose reply (kept in response) supplies a 4-byte serial, then sends the operation packet
 * that buildPacket assembles for the current control type. Key changes, OTA and screen refresh
 * each follow with extra frames, in which the lock names the next packet number it wants. Every
 * exchange in this class goes through sendCommand, which drops the first two reply bytes, so all
 * reply offsets are into that trimmed array. dispatchResult turns the last reply into
 * notifySuccess or notifyFailed, and pollReady waits for a ready reply after a refresh.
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
import com.ixlatix.locksdk.Utils.TimeUtils;
import com.ixlatix.locksdk.command.LockConstant;
import com.ixlatix.locksdk.command.LockParameter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LockSession extends NfcLockController {

    /**
     * Payload handed to the constructor; it is split into packets only for REFRESH_SCREEN, and it
     * is passed whole to OtaTransfer when the card reports OTA mode.
     */
    public byte[] data;
    /**
     * Static, so the last key set by any session is shared by all instances; execute always leaves
     * it at 16 bytes, because a 16-hex-char auth code is doubled before decoding.
     */
    public static byte[] authKey = new byte[]{};
    /**
     * Trimmed reply to the AppID frame. Its last 4 bytes are the serial echoed at the end of later
     * frames, and dispatchResult and the refresh path read fixed offsets from it again after the
     * exchange.
     */
    public byte[] response;
    /**
     * Flipped once after every successful transceive in sendCommand.
     */
    public boolean toggleFlag;
    /**
     * Command byte given to startCommand, forwarded to OtaTransfer.start when the card is in OTA
     * mode.
     */
    public byte command;
    public byte[]  defaultId = new byte[]{0x00,0x00,0x00,0x00};
    public byte[] pinCode = new byte[]{};
    /**
     * Prefix for the READ_LOCK_ID packet in buildPacket; it starts empty, so the packet is then
     * just padding plus serial.
     */
    public byte[] lockId = new byte[]{};
    public byte[] namePrefix = new byte[]{};
    /**
     * These public byte arrays are the per-type prefixes that buildPacket puts before the padding;
     * all start empty, so as initialised each packet's length comes only from the padding and the
     * 4-byte serial.
     */
    public byte[] keyBytes = new byte[]{};
    public byte[] pinBytes = new byte[]{};
    public byte[] defaultBytes = new byte[]{};
    public byte[] newAuthBytes = new byte[]{};
    public byte[] paramBytes = new byte[]{};
    public byte[] extraBytes = new byte[]{};
    public byte[] timeBytes = new byte[]{};
    /**
     * Screen-refresh packets, each 180 data bytes plus one checksum byte (181 bytes). The lock
     * asks for them by 1-based number, so packet n sits at index n - 1.
     */
    public List<byte[]> packets = new ArrayList<>();
    /**
     * Set from byte 5 of the version reply: 0x00 gives false, 0x01 gives true, and any other value
     * leaves the previous value.
     */
    public boolean aesEncrypted = false;
    /**
     * Becomes true only after every refresh packet has been sent; execute uses it to decide
     * whether a failed post-refresh poll is reported as a timeout.
     */
    public boolean refreshDone = false;

    public int retries = 0;


    /**
     * For REFRESH_SCREEN the data becomes 181-byte packets. With 400 bytes: packetCount = 400/180
     * = 2, plus 1 for the remainder = 3; bytes 0-179 and 180-359 each get a checksum appended, and
     * the last 40 bytes are padded below. With exactly 360 bytes there are 2 packets and no
     * padding step.
     */
    public LockSession(Context context, byte[] data) {
        super(context);
        this.data = data;
        // Split the data into 180-byte packets, each followed by a checksum byte
        if(sdkSpec.controlBuilder.controlType == ControlBuilder.REFRESH_SCREEN){
            packets.clear();
            int packetSize = 180;
            // Ceiling division: one extra packet when the length is not a multiple of 180.
            int packetCount = data.length / packetSize;
            if(data.length % packetSize != 0){
                packetCount += 1;
            }
            for(int i = 0; i < packetCount; i++){
                byte[] subArray;
                if(i == packetCount - 1){
                    // The last chunk runs to the end of data, so it may be shorter than 180 bytes.
                    subArray = subArray(data,i * packetSize,data.length);
                }else{
                    subArray = subArray(data,i * packetSize, (i + 1) * packetSize);
                }
                // Signed byte sum that wraps to 8 bits; for example 0x80 + 0x90 leaves 0x10.
                byte checksum = 0;
                for(byte item : subArray){
                    checksum += item;
                }

                // A short last chunk is stored without a checksum because its checksum must cover
                // the padding, which is added after the loop.
                if(i == packetCount - 1 && subArray.length < packetSize){
                    packets.add(subArray);
                }else{
                    // The hex round trip just concatenates the chunk and its checksum byte.
                    byte[] total = ConvertUtils.hexString2Bytes(ConvertUtils.bytes2HexString(subArray) + ConvertUtils.bytes2HexString(new byte[]{checksum}));
                    packets.add(total);
                }
            }
            // Pad the last packet with 0xff and append its checksum
            if(packets.get(packetCount - 1).length < packetSize){
                int lastPacketLength = packets.get(packetCount - 1).length;
                // With a 40-byte last chunk, gapLength is 140, so 140 bytes of 0xff bring it to
                // 180 before its checksum makes it 181.
                int gapLength = packetSize - lastPacketLength;
                String gapString = "";
                for(int i = 0; i < gapLength; i++){
                    gapString += "ff";
                }
                byte[] total = ConvertUtils.hexString2Bytes(ConvertUtils.bytes2HexString(packets.get(packetCount - 1)) + gapString);
                // This checksum covers the data and the 0xff padding together.
                byte checksum = 0;
                for(byte item : total){
                    checksum += item;
                }
                total = ConvertUtils.hexString2Bytes(ConvertUtils.bytes2HexString(total) + ConvertUtils.bytes2HexString(new byte[]{checksum}));
                packets.set(packetCount - 1,total);
            }
        }
    }

    /**
     * Performs the whole tag exchange on the calling thread and reports only through
     * notifyOperate, notifyFailed and notifySuccess. The local step holds the failure code for
     * whichever stage is running, so the catch blocks can report where the exchange stopped.
     */
    public void execute() {
        // The auth code must be 16 or 32 hex characters (8 or 16 bytes); anything else fails
        // before the tag is touched.
        if(sdkSpec.controlBuilder.authCode.length() != 16 && sdkSpec.controlBuilder.authCode.length() != 32){
            notifyFailed(LockConstant.LOCK_AUTH_FAILED,context.getString(R.string.lock_sdk_auth_failed));
            return;
        }

        // newAuthCode is optional, but when present it must pass the same 16-or-32 length rule.
        if(sdkSpec.controlBuilder.newAuthCode != null && (sdkSpec.controlBuilder.newAuthCode.length() != 16 && sdkSpec.controlBuilder.newAuthCode.length() != 32)){
            notifyFailed(LockConstant.LOCK_AUTH_FAILED,context.getString(R.string.lock_sdk_auth_failed));
            return;
        }

        // A 16-char code is repeated to 32 chars; for example "0123456789ABCDEF" becomes 32 hex
        // chars, that is 16 bytes.
        authKey = ConvertUtils.hexString2Bytes(sdkSpec.controlBuilder.authCode.length() == 16 ? sdkSpec.controlBuilder.authCode + sdkSpec.controlBuilder.authCode : sdkSpec.controlBuilder.authCode);
        // Error code reported when a step fails
        int step = LockConstant.FAILED_GET_TOKEN;
        IsoDep isoDep = getIsoDep();
        // Fixed 32-byte frame; its reply is kept in response and provides the serial and the
        // version and lock fields read later.
        byte[] AppID = new byte[]{0, 74, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        try {
            if (null == isoDep) {
                notifyFailed(LockConstant.LOCK_CONNECT_FAILED,context.getString(R.string.lock_sdk_connect_failed));
                return;
            } else {
                // Each transceive may take up to 3000 ms; only the post-refresh poll raises this,
                // to 20000 ms.
                isoDep.setTimeout(3000);
                Thread.sleep(100);
                // Fixed 32-byte version query sent before anything else.
                byte[] getCardVersion = new byte[]{0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                        0, 0, 0, 0, 0, 0, 0, 0, 0};
                FileUtils.writeLogToFile("",ConvertUtils.bytes2HexString(new byte[32]),context);
                // Indices into versionResult are into the reply after sendCommand removed its
                // first two bytes.
                byte[] versionResult = sendCommand(getCardVersion);
                FileUtils.writeLogToFile("",ConvertUtils.bytes2HexString(versionResult),context);
                Log.e("123",ConvertUtils.bytes2HexString(versionResult));
                Log.e("123",isoDep.isExtendedLengthApduSupported() + "");
                // When bytes 2 and 3 of the version reply are 0x26 and 0x52, the session hands the
                // raw data to OtaTransfer and returns without dispatchResult or closeTags.
                if(versionResult[2] == 0x26 && versionResult[3] == 0x52){
                    OtaTransfer otaTransfer = new OtaTransfer(context,data);
                    otaTransfer.start(command);
                    return;
                }
                if(versionResult[5] == 0x00){
                    aesEncrypted = false;
                }else if(versionResult[5]== 0x01){
                    aesEncrypted = true;
                }
                notifyOperate(0,"" + (aesEncrypted ? "" : "AES"));
                Log.e("encryptType",aesEncrypted ? "" : "AES");

                notifyOperate(-1,ConvertUtils.bytes2HexString(AppID));
                FileUtils.writeLogToFile("",ConvertUtils.bytes2HexString(AppID),context);
                response = sendCommand(AppID);
                Log.e("encryptType",aesEncrypted ? "" : "AES");
                FileUtils.writeLogToFile("",ConvertUtils.bytes2HexString(response),context);
                String resultDecrypt = ConvertUtils.bytes2HexString(response);
                Log.e("dev resultDecrypt",resultDecrypt);
                notifyOperate(0,ConvertUtils.bytes2HexString(response));
                // The last four bytes of the AppID reply are the serial. A reply shorter than four
                // bytes throws here and is reported through the outer catch with the current step.
                int lastIndex = response.length - 1;
                byte[] data = new byte[4];
                data[0] = response[lastIndex - 3];
                data[1] = response[lastIndex - 2];
                data[2] = response[lastIndex - 1];
                data[3] = response[lastIndex];
                // buildPacket appends these four serial bytes to the type-specific prefix and
                // padding.
                byte[] allData = buildPacket(data);
                long currentTime = TimeUtils.getCurTimeMills();
                long targetTime = TimeUtils.string2Milliseconds("");
                if(currentTime >= targetTime){
                    String command = ConvertUtils.bytes2HexString(lockId) + ConvertUtils.bytes2HexString(new byte[23]) + ConvertUtils.bytes2HexString(new byte[]{response[lastIndex - 3],response[lastIndex - 2], response[lastIndex - 1], response[lastIndex]});
                    byte[] sendBytes = ConvertUtils.hexString2Bytes(command);
                    byte[] result = sendCommand(sendBytes);
                    byte[] bytes = new byte[result[4] - 1];
                    System.arraycopy(result,6,bytes,0,bytes.length);
                }
                // The packet carries the auth code for these types, so it is not written to the log
                if(sdkSpec.controlBuilder.controlType != ControlBuilder.SET_NEW_KEY && sdkSpec.controlBuilder.controlType != ControlBuilder.SAVE_KEY){
                    FileUtils.writeLogToFile("",ConvertUtils.bytes2HexString(allData),context);
                }
                // Set before the operation packet is sent, so a failure from here on reports this
                // code until step changes again.
                step = LockConstant.FAILED_init_refresh_00;
                byte[] result = sendCommand(allData);
                FileUtils.writeLogToFile("",ConvertUtils.bytes2HexString(result),context);
                // Key types follow the operation packet with a second frame: the new auth code
                // (doubled if 16 chars), 7 zero bytes and the serial; a 32-char code gives 16 + 7
                // + 4 = 27 bytes.
                if(sdkSpec.controlBuilder.controlType == ControlBuilder.SAVE_KEY || sdkSpec.controlBuilder.controlType == ControlBuilder.SET_NEW_KEY){
                    String authCode = sdkSpec.controlBuilder.newAuthCode.length() == 16 ? sdkSpec.controlBuilder.newAuthCode + sdkSpec.controlBuilder.newAuthCode : sdkSpec.controlBuilder.newAuthCode;
                    String extraData = ConvertUtils.bytes2HexString(new byte[]{});
                    String gapData = ConvertUtils.bytes2HexString(new byte[7]);
                    String snBytes = ConvertUtils.bytes2HexString(new byte[]{response[lastIndex - 3],response[lastIndex - 2], response[lastIndex - 1], response[lastIndex]});
                    String command = extraData + authCode + gapData + snBytes;
                    byte[] sendBytes = ConvertUtils.hexString2Bytes(command);
                    notifyOperate(-1, ConvertUtils.bytes2HexString(sendBytes));
                    result = sendCommand(sendBytes);
                }
                // Restores the 3000 ms transceive timeout before the bulk transfers.
                isoDep.setTimeout(3000);
                // OTA flow: announce the packet count, then send whichever packet the lock asks
                // for in reply bytes 6-7, until it asks for a number above the count. The lock
                // drives the order, so a repeated number makes the same packet go out again.
                if(sdkSpec.controlBuilder.controlType == ControlBuilder.OTA_DATA_COUNT || sdkSpec.controlBuilder.controlType == ControlBuilder.OTA_DATA_DATA || sdkSpec.controlBuilder.controlType == ControlBuilder.OTA) {
                    Log.e("","");
                    String extraData = ConvertUtils.bytes2HexString(new byte[]{});
                    // The count is encoded as two bytes; with 21 zero bytes and the 4-byte serial
                    // the announce frame is 27 bytes.
                    String packetCount = ConvertUtils.bytes2HexString(ConvertUtils.integerTo2Bytes(sdkSpec.controlBuilder.otaDataCount));
                    String gapData = ConvertUtils.bytes2HexString(new byte[21]);
                    String snBytes = ConvertUtils.bytes2HexString(new byte[]{response[response.length - 4],response[response.length - 3], response[response.length - 2], response[response.length - 1]});
                    String command = extraData + packetCount + gapData + snBytes;
                    byte[] sendBytes = ConvertUtils.hexString2Bytes(command);
                    Log.e("-1", ConvertUtils.bytes2HexString(sendBytes));
                    notifyOperate(-1, ConvertUtils.bytes2HexString(sendBytes));
                    FileUtils.writeLogToFile("",ConvertUtils.bytes2HexString(sendBytes),context);

                    result = sendCommand(sendBytes);
                    FileUtils.writeLogToFile("",ConvertUtils.bytes2HexString(result),context);
                    String resultHex = ConvertUtils.bytes2HexString(result);
                    Log.e("dev resultDecrypt",resultHex);
                    // Bytes 6-7 of the trimmed reply carry the 1-based number of the next packet
                    // the lock wants.
                    int currentPackage = ConvertUtils.twoBytesToInteger(new byte[]{result[6],result[7]});
                    while(currentPackage <= sdkSpec.controlBuilder.otaDataCount){
                        Log.e("",ConvertUtils.bytes2HexString(sendBytes));
                        extraData = ConvertUtils.bytes2HexString(new byte[]{});
                        String currentPackageHexString = ConvertUtils.bytes2HexString(ConvertUtils.integerTo2Bytes(currentPackage));
                        // Lock numbers are 1-based, so packet n is otaData entry n - 1.
                        String dataBytes = ConvertUtils.bytes2HexString(sdkSpec.controlBuilder.otaData.get(currentPackage - 1));
                        // Each chunk is zero-padded to 200 bytes, giving a 2 + 200 + 2 = 204-byte
                        // frame.
                        String gapBytes = ConvertUtils.bytes2HexString(new byte[200 - sdkSpec.controlBuilder.otaData.get(currentPackage - 1).length]);
                        String endData = ConvertUtils.bytes2HexString(new byte[2]);
                        String commandTemp = extraData + currentPackageHexString + dataBytes + gapBytes + endData;
                        sendBytes = ConvertUtils.hexString2Bytes(commandTemp);

                        // Progress uses the next number: count 10 with packet 3 gives (3 + 1) / 10
                        // * 100 = 40.0. The final packet gives (count + 1) / count, which is
                        // capped at 100.
                        double notifyValue = (currentPackage + 1.0) / sdkSpec.controlBuilder.otaDataCount * 100;
                        if(notifyValue > 100){
                            notifyValue = 100;
                        }
                        notifyOperate(ControlBuilder.OTA_PROGRESS,notifyValue + "");
                        Log.e("otaData current",currentPackage + "");
                        FileUtils.writeLogToFile("",ConvertUtils.bytes2HexString(sendBytes),context);

                        result = sendCommand(sendBytes);
                        FileUtils.writeLogToFile("",ConvertUtils.bytes2HexString(result),context);
                        currentPackage = ConvertUtils.twoBytesToInteger(new byte[]{result[6],result[7]});
                        Log.e("otaData Result",ConvertUtils.bytes2HexString(result));

                    }

                    notifyOperate(0,"" + sdkSpec.controlBuilder.otaDataCount + "");
                }
                // Reset for each run, so only a refresh completed in this call counts as done.
                refreshDone = false;
                // Refresh flow: a 27-byte frame announces the packet count (for example 3 packets
                // as 0x0003), then packets are sent in the order the lock requests them.
                if(sdkSpec.controlBuilder.controlType == ControlBuilder.REFRESH_SCREEN){
                    byte[] packageCountBytes = ConvertUtils.integerTo2Bytes(packets.size());
                    String extraData = ConvertUtils.bytes2HexString(new byte[]{});
                    String packageCountData = ConvertUtils.bytes2HexString(new byte[]{packageCountBytes[0],packageCountBytes[1]});
                    String gapData = ConvertUtils.bytes2HexString(new byte[21]);
                    String snBytes = ConvertUtils.bytes2HexString(new byte[]{response[response.length - 4],response[response.length - 3], response[response.length - 2], response[response.length - 1]});
                    String command = extraData + packageCountData + gapData + snBytes;
                    byte[] sendBytes = ConvertUtils.hexString2Bytes(command);
                    Log.e("-1", ConvertUtils.bytes2HexString(sendBytes));
                    notifyOperate(-1, ConvertUtils.bytes2HexString(sendBytes));
                    FileUtils.writeLogToFile("",ConvertUtils.bytes2HexString(sendBytes),context);
                    step = LockConstant.FAILED_init_refresh_01;
                    result = sendCommand(sendBytes);
                    FileUtils.writeLogToFile("",ConvertUtils.bytes2HexString(result),context);
                    int currentPackage = ConvertUtils.twoBytesToInteger(new byte[]{result[6],result[7]});

                    Log.e("currentPackage",currentPackage + "");
                    // Each packet frame is its 2-byte number, the 181-byte packet and one zero
                    // byte, 184 bytes in total.
                    while(currentPackage <= packets.size()){
                        // The tag is checked before every packet so a lost connection fails with
                        // the current step and stops the loop.
                        if(!getIsoDep().isConnected()){
                            Log.e("connect status","disconnect");
                            notifyFailed(step,"");
                            return;
                        }
                        try {
                            extraData = ConvertUtils.bytes2HexString(new byte[]{});
                            String currentPackageHexString = ConvertUtils.bytes2HexString(ConvertUtils.integerTo2Bytes(currentPackage));
                            String dataBytes = ConvertUtils.bytes2HexString(packets.get(currentPackage - 1));
                            String endData = ConvertUtils.bytes2HexString(new byte[1]);
                            String commandTemp = extraData + currentPackageHexString + dataBytes + endData;
                            sendBytes = ConvertUtils.hexString2Bytes(commandTemp);
                            notifyOperate(-1,ConvertUtils.bytes2HexString(packets.get(currentPackage - 1)));
                            FileUtils.writeLogToFile("",ConvertUtils.bytes2HexString(sendBytes),context);

                            // From the first packet on, a failure is reported with this code.
                            step = LockConstant.FAILED_init_refresh_02;
                            result = sendCommand(sendBytes);
                            FileUtils.writeLogToFile("",ConvertUtils.bytes2HexString(result),context);
                            currentPackage = ConvertUtils.twoBytesToInteger(new byte[]{result[6], result[7]});
                            // Size 4 with the lock asking for packet 2 gives (2 + 1) / 4 * 100 =
                            // 75.0; asking for size + 1 gives over 100, so the value is capped.
                            double notifyValue = (currentPackage + 1.0) / packets.size() * 100;
                            if(notifyValue > 100){
                                notifyValue = 100;
                            }
                            notifyOperate(LockConstant.LOCK_CONTROL_DATA_PROGRESS,notifyValue + "");
                            Log.e("currentPackage",currentPackage + "");
                        }catch (Exception e){
                            e.printStackTrace();
                            if(e instanceof java.lang.IllegalStateException){
                                notifyFailed(LockConstant.REFRESH_SCREEN_CANCEL,"cancel refresh");
                                return;
                            }else if(e instanceof TagLostException){
                                notifyFailed(step,"");
                                return;
                            }else if(e instanceof IOException){
                                if(e.getMessage().contains("Transceive failed")){
                                    notifyFailed(step,"");
                                }
                                return;
                            }else{
                                notifyFailed(step,"\u53d1\u9001\u6307\u4ee4\u5931\u8d25");
                                return;
                            }
                        }

                    }
                    // After the last packet, the lock version is read as text from AppID reply
                    // bytes 6-19. The digits after the last '-' decide whether one extra closing
                    // packet is sent.
                    byte[] info = response;
                    byte[] versionByte = new byte[14];
                    if(info != null){
                        System.arraycopy(info, 6, versionByte, 0, versionByte.length);
                        try {
                            String hexStr = EncodeUtils.fromHex(ConvertUtils.bytes2HexString(versionByte)).replaceAll("", "").replaceAll(" ","");
                            String[] splitStr = hexStr.split("-");
                            String endStr = splitStr[splitStr.length - 1];
                            // Fall back to a 12-byte version string when the 14-byte one does not end in a number
                            if (!isNumeric(endStr)) {
                                versionByte = new byte[12];
                                System.arraycopy(info, 6, versionByte, 0, versionByte.length);
                                hexStr = EncodeUtils.fromHex(ConvertUtils.bytes2HexString(versionByte)).replaceAll("", "").replaceAll(" ","");
                                splitStr = hexStr.split("-");
                                endStr = splitStr[splitStr.length - 1];
                            }
                            // A text that still does not end in digits makes parseInt throw; the
                            // catch below only logs it, and the refresh is still marked done.
                            int version = Integer.parseInt(endStr);
                            Log.e("versionNum",version + "");
                            // Above 500 (for example a text ending "-501"), the lock gets one more
                            // packet numbered size + 1 with 180 zero bytes and a 2-byte zero end,
                            // again a 184-byte frame.
                            if(version > 500){
                                extraData = ConvertUtils.bytes2HexString(new byte[]{});
                                String currentPackageHexString = ConvertUtils.bytes2HexString(ConvertUtils.integerTo2Bytes(packets.size() + 1));
                                String dataBytes = ConvertUtils.bytes2HexString(new byte[180]);
                                String endData = ConvertUtils.bytes2HexString(new byte[2]);
                                String commandTemp = extraData + currentPackageHexString + dataBytes + endData;
                                sendBytes = ConvertUtils.hexString2Bytes(commandTemp);
                                result = sendCommand(sendBytes);
                            }

                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                    notifyOperate(0,packets.size() + "");
                    // Set only here, after every packet and the optional closing packet have been
                    // sent.
                    refreshDone = true;
                }
                if(sdkSpec.controlBuilder.controlType == ControlBuilder.OTA_DATA_COUNT || sdkSpec.controlBuilder.controlType == ControlBuilder.OTA_DATA_DATA || sdkSpec.controlBuilder.controlType == ControlBuilder.OTA || sdkSpec.controlBuilder.controlType == ControlBuilder.REFRESH_SCREEN) {
                    notifyOperate(0, ConvertUtils.bytes2HexString(result));
                }else{
                    notifyOperate(0, ConvertUtils.bytes2HexString(result));
                }
                // Short pause before the post-refresh poll or the final dispatch.
                Thread.sleep(100);
                if(sdkSpec.controlBuilder.controlType == ControlBuilder.REFRESH_SCREEN){
                    // After a refresh the 20000 ms timeout lets the lock finish before it answers.
                    // The poll runs for up to 2000 ms, and a timeout is reported only when
                    // refreshDone is false; dispatchResult runs whatever the poll returns.
                    step = LockConstant.FAILED_TIME_OUT;
                    isoDep.setTimeout(20000);
                    if(!pollReady(isoDep,2000,new byte[]{})){
                        if(sdkSpec.controlBuilder.controlType != ControlBuilder.REFRESH_SCREEN || !refreshDone){
                            notifyFailed(LockConstant.FAILED_TIME_OUT,"");
                        }
                    }
                }
                // result is the last reply received: the operation reply, the key frame reply, or
                // the last OTA or refresh reply.
                dispatchResult(result);
                // Reached only on the normal path; early returns and exceptions skip closeTags.
                closeTags();
            }

        } catch (Exception e) {
            // Failures outside the refresh packet loop map the same way, with SecurityException
            // also reporting the step. An IOException whose message lacks "Transceive failed" is
            // not reported at all.
            if(e instanceof TagLostException){
                notifyFailed(step,"");
            }else if(e instanceof SecurityException){
                notifyFailed(step,"");
            }else if(e instanceof IOException){
                if(e.getMessage().contains("Transceive failed")){
                    notifyFailed(step,"");
                }
            }else{
                notifyFailed(step,"\u53d1\u9001\u6307\u4ee4\u5931\u8d25");
            }
        }
    }

    /**
     * Sends the bytes as one transceive, since the prefix commandBytes is empty. An IOException is
     * rethrown wrapped in RuntimeException, so callers never receive a checked exception from
     * here.
     */
    public byte[] sendCommand(byte[] commandParams) {
        IsoDep isoDep = getIsoDep();
        byte[] commandBytes = {};
        byte[] resultBytes = {};
        try {
            byte[] fullCommand = ConvertUtils.hexString2Bytes(ConvertUtils.bytes2HexString(commandBytes) + ConvertUtils.bytes2HexString(commandParams));
            resultBytes = isoDep.transceive(fullCommand);
            Log.w("sendCmdCustom result", ConvertUtils.bytes2HexString(resultBytes));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        toggleFlag = !toggleFlag;

        // Drop the two leading status bytes
        resultBytes = Arrays.copyOfRange(resultBytes, 2, resultBytes.length);
        return resultBytes;
    }

    /**
     * Copies source[startIndex, endIndex); for example (data, 180, 360) yields 180 bytes. endIndex
     * below startIndex gives a negative size and throws.
     */
    public static byte[] subArray(byte[] source, int startIndex,int endIndex){
        byte[] resultBytes = new byte[endIndex - startIndex];
        for(int i = 0, j = startIndex; i < resultBytes.length; i++,j++){
            resultBytes[i] = source[j];
        }
        return resultBytes;
    }

    /**
     * Byte 5 of the trimmed reply is tested as the status: 0 means success. Most types then report
     * only success, while the read types decode payload bytes that start at offset 6.
     */
    private void dispatchResult(byte[] result) {
        switch (sdkSpec.controlBuilder.controlType) {

            case ControlBuilder.OPEN:
            case ControlBuilder.CLOSE:
            case ControlBuilder.RESET:
            case ControlBuilder.REFRESH_SCREEN:
            case ControlBuilder.SET_LOCK_ID:
            case ControlBuilder.SET_LOCK_CONFIG:
            case ControlBuilder.LOCK_WORK_MODE:
            case ControlBuilder.OTA:
                Log.e("",ConvertUtils.bytes2HexString(result));
                if (result[5] == 0) {
                    notifySuccess(null);
                } else {
                    notifyFailed(0,ConvertUtils.bytes2HexString(result));
                }
                break;
            case ControlBuilder.SAVE_KEY:
                if (result[5] == 0) {
                    notifySuccess(null);
                } else {
                    notifyFailed(0,ConvertUtils.bytes2HexString(result));
                }
                break;
            case ControlBuilder.READ_LOCK_CONFIG:
                if (result[5] == 0) {
                    // Bytes 6, 7 and 8 are read unsigned (0-255) and passed as state, battery and
                    // warningBattery, with 0 as the last LockParameter argument.
                    int state = ByteUtil.unsignedByteToInt(result[6]);
                    int battery =  ByteUtil.unsignedByteToInt(result[7]);
                    int warningBattery =  ByteUtil.unsignedByteToInt(result[8]);
                    LockParameter lockData = new LockParameter(state,battery,warningBattery, 0);
                    notifySuccess(lockData);
                } else {
                    notifyFailed(0,ConvertUtils.bytes2HexString(result));
                }
                break;
            case ControlBuilder.READ_VERSION:
                if (result[5] == 0) {
                    // Byte 4 counts the status byte as well, so the payload is result[4] - 1 bytes
                    // from offset 6; result[4] = 5 copies bytes 6-9.
                    int len = result[4] - 1;
                    byte[] res = new byte[len];
                    System.arraycopy(result,6,res,0,len);
                    Log.e("version",ConvertUtils.bytes2HexString(res));
                    notifySuccess(EncodeUtils.fromHex(ConvertUtils.bytes2HexString(res)));
                } else {
                    notifyFailed(0,ConvertUtils.bytes2HexString(result));
                }
                break;
            case ControlBuilder.READ_LOCK_ID:
                if (result[5] == 0) {
                    int len = result[4] - 1;
                    byte[] res = new byte[len];
                    System.arraycopy(result,6,res,0,len);
                    // Apart from the lock id, these fields come from the AppID reply kept in
                    // response, not from result.
                    byte[] info = response;
                    byte[] versionBytes = new byte[14];
                    if(info != null){
                        Log.e("info",ConvertUtils.bytes2HexString(info));
                        System.arraycopy(response, 6, versionBytes, 0, 14);
                    }
                    Log.e("lockId",ConvertUtils.bytes2HexString(res));
                    Log.e("version bytes","version bytes" + ConvertUtils.bytes2HexString(versionBytes));
                    Log.e("version","version" + EncodeUtils.fromHex(ConvertUtils.bytes2HexString(versionBytes)));
                    // Joined with commas in this order: lock id hex, version text from bytes 6-19,
                    // byte 20, bytes 21-22 and 23-24 as two-byte integers, bytes 26 and 27, byte
                    // 25 through byteToHighLow, and byte 28.
                    String returnStr = ConvertUtils.bytes2HexString(res) + "," + EncodeUtils.fromHex(ConvertUtils.bytes2HexString(versionBytes)) +
                            "," + ConvertUtils.bytes2HexString(new byte[]{response[20]}) +
                            "," + ConvertUtils.twoBytesToInteger(new byte[]{response[21],response[22]}) +
                            "," + ConvertUtils.twoBytesToInteger(new byte[]{response[23],response[24]}) +
                            "," + ConvertUtils.bytes2HexString(new byte[]{response[26]}) +
                            "," + ConvertUtils.bytes2HexString(new byte[]{response[27]}) +
                            "," + ConvertUtils.byteToHighLow(response[25]).replaceAll("", "").replaceAll(" ","") +
                            "," + ConvertUtils.bytes2HexString(new byte[]{response[28]});
                    // Byte 29 is appended only when the AppID reply is at least 30 bytes long.
                    if(response.length >= 30){
                        returnStr = returnStr + "," + ConvertUtils.bytes2HexString(new byte[]{response[29]});
                    }

                    notifySuccess(returnStr);
                } else {
                    notifyFailed(0,ConvertUtils.bytes2HexString(result));
                }
                break;
            default:
                // For other types, byte 6 equal to 0x01 reports LOCK_STATUS_OPEN and any other
                // value reports LOCK_STATUS_CLOSE.
                if (result[5] == 0) {
                    if(result[6] == 0x01){
                        notifySuccess(LockConstant.LOCK_STATUS_OPEN);
                    }else{
                        notifySuccess(LockConstant.LOCK_STATUS_CLOSE);
                    }
                } else {
                    notifyFailed(0,ConvertUtils.bytes2HexString(result));
                }
                break;
        }

    }

    /**
     * Connects first and fails at once if that fails. Otherwise, after 500 ms on the handler, it
     * starts a new thread, so execute's blocking transceives and sleeps stay off the handler's
     * thread.
     */
    public void startCommand(byte command) {
        boolean connected = connectIsoDep();
        // Stored before execute runs because the OTA hand-off passes it on to OtaTransfer.
        this.command = command;
        if (connected) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            notifyOperate(LockConstant.LOCK_CONTROL_STEP_OPERRATION,"");
                            execute();
                        }
                    }).start();

                }
            }, 500);

        } else {
            notifyFailed(LockConstant.LOCK_CONNECT_FAILED,context.getString(R.string.lock_sdk_connect_failed));
        }
    }

    /**
     * Returns false at the first character that Character.isDigit rejects; used to check the text
     * after the last '-' of the version.
     */
    public boolean isNumeric(String str){
        for (char c : str.toCharArray()){
            if (!Character.isDigit(c)) return false;
        }
        return true;
    }

    /**
     * Builds the operation packet: a type prefix, zero padding and the 4-byte serial. With empty
     * prefixes most types give 23 + 4 = 27 bytes, REFRESH_SCREEN 22 + 4 = 26, and key types the
     * 16-byte authKey plus 7 zeros plus serial, also 27. Unlisted types return defaultBytes with
     * no serial.
     */
    private byte[] buildPacket(byte[] data) {
        byte[] all = new byte[]{};
        switch (sdkSpec.controlBuilder.controlType) {
            case ControlBuilder.SET_NEW_KEY:
            case ControlBuilder.SAVE_KEY:
                all = ConvertUtils.hexString2Bytes(ConvertUtils.bytes2HexString(newAuthBytes) + ConvertUtils.bytes2HexString(authKey) +
                        ConvertUtils.bytes2HexString(new byte[7]) + ConvertUtils.bytes2HexString(data));
                break;
            case ControlBuilder.READ_VERSION:
                all = ConvertUtils.hexString2Bytes(ConvertUtils.bytes2HexString(defaultBytes) + ConvertUtils.bytes2HexString(new byte[23]) + ConvertUtils.bytes2HexString(data));
                break;
            case ControlBuilder.READ_LOCK_ID:
                all = ConvertUtils.hexString2Bytes(ConvertUtils.bytes2HexString(lockId) + ConvertUtils.bytes2HexString(new byte[23]) + ConvertUtils.bytes2HexString(data));
                break;
            case ControlBuilder.REFRESH_SCREEN:
                all = ConvertUtils.hexString2Bytes(ConvertUtils.bytes2HexString(new byte[]{}) + ConvertUtils.bytes2HexString(new byte[22]) + ConvertUtils.bytes2HexString(data));
                break;
            case ControlBuilder.SET_LOCK_ID:
                // Prefix, a length byte of hex chars / 2, the data itself, then zeros up to 23
                // bytes. Data "A1B2C3" gives 0x03, three data bytes and 20 zeros, so 24 bytes
                // before the serial.
                all = ConvertUtils.hexString2Bytes(ConvertUtils.bytes2HexString(namePrefix) + ConvertUtils.bytes2HexString(new byte[]{(byte) (sdkSpec
                        .controlBuilder.stringData.length() / 2)}) + sdkSpec.controlBuilder.stringData +
                        ConvertUtils.bytes2HexString(new byte[23 - ConvertUtils.hexString2Bytes(sdkSpec.controlBuilder.stringData).length]) +
                        ConvertUtils.bytes2HexString(data));
                break;
            case ControlBuilder.OTA:
                all = ConvertUtils.hexString2Bytes(ConvertUtils.bytes2HexString(new byte[]{}) + ConvertUtils.bytes2HexString(new byte[23]) + ConvertUtils.bytes2HexString(data));
                break;
            case ControlBuilder.SET_LOCK_INFO:
                all = ConvertUtils.hexString2Bytes(ConvertUtils.bytes2HexString(pinBytes) + ConvertUtils.bytes2HexString(new byte[]{(byte) (sdkSpec
                        .controlBuilder.stringData.length() / 2)}) + sdkSpec.controlBuilder.stringData +
                        ConvertUtils.bytes2HexString(new byte[23 - ConvertUtils.hexString2Bytes(sdkSpec.controlBuilder.stringData).length]) +
                        ConvertUtils.bytes2HexString(data));
                break;
            case ControlBuilder.READ_LOCK_INFO:
                all = ConvertUtils.hexString2Bytes(ConvertUtils.bytes2HexString(keyBytes) + ConvertUtils.bytes2HexString(new byte[23]) + ConvertUtils.bytes2HexString(data));
                break;
            case ControlBuilder.READ_SLEEP_TIME:
                all = ConvertUtils.hexString2Bytes(ConvertUtils.bytes2HexString(extraBytes) + ConvertUtils.bytes2HexString(new byte[23]) + ConvertUtils.bytes2HexString(data));
                break;
            case ControlBuilder.WRITE_SLEEP_TIME:
                // The value 120 is sent as two bytes, followed by 21 zeros and the serial.
                all = ConvertUtils.hexString2Bytes(ConvertUtils.bytes2HexString(timeBytes) + ConvertUtils.bytes2HexString(ConvertUtils.integerTo2Bytes(120)) + ConvertUtils.bytes2HexString(new byte[21]) + ConvertUtils.bytes2HexString(data));
                break;
            default:
                all = defaultBytes;
                break;
        }
        return all;
    }


    /**
     * Sends preCommand every 150 ms until ready or until attempts * 150 reaches the limit; with
     * 2000 ms that is at most 14 attempts (13 * 150 = 1950 < 2000). Any exception, including the
     * RuntimeException from sendCommand, ends the loop and returns the current ready value.
     */
    public final boolean pollReady(IsoDep nfc, int milliseconds, byte[] preCommand) {
        boolean ready = false;
        int attempts = 0;
        int ATTEMPT_DELAY_MS = 150;
        while (!ready && attempts * ATTEMPT_DELAY_MS < milliseconds) {
            try {
                System.out.println("检查是否可以发送=" + ConvertUtils.bytes2HexString(preCommand));
                FileUtils.writeLogToFile("",ConvertUtils.bytes2HexString(preCommand),context);
                byte[] response = sendCommand(preCommand);

                FileUtils.writeLogToFile("",ConvertUtils.bytes2HexString(response),context);
                // A reply of four bytes or fewer is reported as POWER_CHARGE and the loop tries
                // again.
                if (response.length > 4) {
                    System.out.println("" + ConvertUtils.bytes2HexString(response));

                    // A reply with bytes 2 and 3 equal to 9 and 3 ends polling; it counts as ready
                    // only if byte 5 is 0.
                    if (response.length > 0 && response[2] == 9 && response[3] == 3) {
                        if (response[5] == 0x00) {
                            ready = true;
                        }
                        break;
                    }
                } else {
                    notifyOperate(ControlBuilder.POWER_CHARGE,"");
                }
                attempts += 1;
                if (!ready) {
                    Thread.sleep(ATTEMPT_DELAY_MS);
                }
            } catch (Exception e) {
                e.printStackTrace();
                FileUtils.writeLogToFile("",e.getMessage(),context);
                break;
            }
        }

        return ready;
    }
}
