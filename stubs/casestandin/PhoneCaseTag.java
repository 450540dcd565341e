package casestandin;

import android.content.Intent;
import android.nfc.INfcTag;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.TransceiveResult;
import android.nfc.tech.TagTechnology;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;

import com.ixlatix.locksdk.Utils.EncryptUtils;
import com.ixlatix.locksdk.Utils.FMUtil;
import com.ixlatix.locksdk.Utils.PrintCipher;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

/**
 * Stand-in for the phone case's NFC tag (a device, not rebuilt here). It is the tag's service
 * behind a real android.nfc.Tag, so the SDK reaches it through the real NfcA class (an IsoDep
 * read goes through the same service). It answers the frames the SDK sends, keyed on what the
 * frames show (lengths, package numbers, checksums, the session token) where their prefixes are
 * hidden, and does a case's work: it checks the 0xB1 answer against the all-zero key, decrypts
 * commands with its auth code, takes a picture or firmware in numbered packages, asks again for
 * a package whose checksum is wrong and keeps what it received. While no transfer is under way
 * it carries out a command that it can't place and answers "done".
 */
public class PhoneCaseTag implements INfcTag {
    private static final byte[] STATUS_WORD = {(byte) 0x90, 0x00};
    private static final byte[] AA_AA = {(byte) 0xAA, (byte) 0xAA};

    private final boolean isoDep;
    private final int packageSize;
    private final byte[] key;
    private final byte[] id = {0x04, 0x11, 0x22, 0x33, 0x44, 0x55, 0x66};
    private final Tag tag;
    private String version = "SN62-HW01-0601";
    private boolean sm4 = false;
    private boolean waveformProtocol = false;

    private boolean authenticated = false;
    private boolean cleared = false;
    private boolean failed = false;
    private byte[] token;
    private int packageCount = 0;
    private int next = 1;
    private boolean firmware = false;
    private final TreeMap<Integer, byte[]> received = new TreeMap<>();
    private final Map<Integer, Integer> arrivals = new HashMap<>();
    private int corruptPackage = -1;
    private int loseAtPackage = -1;

    /**
     * An IsoDep case (LockSession), or an NfcA case taking pictures in packages of packageSize
     * bytes (180, or 200 for the 200x300 screen), with the given 16- or 32-digit auth code.
     */
    public PhoneCaseTag(boolean isoDep, int packageSize, String authCode) {
        this.isoDep = isoDep;
        this.packageSize = packageSize;
        this.key = FMUtil.hexToByte(authCode.length() == 16 ? authCode + authCode : authCode);
        Bundle nfcA = new Bundle();
        nfcA.putShort("sak", (short) 0x20);
        nfcA.putByteArray("atqa", new byte[]{0x44, 0x00});
        int[] techs = isoDep ? new int[]{TagTechnology.NFC_A, TagTechnology.ISO_DEP} : new int[]{TagTechnology.NFC_A};
        Bundle[] extras = isoDep ? new Bundle[]{nfcA, new Bundle()} : new Bundle[]{nfcA};
        tag = new Tag(id, techs, extras, 1, 1L, this);
        // connect() on a tag technology is answered by the host here, so the technology the SDK
        // talks through is marked connected up front.
        tag.setConnectedTechnology(isoDep ? TagTechnology.ISO_DEP : TagTechnology.NFC_A);
    }

    public Tag getTag() {
        return tag;
    }

    /**
     * The intent an NFC discovery delivers: ACTION_TAG_DISCOVERED with the tag in EXTRA_TAG.
     */
    public Intent intent() {
        return new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag);
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setSm4(boolean sm4) {
        this.sm4 = sm4;
    }

    /**
     * A case whose version answer carries 26 52, which sends the SDK down its waveform path.
     */
    public void setWaveformProtocol(boolean waveformProtocol) {
        this.waveformProtocol = waveformProtocol;
    }

    /**
     * Package number n is damaged in transit the first time it arrives.
     */
    public void corruptPackage(int n) {
        corruptPackage = n;
    }

    /**
     * The case is taken away when package number n arrives.
     */
    public void loseAtPackage(int n) {
        loseAtPackage = n;
    }

    public int timesReceived(int n) {
        return arrivals.getOrDefault(n, 0);
    }

