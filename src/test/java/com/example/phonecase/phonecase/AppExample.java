/*
 * Drives the app from end to end under Robolectric. The splash screen hands off to MainActivity,
 * and then each channel method is delivered through call(), which idles the main looper so that
 * posted work runs; answer() waits for each reply and prints it. A flow that opens another
 * activity is followed by taking the next started intent from MainActivity's shadow, building that
 * activity, and passing its result back with receiveResult. NFC steps pair a pending channel call
 * with a PhoneCaseTag intent sent to MainActivity, while sdk() drives the lock SDK directly. The
 * steps depend on state left by earlier ones, such as the locale, the copied image path and the
 * edited path.
 */
package com.example.phonecase.phonecase;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.SeekBar;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.example.phonecase.phonecase.filter.BrightnessDialog;
import com.example.phonecase.phonecase.filter.FilterActivity;
import com.example.phonecase.phonecase.filter.FilterDialog;
import com.example.phonecase.phonecase.filter.StickerDialog;
import com.example.phonecase.phonecase.web.WebViewActivity;
import com.ixlatix.locksdk.ControlBuilder;
import com.ixlatix.locksdk.LockControlSdk;
import com.ixlatix.locksdk.LockSdkTest;
import com.ixlatix.locksdk.SdkSpecCreator;
import com.ixlatix.locksdk.Utils.PrintCipher;
import com.ixlatix.locksdk.command.LockConstant;
import com.tencent.mmkv.MMKV;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNfcAdapter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import casestandin.PhoneCaseTag;
import casestandin.ShadowCaseIsoDep;
import io.flutter.plugin.common.MethodCall;
import ota.OtaCallback;
import ota.OtaDeviceScanner;

