/*
 * Runs the lock SDK's full flow against a PhoneCaseTag, with the IsoDep shadow in the Config
 * above. Each test sets up a tag (transport, package size, auth code and any fault), then passes
 * the tag's intent and a ControlBuilder to the SDK through run. run blocks in await until the
 * Recorder holds an outcome. Asserts then read both what the SDK reported to the Recorder and the
 * bytes the tag took in, so a report of success must also match the delivered data.
 */
package com.ixlatix.locksdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.nfc.TransceiveResult;
import android.os.Looper;

import com.ixlatix.locksdk.command.LockConstant;
import com.ixlatix.locksdk.listenner.LockReadVersionListener;
import com.ixlatix.locksdk.listenner.RefreshStatusListener;
import com.ixlatix.locksdk.listenner.WriteResultListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import casestandin.PhoneCaseTag;
import casestandin.ShadowCaseIsoDep;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowCaseIsoDep.class)
public class LockSdkTest {
    /**
     * Sixteen characters: the valid code that each tag is built with and that most tests send.
     */
    private static final String AUTH = "0123456789ABCDEF";

    /**
     * Records what the SDK reports, in order.
     */
    public static class Recorder implements RefreshStatusListener, LockReadVersionListener, WriteResultListener {
        /**
         * Each onOperate code in the order it came, so a test can check that a progress step was
         * reported at all.
         */
        public final List<Integer> progress = new ArrayList<>();
        public String outcome;
        public boolean written;

        @Override
        public void onOperate(int code, String message) {
            progress.add(code);
        }

        @Override
        public void onFailed(int code, String message) {
            // A failure overwrites any outcome already recorded, so a late failure is never hidden
            // by an earlier success.
            outcome = "failed " + code + " " + message;
        }

        @Override
        public void onRefreshStatusSuccess() {
            // The guard keeps a version text if it came first, so for a read the outcome is
            // "version ..." in either callback order.
            if (outcome == null) {
                outcome = "success";
            }
        }

        @Override
        public void onWriteSuccess() {
            written = true;
        }

        @Override
        public void onReadVersionSuccess(String version) {
            // The SDK calls every success method the listener has; only a read carries a text.
            if (version != null) {
                outcome = "version " + version;
            }
        }
    }