    /**
     * The picture or firmware bytes received in order, checksums and the last package's padding
     * taken off; empty until every package has arrived.
     */
    public byte[] received() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (packageCount == 0 || received.size() < packageCount) {
            return out.toByteArray();
        }
        for (byte[] part : received.values()) {
            out.write(part, 0, part.length);
        }
        byte[] all = out.toByteArray();
        int end = all.length;
        int lastStart = all.length - received.lastEntry().getValue().length;
        byte pad = firmware ? 0x00 : (byte) 0xFF;
        while (end > lastStart && all[end - 1] == pad) {
            end--;
        }
        return Arrays.copyOf(all, end);
    }

    private boolean complete() {
        return packageCount > 0 && next > packageCount;
    }

    private byte[] handle(byte[] frame) throws LostException {
        if (frame.length == 0) {
            return emptyFrame();
        }
        if (!isoDep && frame.length == 7 && frame[0] == (byte) 0xB1) {
            return checkAuth(frame);
        }
        if (frame.length == 32 && frame[0] == 0 && frame[1] == 0x4A && frame[2] == 0x05) {
            return readyStatus();
        }
        if (frame.length == 32 && isZero(frame, 0, 32)) {
            return config();
        }
        if (frame.length == 32 && frame[4] == 1 && isZero(frame, 0, 4) && isZero(frame, 5, 32)) {
            // Version check: 26 52 at [2..3] marks the waveform protocol.
            return waveformProtocol ? new byte[]{0, 0, 0x26, 0x52, 1, 0} : config();
        }
        if (frame.length == 2 + packageSize + 2 || frame.length == 2 + 200 + 2) {
            return dataPackage(frame);
        }
        if (!isoDep && frame.length % 16 == 0) {
            return encrypted(frame);
        }
        return command(frame);
    }

    private byte[] emptyFrame() {
        if (isoDep) {
            return packageCount == 0 ? done() : readyStatus();
        }
        if (!authenticated) {
            return id;
        }
        if (!cleared) {
            cleared = true;
            return AA_AA;
        }
        if (token == null) {
            return config();
        }
        return packageCount == 0 ? EncryptUtils.EncryptSm4(done(), key, sm4) : readyStatus();
    }

    private byte[] config() {
        return new byte[]{0, 0, 0, 0, 1, (byte) (sm4 ? 1 : 0)};
    }

    private byte[] readyStatus() {
        return new byte[]{0, 0, 0x09, 0x03, 1, (byte) (complete() && !failed ? 0 : 1)};
    }

    private static byte[] failure() {
        return new byte[]{0, 0, 0, 0, 1, 1};
    }

    /**
     * A command carried out. A frame the case can't place is taken as one of the SDK's commands
     * whose prefix is hidden, so it is answered with this while no transfer is under way.
     */
    private static byte[] done() {
        return new byte[]{0, 0, 0, 0, 1, 0};
    }

    /**
     * The SDK answers the challenge id + random with PrintCipher.decrypt under the all-zero key;
     * encrypt undoes it, and the first four bytes must be the id's last four, reversed.
     */
    private byte[] checkAuth(byte[] frame) {
        long answer = Long.parseLong(FMUtil.byteToHex(FMUtil.subByteArray(frame, 1, 6)), 16);
        byte[] challenge = FMUtil.longToBytes(PrintCipher.encrypt(answer, 0, 0), false, 6);
        byte[] expected = FMUtil.subByteArray(FMUtil.reverseByte(id), 0, 4);
        authenticated = Arrays.equals(FMUtil.subByteArray(challenge, 0, 4), expected);
        return authenticated ? AA_AA : new byte[]{0x55, 0x55};
    }

    private byte[] encrypted(byte[] frame) {
        if (failed || (!authenticated)) {
            return failure();
        }
        byte[] plain = EncryptUtils.DecryptSm4(frame, key, sm4);
        if (token == null) {
            if (!(plain[0] == 0 && plain[1] == 0x4A && plain[2] == 0x01 && isZero(plain, 3, plain.length))) {
                // Undecryptable under this case's auth code.
                failed = true;
                return failure();
            }
            return sessionReply(true);
        }
        int length = framedLength(plain);
        if (length < 0 && packageCount > 0) {
            failed = true;
            return failure();
        }
        return EncryptUtils.EncryptSm4(command(length < 0 ? plain : Arrays.copyOf(plain, length)), key, sm4);
    }

    private byte[] command(byte[] frame) {
        if (frame.length == 32 && frame[1] == 0x4A && frame[2] == 0x01) {
            return sessionReply(false);
        }
        if (framedLength(frame) == 27 && (frame[0] != 0 || frame[1] != 0)) {
            packageCount = ((frame[0] & 0xFF) << 8) | (frame[1] & 0xFF);
            next = 1;
            received.clear();
            return packageReply();
        }
        if (framedLength(frame) > 0) {
            byte[] text = version.getBytes(StandardCharsets.UTF_8);
            byte[] reply = new byte[6 + text.length];
            reply[4] = (byte) (text.length + 1);
            System.arraycopy(text, 0, reply, 6, text.length);
            return reply;
        }
        return packageCount == 0 ? done() : failure();
    }

    /**
     * 32 bytes: a header, the version text at 6..19, and a fresh 4-byte token at the end that
     * the SDK echoes in its next commands. On NfcA the reply goes out encrypted and the token is
     * the last four bytes as sent.
     */
    private byte[] sessionReply(boolean encrypt) {
        byte[] reply = new byte[32];
        reply[1] = 0x4A;
        reply[2] = 0x01;
        reply[4] = 0x1B;
        byte[] text = version.getBytes(StandardCharsets.UTF_8);
        System.arraycopy(text, 0, reply, 6, Math.min(14, text.length));
        byte[] random = new byte[4];
        new Random().nextBytes(random);
        System.arraycopy(random, 0, reply, 28, 4);
        if (encrypt) {
            reply = EncryptUtils.EncryptSm4(reply, key, sm4);
        }
        token = Arrays.copyOfRange(reply, reply.length - 4, reply.length);
        return reply;
    }

    /**
     * The length of a command ending in the session token (26 or 27 bytes, zero padding after
     * it allowed), or -1.
     */
    private int framedLength(byte[] plain) {
        if (token == null) {
            return -1;
        }
        for (int length = 27; length >= 26; length--) {
            if (plain.length >= length && Arrays.equals(Arrays.copyOfRange(plain, length - 4, length), token) && isZero(plain, length, plain.length)) {
                return length;
            }
        }
        return -1;
    }

    private byte[] dataPackage(byte[] frame) throws LostException {
        int number = number(frame);
        if (number == loseAtPackage) {
            throw new LostException();
        }
        arrivals.put(number, timesReceived(number) + 1);
        if (packageCount == 0 || number > packageCount) {
            // The trailing package some versions send after the last one.
            return packageReply();
        }
        // Only a 200-byte picture package has the firmware part's length; its checksum tells them apart.
        boolean picture = frame.length == 2 + packageSize + 2 && (packageSize != 200 || checksumOk(frame));
        byte[] data = Arrays.copyOfRange(frame, 2, 2 + (picture ? packageSize : 200));
        if (number == corruptPackage) {
            corruptPackage = -1;
            data[0] ^= 0x5A;
        }
        if (picture && (byte) sum(data) != frame[2 + packageSize]) {
            // Damaged: ask for this package again.
            next = number;
            return packageReply();
        }
        firmware = !picture;
        received.put(number, data);
        next = number + 1;
        return packageReply();
    }

    private boolean checksumOk(byte[] frame) {
        return (byte) sum(Arrays.copyOfRange(frame, 2, 2 + packageSize)) == frame[2 + packageSize]
                || number(frame) == corruptPackage;
    }

    private static int number(byte[] frame) {
        return ((frame[0] & 0xFF) << 8) | (frame[1] & 0xFF);
    }

    private byte[] packageReply() {
        return new byte[]{0, 0, 0, 0, 3, 0, (byte) (next >> 8), (byte) next};
    }

    private static int sum(byte[] data) {
        int sum = 0;
        for (byte b : data) {
            sum += b;
        }
        return sum;
    }

    private static boolean isZero(byte[] data, int from, int to) {
        for (int i = from; i < to; i++) {
            if (data[i] != 0) {
                return false;
            }
        }
        return true;
    }

    private static class LostException extends Exception {
    }

    @Override
    public TransceiveResult transceive(int nativeHandle, byte[] data, boolean raw) {
        try {
            byte[] reply = handle(data);
            if (isoDep) {
                byte[] withStatus = Arrays.copyOf(STATUS_WORD, 2 + reply.length);
                System.arraycopy(reply, 0, withStatus, 2, reply.length);
                reply = withStatus;
            }
            return new TransceiveResult(TransceiveResult.RESULT_SUCCESS, reply);
        } catch (LostException e) {
            return new TransceiveResult(TransceiveResult.RESULT_TAGLOST, null);
        }
    }

    @Override
    public boolean isTagUpToDate(long cookie) {
        return true;
    }

    @Override
    public int connect(int nativeHandle, int technology) {
        return 0;
    }

    @Override
    public int reconnect(int nativeHandle) {
        return 0;
    }

    @Override
    public int[] getTechList(int nativeHandle) {
        return tag.getTechCodeList();
    }

    @Override
    public boolean isNdef(int nativeHandle) {
        return false;
    }

    @Override
    public boolean isPresent(int nativeHandle) {
        return true;
    }

    @Override
    public NdefMessage ndefRead(int nativeHandle) {
        return null;
    }

    @Override
    public int ndefWrite(int nativeHandle, NdefMessage msg) {
        return -1;
    }

    @Override
    public int ndefMakeReadOnly(int nativeHandle) {
        return -1;
    }

    @Override
    public boolean ndefIsWritable(int nativeHandle) {
        return false;
    }

    @Override
    public int formatNdef(int nativeHandle, byte[] key) {
        return -1;
    }

    @Override
    public Tag rediscover(int nativeHandle) {
        return tag;
    }

    @Override
    public int setTimeout(int technology, int timeout) {
        return 0;
    }

    @Override
    public int getTimeout(int technology) {
        return 0;
    }

    @Override
    public void resetTimeouts() {
    }

    @Override
    public boolean canMakeReadOnly(int ndefType) {
        return false;
    }

    @Override
    public int getMaxTransceiveLength(int technology) {
        return 253;
    }

    @Override
    public boolean getExtendedLengthApdusSupported() {
        return false;
    }

    @Override
    public IBinder asBinder() {
        return new Binder();
    }
}
