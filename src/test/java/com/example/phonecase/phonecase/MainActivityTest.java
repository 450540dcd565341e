/*
 * Robolectric tests that drive MainActivity the way its Dart side does. call packs alternating
 * keys and values into an argument map and delivers a MethodCall on MainActivity.CHANNEL through
 * the engine's DartExecutor. It then drains the main looper and returns a Reply that turns the
 * outcome into a string. start must run before call, because the activity owns the engine. Jobs
 * that finish later, such as picking, pushing and firmware updates, are awaited on reply.answer. A
 * case tag reaches the activity through controller.newIntent, as a tap would deliver it, and
 * dialogs are found by type and laid out by hand through show.
 */
package com.example.phonecase.phonecase;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.LocaleManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.camera.core.ImageCapture;
import androidx.camera.core.Preview;
import androidx.camera.core.UseCase;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.example.phonecase.phonecase.filter.BrightnessDialog;
import com.example.phonecase.phonecase.filter.FilterActivity;
import com.example.phonecase.phonecase.filter.FilterDialog;
import com.example.phonecase.phonecase.filter.StickerDialog;
import com.example.phonecase.phonecase.filter.MMKVUtils;
import com.example.phonecase.phonecase.utils.ImageModUtils;
import com.example.phonecase.phonecase.web.WebViewActivity;
import com.ixlatix.locksdk.LockSdkTest;
import com.ixlatix.locksdk.nfc.BitmapDither;
import com.tencent.mmkv.MMKV;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNfcAdapter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import casestandin.PhoneCaseTag;
import casestandin.ShadowCaseIsoDep;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/**
 * Each job as the Dart side calls it: a method call delivered on MainActivity's channel through
 * the Flutter stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {
    /**
     * The auth code given both to the jobs and to the tags they meet; the failure test passes a
     * different code so authentication fails.
     */
    private static final String AUTH = "0123456789ABCDEF";

    /**
     * A phone whose NFC is off and which, like a real one, refuses an app's attempt to turn it on.
     */
    @Implements(NfcAdapter.class)
    public static class ShadowNfcStaysOff extends ShadowNfcAdapter {
        /**
         * Enabling always throws, so the app cannot switch NFC on by itself and has to prompt the
         * user.
         */
        @Implementation
        protected boolean enable() {
            throw new SecurityException("WRITE_SECURE_SETTINGS required");
        }
    }

    /**
     * What the Dart side receives for one call.
     */
    static class Reply implements MethodChannel.Result {
        /**
         * Null until the job answers; await waits for it to become non-null, and a later answer
         * overwrites an earlier one.
         */
        String answer;

        @Override
        public void success(Object result) {
            // Appends the result's string form, so a boolean reads "success true", null "success
            // null" and a list "success [...]".
            answer = "success " + result;
        }

        @Override
        public void error(String code, String message, Object details) {
            answer = "error " + code + " " + message;
        }

        @Override
        public void notImplemented() {
            answer = "notImplemented";
        }
    }

    /**
     * Kept so tests can deliver new intents to the running activity and destroy it.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    @Before
    public void setUp() {
        MMKV.initialize(RuntimeEnvironment.getApplication());
        // With hardware and the NFC feature present MainActivity finds an adapter, which stays off
        // until nfcOn.
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
    }

    private void start() {
        // setup runs the activity through create, start and resume, so the restored language and
        // the channel are in place before any call.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
    }

    /**
     * Keys sit at even positions and values at odd ones; an odd count fails with
     * ArrayIndexOutOfBoundsException.
     */
    private Reply call(String method, Object... keysAndValues) {
        Map<String, Object> arguments = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            arguments.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        Reply reply = new Reply();
        main.getFlutterEngine().getDartExecutor().deliver(MainActivity.CHANNEL, new MethodCall(method, arguments), reply);
        // Runs work the handler posted to the main thread before the answer is read; jobs on
        // worker threads may still leave it null.
        idle();
        return reply;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Lets worker threads and the SDK's delayed steps run until the reply has come.
     */
    static void await(Reply reply) throws InterruptedException {
        LockSdkTest.until(() -> reply.answer != null);
    }

    /**
     * Draws a black diagonal at (x, x * height / width) over the fill, so the picture is not one
     * flat colour; for 400 by 400 it is the line y = x.
     */
    private static File picture(String name, int width, int height, int color) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        for (int x = 0; x < width; x++) {
            bitmap.setPixel(x, x * height / width, Color.BLACK);
        }
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /**
     * The shown dialog of the given type, laid out. The dialogs that remove themselves before
     * showing lose their tag on the way, so they are found by type.
     */
    private static View show(FragmentActivity activity, Class<? extends DialogFragment> type) {
        // Commits pending fragment transactions so the dialog's view exists; with no dialog of
        // that type requireView fails on null.
        idle();
        View root = dialog(activity, type).requireView();
        // Dialog windows are not laid out by the host, so lists get their rows from this pass.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST));
        // The width is fixed at 480 and the height is whatever the measure pass chose, up to 800.
        root.layout(0, 0, 480, root.getMeasuredHeight());
        return root;
    }

    /**
     * The first fragment of the given type, or null once it has been removed; tests use null to
     * confirm that a dialog closed.
     */
    static DialogFragment dialog(FragmentActivity activity, Class<? extends DialogFragment> type) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return (DialogFragment) fragment;
            }
        }
        return null;
    }

    private void nfcOn() {
        // Marks the default adapter enabled, the same one MainActivity sees.
        shadowOf(NfcAdapter.getDefaultAdapter(main)).setEnabled(true);
    }

    @Test
    @Config(shadows = ShadowNfcStaysOff.class)
    public void checkNfcWithNfcOffPromptsAndConfirmOpensTheSettings() {
        start();
        // NFC is off and cannot be enabled, so the answer is false and a prompt appears.
        assertEquals("success false", call("checkNfc").answer);
        // A second call while the prompt shows adds no second prompt.
        assertEquals("success false", call("checkNfc").answer);
        // The prompt is the only fragment, so the second call reused it.
        assertEquals(1, main.getSupportFragmentManager().getFragments().size());
        View prompt = show(main, EnterCloseDialogFragment.class);
        prompt.findViewById(R.id.tv_confirm).performClick();
        // Confirming the prompt opens the system NFC settings screen.
        assertEquals(Settings.ACTION_NFC_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());

        nfcOn();
        // Once NFC is on the check answers true.
        assertEquals("success true", call("checkNfc").answer);
    }

    @Test
    public void setLanguageSetsTheAppLocaleAndGetLanguageAnswersTheShownOne() {
        start();
        LocaleManager locales = main.getSystemService(LocaleManager.class);
        // A known display name maps to its tag, and the job answers null.
        assertEquals("success null", call("setLanguage", "name", "Deutsch").answer);
        assertEquals("de", locales.getApplicationLocales().toLanguageTags());
        call("setLanguage", "name", "Klingon");
        // An unknown name clears the app locales rather than keeping de.
        assertEquals("", locales.getApplicationLocales().toLanguageTags());
        // getLanguage answers the first locale of the resource configuration, not the stored
        // app-locale setting.
        assertEquals("success " + main.getResources().getConfiguration().getLocales().get(0).toLanguageTag(), call("getLanguage").answer);
    }

    @Test
    public void aStoredLanguageCodeIsRestoredAtStart() {
        // Stored before start, so it must be read while the activity starts; index 7 resolves to
        // Japanese.
        MMKVUtils.saveInt("languageCode", 7);
        start();
        assertEquals("ja", main.getSystemService(LocaleManager.class).getApplicationLocales().toLanguageTags());
    }

    @Test
    public void openCameraBindsAPreviewAndAnImageCaptureToMain() throws Exception {
        start();
        assertEquals("success true", call("openCamera").answer);
        // A second openCamera also succeeds without adding use cases, since only two are bound
        // below.
        assertEquals("success true", call("openCamera").answer);
        ProcessCameraProvider provider = ProcessCameraProvider.getInstance(main).get();
        List<UseCase> bound = provider.getBoundUseCases();
        assertEquals(2, bound.size());
        assertTrue(bound.get(0) instanceof Preview);
        assertTrue(bound.get(1) instanceof ImageCapture);
        assertEquals(main, provider.getLifecycleOwner());
        ViewGroup content = main.findViewById(android.R.id.content);
        // The preview view is added as the last child of the content frame.
        View preview = content.getChildAt(content.getChildCount() - 1);
        assertTrue(preview instanceof PreviewView);
        controller.destroy();
        // Destroying the activity unbinds both use cases.
        assertTrue(provider.getBoundUseCases().isEmpty());
    }

    @Test
    public void pickImageAnswersTheCopiedFilesAndAnEmptyListOnCancel() throws Exception {
        start();
        File source = picture("source.png", 30, 20, Color.RED);
        Reply reply = call("pickImage", "limit", 1);
        Intent picker = shadowOf(main).getNextStartedActivityForResult().intent;
        // The system picker's answer, one file URI, returned to the activity's result handling.
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(source)));
        await(reply);
        // Strips "success [" and "]" so the single path in the list is left.
        String path = reply.answer.substring("success [".length(), reply.answer.length() - 1);
        assertTrue(path, path.endsWith(".png"));
        // The answer is a copy of the picture, not the source file itself.
        assertNotEquals(source.getAbsolutePath(), path);
        assertEquals(30, BitmapFactory.decodeFile(path).getWidth());

        Reply cancelled = call("pickImage", "limit", 3);
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        // A cancelled pick answers an empty list straight away, with no wait.
        assertEquals("success []", cancelled.answer);
        // A limit of 0 answers an empty list without opening a picker.
        assertEquals("success []", call("pickImage", "limit", 0).answer);
    }

    @Test
    public void editImageAppliesAFilterAnAdjustmentAndAStickerAndAnswersTheSavedPath() throws Exception {
        start();
        Reply reply = call("editImage", "path", picture("edit.png", 400, 400, Color.GRAY).getAbsolutePath());
        Intent editor = shadowOf(main).getNextStartedActivityForResult().intent;
        // The editor is built from the intent MainActivity started, since Robolectric does not
        // launch it.
        ActivityController<FilterActivity> editing = Robolectric.buildActivity(FilterActivity.class, editor).setup();
        FilterActivity filter = editing.get();

        filter.findViewById(R.id.tv_filter).performClick();
        RecyclerView rows = show(filter, FilterDialog.class).findViewById(R.id.recycler_filter);
        // Chooses the filter at position 2 of the list.
        rows.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.iv_content_img).performClick();

        filter.findViewById(R.id.tv_adjust).performClick();
        View adjust = show(filter, BrightnessDialog.class);
        ((SeekBar) adjust.findViewById(R.id.seekBar_light)).setProgress(160);
        adjust.findViewById(R.id.iv_enter).performClick();

        filter.findViewById(R.id.tv_sticker).performClick();
        View stickers = show(filter, StickerDialog.class);
        ((RecyclerView) stickers.findViewById(R.id.recycler_sticker)).findViewHolderForAdapterPosition(0).itemView.performClick();
        stickers.findViewById(R.id.iv_enter).performClick();
        idle();
        // The sticker is dragged, then pinched to half its size; a later layout pass resizes it.
        ViewGroup content = filter.findViewById(R.id.fl_content);
        ImageView sticker = (ImageView) content.getChildAt(content.getChildCount() - 1);
        sticker.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 10));
        sticker.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 60, 90));
        sticker.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 60, 90));
        // The width before the pinch; the assertion below expects half of it.
        int width = sticker.getWidth();
        int secondPointer = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        sticker.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 0, 0));
        // The second finger goes down 400 pixels from the first, with pointer index 1 encoded in
        // the action.
        sticker.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | secondPointer, 0, 0, 400, 0));
        sticker.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 0, 0, 360, 0));
        sticker.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 0, 0, 180, 0));
        sticker.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | secondPointer, 0, 0, 180, 0));
        sticker.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 0, 0));
        sticker.requestLayout();
        idle();
        assertEquals(width / 2, sticker.getWidth());
        // Where and how large the sticker shows, in the picture's pixels.
        RectF shown = new RectF(sticker.getDrawable().getBounds());
        sticker.getImageMatrix().mapRect(shown);
        shown.offset(sticker.getX(), sticker.getY());
        Matrix toPicture = new Matrix();
        ((ImageView) filter.findViewById(R.id.iv_picture)).getImageMatrix().invert(toPicture);
        // The inverse of the picture view's matrix converts that rectangle into the saved
        // picture's pixels.
        toPicture.mapRect(shown);

        filter.findViewById(R.id.tv_save).performClick();
        assertTrue(filter.isFinishing());
        // Hands the editor's result back to MainActivity as the system would, which answers the
        // pending editImage call.
        shadowOf(main).receiveResult(editor, shadowOf(filter).getResultCode(), shadowOf(filter).getResultIntent());
        String path = reply.answer.substring("success ".length());
        Bitmap saved = BitmapFactory.decodeFile(path);
        // The saved picture keeps the source's 400 pixel width.
        assertEquals(400, saved.getWidth());
        int middle = saved.getPixel(200, 300);
        // (200, 300) lies off the black diagonal, so it began grey; a different value shows the
        // filter and brightness took effect.
        assertNotEquals(Color.GRAY, middle);
        // The saved sticker's colour fills what it shows, and only that.
        int color = saved.getPixel((int) shown.centerX(), (int) shown.centerY());
        // Starts inverted, so the first matching pixel sets the rectangle and later ones grow it.
        RectF found = new RectF(400, 400, 0, 0);
        for (int y = 0; y < 400; y++) {
            for (int x = 0; x < 400; x++) {
                if (saved.getPixel(x, y) == color) {
                    found.union(x, y, x + 1, y + 1);
                }
            }
        }
        // Each edge must match the shown rectangle within 2 pixels.
        assertEquals(shown.left, found.left, 2);
        assertEquals(shown.top, found.top, 2);
        assertEquals(shown.right, found.right, 2);
        assertEquals(shown.bottom, found.bottom, 2);
    }

    /**
     * A touch with one pointer at each x, y pair.
     */
    private static MotionEvent touch(int action, float... xy) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[xy.length / 2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xy.length / 2];
        for (int i = 0; i < properties.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // Event and down times of 0; default pressure and size.
        return MotionEvent.obtain(0, 0, action, properties.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void playVideoAndOpenWebStartTheirScreens() {
        start();
        assertEquals("success null", call("playVideo", "url", "https://example.org/a.mp4", "isLocal", false).answer);
        Intent video = shadowOf(main).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), video.getComponent().getClassName());
        // The video URL travels in the intent's extras.
        assertTrue(video.getExtras().toString().contains("https://example.org/a.mp4"));
        assertEquals("success null", call("openWeb", "url", "https://example.org/faq", "title", "FAQ").answer);
        Intent web = shadowOf(main).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        // The page title travels in the intent's extras.
        assertTrue(web.getExtras().toString().contains("FAQ"));
    }

    @Test
    public void pushImageShowsTheDialogAndPutsThePackedPictureOnTheCase() throws Exception {
        start();
        nfcOn();
        File file = picture("push.png", 80, 120, Color.rgb(200, 40, 40));
        // An 80 by 120 picture pushed at 40 by 60 in six colours.
        Reply reply = call("pushImage", "path", file.getAbsolutePath(), "width", 40, "height", 60, "colors", 6, "authCode", AUTH);
        assertNotNull(dialog(main, PushDialog.class));
        // No answer yet: the job waits for a case to be tapped.
        assertNull(reply.answer);

        PhoneCaseTag tag = new PhoneCaseTag(false, 180, AUTH);
        // The case tag arrives as a new intent, as a tap would deliver it.
        controller.newIntent(tag.intent());
        await(reply);
        assertEquals("success true", reply.answer);
        // Rebuilds the expected bytes with the same scale, dither and six-colour packing.
        Bitmap dithered = BitmapDither.convert(BitmapDither.scale(BitmapFactory.decodeFile(file.getAbsolutePath()), 40, 60), true, 40, 60, 3);
        // The case must have received exactly those bytes.
        assertArrayEquals(ImageModUtils.bitmapToBytes(dithered, 6, 0, 0, 0, 0), tag.received());
        idle();
        // Success closes the push dialog.
        assertNull(dialog(main, PushDialog.class));
    }

    @Test
    @Config(shadows = ShadowCaseIsoDep.class)
    public void pushImageAnswersTheSdksFailureAndCancelAnswersAnError() throws Exception {
        start();
        nfcOn();
        String path = picture("fault.png", 40, 60, Color.BLUE).getAbsolutePath();
        Reply wrongAuth = call("pushImage", "path", path, "width", 40, "height", 60, "colors", 4, "authCode", "0123");
        controller.newIntent(new PhoneCaseTag(true, 180, AUTH).intent());
        await(wrongAuth);
        // The SDK's failure becomes error code 2105 with the auth-failed message.
        assertEquals("error 2105 " + main.getString(R.string.lock_sdk_auth_failed), wrongAuth.answer);
        View failed = show(main, PushDialog.class);
        // After a failure the dialog stays and shows the push-failed text.
        assertEquals(main.getString(R.string.push_failed), ((TextView) failed.findViewById(R.id.tv1)).getText().toString());
        // Dismissed so the next call shows a dialog of its own.
        dialog(main, PushDialog.class).dismiss();

        Reply cancelled = call("pushImage", "path", path, "width", 40, "height", 60, "colors", 4, "authCode", AUTH);
        show(main, PushDialog.class).findViewById(R.id.btn_cancel).performClick();
        // Cancel answers the CANCELLED error straight away.
        assertEquals("error CANCELLED " + main.getString(R.string.cancel), cancelled.answer);
    }

    @Test
    public void updateFirmwareArmsTheCaseOnlyAfterEnterAndSendsTheFile() throws Exception {
        start();
        byte[] firmware = new byte[430];
        for (int i = 0; i < firmware.length; i++) {
            // Bytes vary with their position, so misplaced or missing bytes change the received
            // sequence.
            firmware[i] = (byte) (i * 13 + 1);
        }
        File file = new File(main.getCacheDir(), "firmware.bin");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(firmware);
        }
        Reply reply = call("updateFirmware", "path", file.getAbsolutePath(), "authCode", AUTH);
        View dialog = show(main, ProgressDialogFragment.class);

        PhoneCaseTag early = new PhoneCaseTag(false, 180, AUTH);
        controller.newIntent(early.intent());
        // Two seconds of delayed main-thread steps run, enough for any reaction to the early tag.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // A tag before Enter is tapped gets nothing, and the call stays unanswered.
        assertEquals(0, early.timesReceived(1));
        assertNull(reply.answer);

        // Enter arms the update; only tags arriving after it are written to.
        dialog.findViewById(R.id.tv_enter).performClick();
        PhoneCaseTag tag = new PhoneCaseTag(false, 180, AUTH);
        controller.newIntent(tag.intent());
        await(reply);
        assertEquals("success true", reply.answer);
        // The whole 430-byte file reached the case in order.
        assertArrayEquals(firmware, tag.received());
        idle();
        // Success closes the progress dialog.
        assertNull(dialog(main, ProgressDialogFragment.class));
    }
}