    /**
     * Lets delayed steps, worker threads and main-thread callbacks run until done says so.
     */
    public static void until(BooleanSupplier done) throws InterruptedException {
        // At most 600 rounds, each advancing the looper 100 ms and sleeping 20 ms of real time:
        // about 60 s of looper time and 12 s of wall time. On timeout it returns silently, and the
        // caller's assertion then sees a null outcome.
        for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    /**
     * Lets the SDK's delayed start, worker thread and main-thread callbacks run until it reports
     * an outcome.
     */
    public static void await(Recorder recorder) throws InterruptedException {
        until(() -> recorder.outcome != null);
        // The short sleep and final idle let callbacks sent after the outcome, such as
        // onWriteSuccess, land before the test asserts.
        Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Recorder run(PhoneCaseTag tag, ControlBuilder control, byte[] data, int width, int height) throws InterruptedException {
        Recorder recorder = new Recorder();
        Context context = RuntimeEnvironment.getApplication();
        // A new Recorder is used for each call, so results from earlier runs in a loop never mix.
        LockControlSdk.init(context).initSpec().nfcIntent(tag.intent()).lockControlListener(recorder)
                .control(control).lockCategory(SdkSpecCreator.NFC_SCREEN).refreshData(data)
                .start(LockConstant.NFC_SCREEN_C2, width, height);
        await(recorder);
        return recorder;
    }

    private static ControlBuilder refresh(String auth) {
        return new ControlBuilder.Builder().type(ControlBuilder.REFRESH_SCREEN).authCode(auth).build();
    }

    static byte[] picture(int length) {
        byte[] data = new byte[length];
        for (int i = 0; i < length; i++) {
            // Values run 0 to 249 and repeat every 250 bytes, e.g. i = 40 gives 280 % 250 = 30, so
            // bytes dropped, repeated or out of order show up in assertArrayEquals.
            data[i] = (byte) (i * 7 % 250);
        }
        return data;
    }

    @Test
    public void refreshOnEachPathDeliversThePackedBytes() throws InterruptedException {
        byte[] data = picture(1000);
        // The tags differ in transport (IsoDep, then NfcA) and in package size; together with the
        // sizes below, each one takes a different path through the SDK.
        PhoneCaseTag[] cases = {new PhoneCaseTag(true, 180, AUTH), new PhoneCaseTag(false, 180, AUTH), new PhoneCaseTag(false, 200, AUTH)};
        int[][] sizes = {{240, 416}, {240, 416}, {200, 300}};
        for (int i = 0; i < cases.length; i++) {
            Recorder recorder = run(cases[i], refresh(AUTH), data, sizes[i][0], sizes[i][1]);
            assertEquals("path " + i, "success", recorder.outcome);
            assertTrue(recorder.progress.contains(LockConstant.LOCK_CONTROL_DATA_PROGRESS));
            assertArrayEquals(data, cases[i].received());
        }
    }

    @Test
    public void aCorruptedPackageIsSentAgain() throws InterruptedException {
        byte[] data = picture(700);
        PhoneCaseTag tag = new PhoneCaseTag(false, 180, AUTH);
        tag.corruptPackage(2);
        assertEquals("success", run(tag, refresh(AUTH), data, 240, 416).outcome);
        // Package 2 arrives twice, once corrupted and once resent, while package 3 arrives once,
        // so only the bad package was repeated.
        assertEquals(2, tag.timesReceived(2));
        assertEquals(1, tag.timesReceived(3));
        assertArrayEquals(data, tag.received());
    }

    @Test
    public void readVersionAnswersTheCasesText() throws InterruptedException {
        PhoneCaseTag tag = new PhoneCaseTag(true, 180, AUTH);
        tag.setVersion("SN60-HW02-0420");
        ControlBuilder control = new ControlBuilder.Builder().type(ControlBuilder.READ_VERSION).authCode(AUTH).build();
        // A read sends no picture, so the data is null and the size 0 by 0.
        assertEquals("version SN60-HW02-0420", run(tag, control, null, 0, 0).outcome);
    }

    @Test
    public void otaDeliversThePartsWithProgress() throws InterruptedException {
        byte[] firmware = picture(450);
        // The last byte would be 449 * 7 % 250 = 143 and is set to 9 here.
        firmware[449] = 9;
        // Three parts of 200, 200 and 50 bytes; the tag must receive their concatenation, in
        // order.
        List<byte[]> parts = Arrays.asList(Arrays.copyOfRange(firmware, 0, 200), Arrays.copyOfRange(firmware, 200, 400), Arrays.copyOfRange(firmware, 400, 450));
        ControlBuilder control = new ControlBuilder.Builder().type(ControlBuilder.OTA).authCode(AUTH).otaData(parts).otaDataCount(3).build();
        PhoneCaseTag tag = new PhoneCaseTag(false, 180, AUTH);
        Recorder recorder = run(tag, control, null, 0, 0);
        assertEquals("success", recorder.outcome);
        assertTrue(recorder.progress.contains(ControlBuilder.OTA_PROGRESS));
        assertArrayEquals(firmware, tag.received());
    }

    @Test
    public void anAuthCodeOfTheWrongLengthFails() throws InterruptedException {
        Recorder recorder = run(new PhoneCaseTag(true, 180, AUTH), refresh("0123"), picture(200), 240, 416);
        // A four-character code fails with code 2105 and the app's auth-failed text.
        assertEquals("failed 2105 " + RuntimeEnvironment.getApplication().getString(R.string.lock_sdk_auth_failed), recorder.outcome);
    }

    @Test
    public void aWrongKeyOnNfcAFailsAndDeliversNothing() throws InterruptedException {
        PhoneCaseTag tag = new PhoneCaseTag(false, 180, AUTH);
        Recorder recorder = run(tag, refresh("FEDCBA9876543210"), picture(500), 240, 416);
        assertTrue(recorder.outcome, recorder.outcome.startsWith("failed"));
        // Nothing reaches the tag, so the key is checked before any picture data is sent.
        assertEquals(0, tag.received().length);
    }

    @Test
    public void aTagLostMidTransferReportsTheStep() throws InterruptedException {
        PhoneCaseTag tag = new PhoneCaseTag(false, 180, AUTH);
        tag.loseAtPackage(3);
        // Code 5 with an empty message; the case removed between packages below reports the same.
        assertEquals("failed 5 ", run(tag, refresh(AUTH), picture(900), 240, 416).outcome);
    }

    @Test
    public void anIoErrorOfAnotherKindFailsOnEachNfcAPath() throws InterruptedException {
        // Package size, then the picture's width and height, which choose the path.
        for (int[] path : new int[][]{{180, 240, 416}, {200, 200, 300}}) {
            // After the first package the NFC service answers nothing, as when it has died.
            PhoneCaseTag tag = new PhoneCaseTag(false, path[0], AUTH) {
                @Override
                public TransceiveResult transceive(int nativeHandle, byte[] data, boolean raw) {
                    // Only package 1 gets through; a null result stands for an NFC service that no
                    // longer answers.
                    return timesReceived(1) > 0 ? null : super.transceive(nativeHandle, data, raw);
                }
            };
            String outcome = run(tag, refresh(AUTH), picture(900), path[1], path[2]).outcome;
            // String.valueOf turns a missing outcome into "null", so the assertion fails with a
            // message and not a NullPointerException.
            assertTrue(path[0] + ": " + outcome, String.valueOf(outcome).startsWith("failed"));
        }
    }

    @Test
    public void aCaseTakenAwayBetweenPackagesFails() throws InterruptedException {
        PhoneCaseTag tag = new PhoneCaseTag(true, 180, AUTH) {
            @Override
            public boolean isPresent(int nativeHandle) {
                // The tag counts as present only until package 1 has arrived.
                return timesReceived(1) == 0;
            }
        };
        assertEquals("failed 5 ", run(tag, refresh(AUTH), picture(900), 240, 416).outcome);
    }

    @Test
    public void theWaveformPathReportsTheSdksFailure() throws InterruptedException {
        PhoneCaseTag tag = new PhoneCaseTag(true, 180, AUTH);
        tag.setWaveformProtocol(true);
        Recorder recorder = run(tag, refresh(AUTH), picture(400), 240, 416);
        // Only the code, 3, is checked, since the message follows it.
        assertTrue(recorder.outcome, recorder.outcome.startsWith("failed 3 "));
    }

    @Test
    public void openIsCarriedOutOverIsoDepAndNfcA() throws InterruptedException {
        ControlBuilder open = new ControlBuilder.Builder().type(ControlBuilder.OPEN).authCode(AUTH).build();
        for (boolean isoDep : new boolean[]{true, false}) {
            Recorder recorder = run(new PhoneCaseTag(isoDep, 180, AUTH), open, null, 240, 416);
            // An open sends no picture, so only onWriteSuccess is checked, once on each transport.
            assertTrue("isoDep " + isoDep, recorder.written);
        }
    }
}