/**
 * The README's example, not part of the test suite: the app started as a user would, with the
 * Dart side played on MainActivity's channel. It prints what each call answered and what the
 * case stand-in received, and writes a PNG of each screen to target/screens/. Run it with
 * {@code mvn -B test -Dtest=AppExample}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {ShadowCaseIsoDep.class, MainActivityTest.ShadowNfcStaysOff.class})
public class AppExample {
    // This auth code is shared by the push and update calls, the SDK controls and every matching
    // PhoneCaseTag, so they agree unless a step passes another code on purpose.
    private static final String AUTH = "0123456789ABCDEF";
    // A relative path, resolved against the process's working directory.
    private static final File SCREENS = new File("target/screens");

    private Context context;
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    // Pads the label to 28 columns so that the printed answers line up.
    private static void print(String what, Object value) {
        System.out.printf("%-28s %s%n", what, value);
    }

    // Runs every task queued on the paused main looper, including work the app posted.
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Pairs consecutive arguments into the call's map, so call("setLanguage", "name", "Deutsch")
    // gives {name=Deutsch}; an odd count fails with an index error on the last key. The call goes
    // straight to the engine's Dart executor on MainActivity's channel, as if Dart had made it,
    // and the returned reply may still be pending.
    private MainActivityTest.Reply call(String method, Object... keysAndValues) {
        Map<String, Object> arguments = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            arguments.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        MainActivityTest.Reply reply = new MainActivityTest.Reply();
        main.getFlutterEngine().getDartExecutor().deliver(MainActivity.CHANNEL, new MethodCall(method, arguments), reply);
        idle();
        return reply;
    }

    // Blocks in MainActivityTest.await until the reply is answered, then prints the answer under
    // the given label.
    private static void answer(String method, MainActivityTest.Reply reply) throws InterruptedException {
        MainActivityTest.await(reply);
        print(method, reply.answer);
    }

    // A view that was never laid out has width 0. Such a view is measured at the exact width and
    // at most 800 px tall, then laid out at the origin; a view that already has a size is left as
    // it is.
    private static View laidOut(View view, int width) {
        if (view.getWidth() == 0) {
            view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST));
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        }
        return view;
    }

    /**
     * Draws the activity's window and, when given, a dialog's window over it dimmed, where its
     * gravity puts it.
     */
    private static void screen(String name, Activity activity, DialogFragment dialog) throws IOException {
        View base = activity.getWindow().getDecorView();
        // Math.max keeps the bitmap at least 1x1, because createBitmap rejects a zero width or
        // height from a decor view that was never laid out.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(base.getWidth(), 1), Math.max(base.getHeight(), 1), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        base.draw(canvas);
        if (dialog != null) {
            // The dialog's window is sized to the screenshot's width so that it spans the captured
            // activity.
            View window = laidOut(dialog.requireDialog().getWindow().getDecorView(), bitmap.getWidth());
            Paint dim = new Paint();
            // Alpha 0x88 gives a half-transparent black over the whole activity image.
            dim.setColor(0x88000000);
            canvas.drawRect(0, 0, bitmap.getWidth(), bitmap.getHeight(), dim);
            // Only the vertical gravity bits are checked. A bottom dialog sits flush with the
            // lower edge and any other is centred: on a 1000 px tall image, a 400 px window is
            // drawn at y 600 or at y 300.
            boolean bottom = (dialog.requireDialog().getWindow().getAttributes().gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.BOTTOM;
            // Saving and restoring the canvas keeps the translation from affecting anything drawn
            // after the dialog.
            canvas.save();
            canvas.translate(0, bottom ? bitmap.getHeight() - window.getHeight() : (bitmap.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
            canvas.restore();
        }
        // Creates target/screens on first use; when the folder already exists it just returns
        // false.
        SCREENS.mkdirs();
        File file = new File(SCREENS, name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        print("screen", file.getPath());
    }

    // Idles first so that a dialog just requested by a click or a channel call is committed before
    // MainActivityTest.dialog looks it up. A dialog that is found is laid out at 480 px so its
    // rows and child views exist; a null lookup result is passed back unchanged.
    private static <T extends DialogFragment> T dialog(FragmentActivity activity, Class<T> type) {
        idle();
        T dialog = type.cast(MainActivityTest.dialog(activity, type));
        if (dialog != null) {
            laidOut(dialog.requireView(), 480);
        }
        return dialog;
    }

    // Writes a 480x640 PNG into the app's cache directory, filled with the given colour and
    // showing a yellow circle and the word Case, so the picker result points at real image files
    // to copy.
    private File picture(String name, int color) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(480, 640, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(color);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.YELLOW);
        canvas.drawCircle(240, 260, 150, paint);
        paint.setColor(Color.BLACK);
        paint.setTextSize(72);
        canvas.drawText("Case", 150, 560, paint);
        File file = new File(context.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    @Test
    public void run() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // NFC hardware and the NFC system feature are both reported present, but the adapter is
        // only enabled further down, after the first checkNfc.
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        System.out.println("== The app, with the Dart side played ==");

        // The launcher screen counts down and opens MainActivity.
        ActivityController<SplashActivity> splashController = Robolectric.buildActivity(SplashActivity.class).create().start().resume().visible();
        // Captured before any idling, so the screenshot shows the splash as it first appears.
        screen("splash", splashController.get(), null);
        idle();
        // Moves the main looper's clock forward three seconds, running the delayed tasks that fall
        // due in that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Intent next = shadowOf(splashController.get()).getNextStartedActivity();
        print("splash opened", next.getComponent().getShortClassName());
        // MainActivity is built from the intent the splash started, so it gets the same extras;
        // setup runs it through create, start, resume and visible.
        controller = Robolectric.buildActivity(MainActivity.class, next).setup();
        main = controller.get();
        // MMKV must be initialized before anything stores or reads values through it.
        MMKV.initialize(main);

        // With the adapter still disabled, the EnterCloseDialogFragment looked up next is the
        // prompt raised by this call.
        answer("checkNfc (NFC off)", call("checkNfc"));
        EnterCloseDialogFragment prompt = dialog(main, EnterCloseDialogFragment.class);
        screen("nfc-prompt", main, prompt);
        // Confirming starts an activity; only its intent's action is printed, and the activity is
        // not followed.
        prompt.requireView().findViewById(R.id.tv_confirm).performClick();
        print("prompt confirm opened", shadowOf(main).getNextStartedActivity().getAction());
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(main);
        // Enabling the adapter lets the second checkNfc see NFC as on.
        shadowOf(adapter).setEnabled(true);
        answer("checkNfc (NFC on)", call("checkNfc"));

        answer("setLanguage Deutsch", call("setLanguage", "name", "Deutsch"));
        // The chosen language is read back from LocaleManager's application locales.
        print("app locales", main.getSystemService(android.app.LocaleManager.class).getApplicationLocales().toLanguageTags());
        // On a phone the system now recreates the activity in the new locale.
        RuntimeEnvironment.setQualifiers("de");
        // recreate keeps the same controller but makes a new activity, so main is refreshed; later
        // calls go through the new instance's engine.
        main = controller.recreate().get();
        answer("getLanguage", call("getLanguage"));

        answer("openCamera", call("openCamera"));
        // An extra idle lets the camera preview settle before the screenshot is taken.
        idle();
        screen("camera-preview", main, null);

        File first = picture("holiday.png", Color.rgb(30, 120, 200));
        File second = picture("beach.png", Color.rgb(230, 60, 50));
        // The reply stays pending until the picker's result is delivered two lines down.
        MainActivityTest.Reply picked = call("pickImage", "limit", 2);
        Intent picker = shadowOf(main).getNextStartedActivityForResult().intent;
        // Hands back both files as the user's choice; HelpersTest.picked builds the result intent
        // from the URIs.
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK, HelpersTest.picked(Uri.fromFile(first), Uri.fromFile(second)));
        answer("pickImage limit 2", picked);
        // The answer has the form "success [first, ...]", and the text between the bracket and the
        // first comma is the app's copy of the first picture. With a single path and no comma,
        // indexOf gives -1 and substring throws.
        String copied = picked.answer.substring("success [".length(), picked.answer.indexOf(','));

        MainActivityTest.Reply edited = call("editImage", "path", copied);
        Intent editorIntent = shadowOf(main).getNextStartedActivityForResult().intent;
        // The editor is built from the intent MainActivity asked to start, so it opens the copied
        // picture.
        FilterActivity editor = Robolectric.buildActivity(FilterActivity.class, editorIntent).setup().get();
        editor.findViewById(R.id.tv_filter).performClick();
        // The row at adapter position 3 is tapped next, so the screenshot shows that filter
        // applied.
        FilterDialog filters = dialog(editor, FilterDialog.class);
        ((RecyclerView) filters.requireView().findViewById(R.id.recycler_filter)).findViewHolderForAdapterPosition(3)
                .itemView.findViewById(R.id.iv_content_img).performClick();
        // Idling lets the tapped filter finish applying before the screenshot.
        idle();
        screen("editor-filter", editor, filters);
        // Dismissed so that the next dialog is the only one over the editor.
        filters.dismiss();
        editor.findViewById(R.id.tv_adjust).performClick();
        BrightnessDialog adjust = dialog(editor, BrightnessDialog.class);
        ((SeekBar) adjust.requireView().findViewById(R.id.seekBar_light)).setProgress(140);
        screen("editor-adjust", editor, adjust);
        // Enter confirms the adjustment and closes the dialog before the sticker step.
        adjust.requireView().findViewById(R.id.iv_enter).performClick();
        editor.findViewById(R.id.tv_sticker).performClick();
        StickerDialog stickers = dialog(editor, StickerDialog.class);
        ((RecyclerView) stickers.requireView().findViewById(R.id.recycler_sticker)).findViewHolderForAdapterPosition(2).itemView.performClick();
        // Taken after a sticker row is tapped, so the screenshot shows the selection.
        screen("editor-sticker", editor, stickers);
        stickers.requireView().findViewById(R.id.iv_enter).performClick();
        idle();
        screen("editor", editor, null);
        // Saving only sets the editor's result, which Robolectric does not pass back by itself;
        // the next line hands its code and intent to MainActivity's receiveResult.
        editor.findViewById(R.id.tv_save).performClick();
        shadowOf(main).receiveResult(editorIntent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        answer("editImage", edited);
        // The answer is "success " followed by the edited file's path, which the push steps reuse.
        String editedPath = edited.answer.substring("success ".length());

        answer("playVideo", call("playVideo", "url", "https://example.org/case-intro.mp4", "isLocal", false));
        // Built from the intent that playVideo started; pausing and stopping it ends playback
        // before the web step.
        ActivityController<VideoPlayerActivity> video = Robolectric.buildActivity(VideoPlayerActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        screen("video", video.get(), null);
        video.pause().stop();
        answer("openWeb", call("openWeb", "url", "https://example.org/help", "title", "Help"));
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        screen("web", web, null);

        // Stays pending until a tag arrives. Width 240, height 416 and 4 colours describe the
        // image to send, and AUTH matches the code the tag is built with.
        MainActivityTest.Reply pushed = call("pushImage", "path", editedPath, "width", 240, "height", 416, "colors", 4, "authCode", AUTH);
        // An NfcA tag (false) that takes 180-byte packages, matching the second row of the paths
        // table below.
        PhoneCaseTag tag = new PhoneCaseTag(false, 180, AUTH);
        // Delivering the tag as a new intent is how MainActivity learns that a case was tapped.
        controller.newIntent(tag.intent());
        // Held in an array because a lambda cannot assign to a captured local variable.
        boolean[] shot = {false};
        // The push dialog is drawn once, at its first progress.
        LockSdkTest.until(() -> {
            PushDialog push = dialog(main, PushDialog.class);
            if (!shot[0] && push != null && push.progressBar.getProgress() > 0) {
                shot[0] = true;
                try {
                    screen("push-progress", main, push);
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }
            // Polling stops once the push call has any answer, whether success or failure.
            return pushed.answer != null;
        });
        print("pushImage 240x416 4 colours", pushed.answer);
        // Counts the bytes the tag received during the push.
        print("case received", tag.received().length + " bytes");

        // "0123" differs from the code the next tag is built with, and the reply is printed as it
        // comes.
        MainActivityTest.Reply mistaken = call("pushImage", "path", editedPath, "width", 240, "height", 416, "colors", 4, "authCode", "0123");
        controller.newIntent(new PhoneCaseTag(true, 180, AUTH).intent());
        answer("pushImage auth \"0123\"", mistaken);
        // The push dialog is still showing after this answer, so it is dismissed before the
        // firmware step.
        dialog(main, PushDialog.class).dismiss();

        // A known pattern of 1000 bytes, where (i*7+3) is cut to a byte: index 0 gives 3, index 36
        // gives 255 and index 37 gives 262, which wraps to 6. This lets the received copy be
        // compared byte for byte.
        byte[] firmware = new byte[1000];
        for (int i = 0; i < firmware.length; i++) {
            firmware[i] = (byte) (i * 7 + 3);
        }
        File firmwareFile = new File(context.getCacheDir(), "case-firmware.bin");
        try (FileOutputStream out = new FileOutputStream(firmwareFile)) {
            out.write(firmware);
        }
        MainActivityTest.Reply updated = call("updateFirmware", "path", firmwareFile.getPath(), "authCode", AUTH);
        ProgressDialogFragment progress = dialog(main, ProgressDialogFragment.class);
        screen("firmware-progress", main, progress);
        // The dialog's enter button is tapped first, and only then is the case's tag delivered to
        // carry the transfer.
        progress.requireView().findViewById(R.id.tv_enter).performClick();
        PhoneCaseTag updatedCase = new PhoneCaseTag(false, 180, AUTH);
        controller.newIntent(updatedCase.intent());
        answer("updateFirmware 1000 bytes", updated);
        // Arrays.equals compares content, so the printed value is true only if every byte arrived
        // in order.
        print("case received", updatedCase.received().length + " bytes, same as the file: "
                + java.util.Arrays.equals(firmware, updatedCase.received()));

        System.out.println("== The SDK on the case stand-in ==");
        PhoneCaseTag versioned = new PhoneCaseTag(true, 180, AUTH);
        // The version the IsoDep tag reports is set before the read.
        versioned.setVersion("SN62-HW01-0601");
        // READ_VERSION sends no data, so null and a size of 0x0 are passed.
        print("read version", sdk(versioned, ControlBuilder.READ_VERSION, null, 0, 0));
        // Values run 0 to 127, wrap to -128 and repeat every 256, so 1500 bytes span several
        // packages on each path.
        byte[] data = new byte[1500];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) i;
        }
        // Each row holds a label, a tag (true for IsoDep, false for NfcA, followed by its package
        // size), then the width and height of the refresh.
        Object[][] paths = {{"IsoDep", new PhoneCaseTag(true, 180, AUTH), 240, 416},
                {"NfcA 180-byte packages", new PhoneCaseTag(false, 180, AUTH), 240, 416},
                {"NfcA 200-byte packages", new PhoneCaseTag(false, 200, AUTH), 200, 300}};
        for (Object[] path : paths) {
            PhoneCaseTag onPath = (PhoneCaseTag) path[1];
            // The same 1500 bytes go over every path, so the printed byte counts can be compared
            // between rows.
            String outcome = sdk(onPath, ControlBuilder.REFRESH_SCREEN, data, (int) path[2], (int) path[3]);
            print("refresh over " + path[0], outcome + ", case received " + onPath.received().length + " bytes");
        }

        System.out.println("== A BLE scan hit through OtaDeviceScanner ==");
        scan();

        System.out.println("== PrintCipher's main ==");
        // Runs PrintCipher's own entry point with no arguments.
        PrintCipher.main(new String[0]);
    }

    // Builds one SDK run: the tag's intent, the recorder as listener, a control of the given type
    // with the shared auth code, the NFC screen category and the data. It then starts the run for
    // NFC_SCREEN_C2 at width x height and blocks until the recorder has an outcome, which it
    // returns.
    private String sdk(PhoneCaseTag tag, int type, byte[] data, int width, int height) throws InterruptedException {
        LockSdkTest.Recorder recorder = new LockSdkTest.Recorder();
        LockControlSdk.init(context).initSpec().nfcIntent(tag.intent()).lockControlListener(recorder)
                .control(new ControlBuilder.Builder().type(type).authCode(AUTH).build())
                .lockCategory(SdkSpecCreator.NFC_SCREEN).refreshData(data)
                .start(LockConstant.NFC_SCREEN_C2, width, height);
        LockSdkTest.await(recorder);
        return recorder.outcome;
    }

    private void scan() {
        BluetoothAdapter bluetooth = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // The shadow adapter is switched on so that startScan2 can register a scan.
        shadowOf(bluetooth).setEnabled(true);
        // A dynamic proxy implements OtaCallback without naming its other methods: only
        // onDeviceSearch prints anything, and every other callback returns null.
        OtaDeviceScanner scanner = new OtaDeviceScanner(context, (OtaCallback) java.lang.reflect.Proxy.newProxyInstance(
                OtaCallback.class.getClassLoader(), new Class<?>[]{OtaCallback.class}, (proxy, method, args) -> {
                    if (method.getName().equals("onDeviceSearch")) {
                        print("scan hit", ((BluetoothDevice) args[0]).getAddress() + " rssi " + args[1]
                                + ", " + ((byte[]) args[2]).length + " advertisement bytes");
                    }
                    return null;
                }));
        scanner.startScan2();
        byte[] advertisement = {0x02, 0x01, 0x06, 0x05, 0x09, 'C', 'a', 's', 'e'};
        // The callback list is copied first, since a callback may stop the scan and change the
        // list while it is being walked.
        for (ScanCallback callback : new ArrayList<>(shadowOf(bluetooth.getBluetoothLeScanner()).getScanCallbacks())) {
            // Every registered callback receives one hit from this device, with an RSSI of -58 and
            // a timestamp of 0.
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES,
                    new ScanResult(bluetooth.getRemoteDevice("11:22:33:44:55:66"), ScanRecord.parseFromBytes(advertisement), -58, 0));
        }
        scanner.stopScan2();
        // Prints how many scan callbacks are still registered; 0 shows that stopScan2 removed the
        // scan.
        print("scans left after stopScan2", shadowOf(bluetooth.getBluetoothLeScanner()).getScanCallbacks().size());
    }
}
