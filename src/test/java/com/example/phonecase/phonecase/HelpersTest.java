/*
 * Robolectric tests that call the app's helpers directly rather than through an activity. The
 * language, NFC, storage and decode checks assert at once, while the image picker and the picture
 * loader report through callbacks that append to the shared events list. await then waits until
 * enough entries have arrived, so each test reads events only after that wait. setUp initializes
 * MMKV before every test because the language, picker and storage checks read and write through
 * MMKVUtils. ShadowNfcFailing is swapped in for NfcAdapter only in the test that asks for it, and
 * its static flag is cleared again there.
 */
package com.example.phonecase.phonecase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.LocaleManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.LocaleList;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.fragment.app.FragmentActivity;

import com.example.phonecase.phonecase.filter.DragTouchListener;
import com.example.phonecase.phonecase.filter.MMKVUtils;
import com.example.phonecase.phonecase.utils.DataUtils;
import com.example.phonecase.phonecase.utils.SystemImagePicker;
import com.ixlatix.locksdk.LockSdkTest;
import com.tencent.mmkv.MMKV;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowNfcAdapter;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The app's helpers under the jobs: language table, NFC checks, the picker, dragging, storage and
 * image loading.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HelpersTest {
    /**
     * The Robolectric application, fetched anew for each test in setUp.
     */
    private Context context;
    /**
     * Collects callback results in arrival order: file lists or error messages from the picker,
     * "finish" from the drag listener, and bitmaps from the loader; tests compare whole contents,
     * so a stray entry fails them.
     */
    private final List<Object> events = new ArrayList<>();

    /**
     * An adapter whose state query fails, as a broken NFC service does.
     */
    @Implements(NfcAdapter.class)
    public static class ShadowNfcFailing extends ShadowNfcAdapter {
        /**
         * Static, so it outlives a test; the one test that sets it clears it in a finally block so
         * later tests see a working adapter.
         */
        static boolean died;

        /**
         * While died is set every state query throws, otherwise the answer comes from the enabled
         * flag ShadowNfcAdapter keeps.
         */
        @Implementation
        protected boolean isEnabled() {
            if (died) {
                throw new IllegalStateException("NFC service died");
            }
            return super.isEnabled();
        }
    }

    @Before
    public void setUp() {
        // MMKV must be initialized before any MMKVUtils call, or the stored language index and
        // values cannot be read or written.
        context = RuntimeEnvironment.getApplication();
        MMKV.initialize(context);
    }

    /**
     * Runs every task queued on the main looper, such as layout passes after requestLayout.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * count is a minimum, so extra events do not hold the wait up; the condition is checked
     * through LockSdkTest.until.
     */
    private void await(int count) throws InterruptedException {
        LockSdkTest.until(() -> events.size() >= count);
    }

    /**
     * An empty string here means no app locale is set, so the app follows the system language.
     */
    private String appLocales() {
        return context.getSystemService(LocaleManager.class).getApplicationLocales().toLanguageTags();
    }

    @Test
    public void theStoredLanguageIndexPicksFromTheTableWithFallbacks() {
        // A locale set beforehand shows what restoreLocale does when no usable index is stored:
        // the assertion expects fr to stay.
        context.getSystemService(LocaleManager.class).setApplicationLocales(LocaleList.forLanguageTags("fr"));
        LanguageHelper.restoreLocale(context);
        assertEquals("fr", appLocales());
        // The index is stored under the key restoreLocale reads; 2 resolves to Arabic.
        MMKVUtils.saveInt("languageCode", 2);
        LanguageHelper.restoreLocale(context);
        assertEquals("ar", appLocales());
        MMKVUtils.saveInt("languageCode", 11);
        LanguageHelper.restoreLocale(context);
        // Index 11 clears the app locales instead of keeping the previous ar, the fallback for an
        // index with no language.
        assertEquals("", appLocales());
    }

    @Test
    public void nfcThatIsAbsentCountsAsOn() {
        // A null adapter reads as disabled rather than throwing.
        assertFalse(NFCUtils.isAdapterEnabled(null));
        // The hardware flag is static in the shadow, so each NFC test sets it itself; with no
        // hardware openNFC reports true.
        ShadowNfcAdapter.setNfcHardwareExists(false);
        assertTrue(NFCUtils.openNFC(context));
    }

    @Test
    public void nfcThatIsOffIsSwitchedOn() {
        ShadowNfcAdapter.setNfcHardwareExists(true);
        // Both the hardware flag and the NFC feature are set so getDefaultAdapter hands back an
        // adapter.
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(context);
        // A fresh shadow adapter starts disabled.
        assertFalse(NFCUtils.isAdapterEnabled(adapter));
        // Off, then switched on through the hidden enable().
        assertTrue(NFCUtils.openNFC(context));
        // The adapter fetched before the call now reads enabled, so openNFC changed the state this
        // adapter reports.
        assertTrue(adapter.isEnabled());
    }

    @Test
    @Config(shadows = ShadowNfcFailing.class)
    public void aFailingNfcServiceCountsAsOff() {
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(context);
        // Enabled first, so the false answers below come only from the thrown exception, not from
        // NFC being off.
        shadowOf(adapter).setEnabled(true);
        ShadowNfcFailing.died = true;
        try {
            // The IllegalStateException from the dead service is turned into false by both helpers
            // instead of propagating.
            assertFalse(NFCUtils.isAdapterEnabled(adapter));
            assertFalse(NFCUtils.openNFC(context));
        } finally {
            ShadowNfcFailing.died = false;
        }
    }

    /**
     * A 40 by 30 red PNG in the cache directory; the loader test checks that width 40.
     */
    private File png(String name) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        File file = new File(context.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /**
     * The first file in the picker's copy folder, or null when the folder is missing or empty;
     * null shows that no copy was kept.
     */
    private File copies() {
        File[] files = new File(context.getCacheDir(), "selected_images").listFiles();
        return files == null || files.length == 0 ? null : files[0];
    }

    /**
     * Records both outcomes in events, the file list on success and the exception message on
     * error, so a test can check which one arrived.
     */
    private SystemImagePicker.Callback record() {
        return new SystemImagePicker.Callback() {
            @Override
            public void onSelected(List<File> files) {
                events.add(files);
            }

            @Override
            public void onError(Exception e) {
                events.add(e.getMessage());
            }
        };
    }

    /**
     * Builds a result like the system picker's: the first URI as data and every URI in the
     * ClipData; at least one URI is required, as uris[0] is read.
     */
    static Intent picked(Uri... uris) {
        Intent data = new Intent().setData(uris[0]);
        android.content.ClipData clip = android.content.ClipData.newRawUri(null, uris[0]);
        for (int i = 1; i < uris.length; i++) {
            clip.addItem(new android.content.ClipData.Item(uris[i]));
        }
        data.setClipData(clip);
        return data;
    }

    @Test
    public void thePickerTakesOnePickAtATimeAndTrimsToItsLimit() throws Exception {
        Activity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        SystemImagePicker picker = new SystemImagePicker();
        // The arguments are the request code 7 and a limit; a limit of 0 starts no picker.
        picker.launch(activity, 7, 0);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        picker.launch(activity, 7, 2);
        try {
            // A second launch while a pick is pending must throw IllegalStateException.
            picker.launch(activity, 7, 2);
            throw new AssertionError("a second pick was opened");
        } catch (IllegalStateException expected) {
            // one at a time
        }
        // The pending pick survives the activity being recreated.
        android.os.Bundle state = new android.os.Bundle();
        // saveState records the pending request so the new picker below knows request code 7 is
        // outstanding.
        picker.saveState(state);
        SystemImagePicker restored = new SystemImagePicker();
        restored.restoreState(state);
        // Request code 8 does not match the pending 7, so the result is declined with false and no
        // callback is made.
        assertFalse(restored.handleResult(activity, 8, Activity.RESULT_OK, null, record()));
        Uri[] three = {Uri.fromFile(png("a.png")), Uri.fromFile(png("b.png")), Uri.fromFile(png("c.png"))};
        // Three pictures against a limit of 2; the copy then runs in the background and reports
        // later.
        assertTrue(restored.handleResult(activity, 7, Activity.RESULT_OK, picked(three), record()));
        // A copy under way is not handed on to a picker recreated meanwhile.
        android.os.Bundle copying = new android.os.Bundle();
        restored.saveState(copying);
        SystemImagePicker recreated = new SystemImagePicker();
        recreated.restoreState(copying);
        // This launch only succeeds because the restored state holds no pending pick; a pending
        // one would throw as above.
        recreated.launch(activity, 7, 1);
        // The single event comes from the restored picker's copy.
        await(1);
        // Three picks trimmed to the limit of 2.
        assertEquals(2, ((List<?>) events.get(0)).size());
    }

    @Test
    public void thePickerRefusesNonImagesAndKeepsNoPartialCopies() throws Exception {
        Activity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // A provider on authority docs that reports text/plain for every URI, so the picker can
        // reject the file by its type before reading it.
        ShadowContentResolver.registerProviderInternal("docs", new ContentProvider() {
            @Override
            public boolean onCreate() {
                return true;
            }

            @Override
            public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
                return null;
            }

            @Override
            public String getType(Uri uri) {
                return "text/plain";
            }

            @Override
            public Uri insert(Uri uri, ContentValues values) {
                return null;
            }

            @Override
            public int delete(Uri uri, String selection, String[] selectionArgs) {
                return 0;
            }

            @Override
            public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
                return 0;
            }
        });
        Uri text = Uri.parse("content://docs/note");
        shadowOf(context.getContentResolver()).registerInputStream(text, new ByteArrayInputStream("hello".getBytes()));
        // A file URI with no type information, so only decoding can reject it.
        File notPicture = new File(context.getCacheDir(), "note.bin");
        try (FileOutputStream out = new FileOutputStream(notPicture)) {
            out.write("not a picture".getBytes());
        }
        SystemImagePicker picker = new SystemImagePicker();
        Uri good = Uri.fromFile(png("good.png"));

        picker.launch(activity, 3, 2);
        // One good picture and one text document; the whole pick fails with one error and the good
        // picture is not delivered.
        picker.handleResult(activity, 3, Activity.RESULT_OK, picked(good, text), record());
        await(1);
        picker.launch(activity, 3, 1);
        picker.handleResult(activity, 3, Activity.RESULT_OK, picked(Uri.fromFile(notPicture)), record());
        await(2);
        // Exactly two messages and no file list, so neither failing pick reported success.
        assertEquals(Arrays.asList("Selected file is not an image", "Selected image cannot be decoded"), events);
        // No copy remains, including the copy of good.png made during the first pick.
        assertNull(copies());

        // A large picture is decoded at the smallest halving that fits.
        Bitmap big = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        File bigFile = new File(context.getCacheDir(), "big.png");
        try (FileOutputStream out = new FileOutputStream(bigFile)) {
            big.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // 400 by 300 is 120000 pixels; one halving gives 200 by 150, which is 30000 pixels and
        // fits 40000, so the width is 200.
        assertEquals(200, SystemImagePicker.decodeImage(bigFile, 40000).getWidth());
        // 30000 pixels exceed 29999, so decoding halves again to 100 by 75, which is 7500 pixels.
        assertEquals(100, SystemImagePicker.decodeImage(bigFile, 29999).getWidth());
        try {
            // Bytes that are not a picture raise an IOException instead of yielding a null bitmap.
            SystemImagePicker.decodeImage(notPicture, 40000);
            throw new AssertionError("text was decoded");
        } catch (IOException expected) {
            // refused
        }
    }

    /**
     * Pointer ids run 0 to count minus 1 from the x, y pairs; the action is passed unchanged, so a
     * pointer index has to be encoded by the caller.
     */
    private static MotionEvent touch(int action, float... xy) {
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void dragMovesTheStickerAndKeepsItInsideItsParent() {
        Activity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        FrameLayout parent = new FrameLayout(activity);
        ImageView sticker = new ImageView(activity);
        // A 100 by 100 sticker in a 300 by 300 parent, laid out by hand so the parent's size is
        // known when the drag is clamped.
        parent.addView(sticker, new FrameLayout.LayoutParams(100, 100));
        activity.setContentView(parent, new FrameLayout.LayoutParams(300, 300));
        parent.measure(exactly(300), exactly(300));
        parent.layout(0, 0, 300, 300);
        DragTouchListener drag = new DragTouchListener(sticker);
        drag.setParentView(parent);

        drag.onTouch(sticker, touch(MotionEvent.ACTION_DOWN, 100, 100));
        drag.onTouch(sticker, touch(MotionEvent.ACTION_MOVE, 160, 130));
        // The translation equals the finger's movement from the down point, 160 minus 100 and 130
        // minus 100.
        assertEquals(60, sticker.getTranslationX(), 0);
        assertEquals(30, sticker.getTranslationY(), 0);
        drag.onTouch(sticker, touch(MotionEvent.ACTION_UP, 160, 130));

        drag.setOnDragListener(new DragTouchListener.OnDragListener() {
            @Override
            public void onDragging(android.view.View view) {
            }

            @Override
            public void onDraggingDelete(android.view.View view, boolean isDelete) {
            }

            @Override
            public void onDragFinish(android.view.View view) {
                events.add("finish");
            }

            @Override
            public void onScale(android.view.View view, android.graphics.Matrix matrix) {
            }
        });
        drag.onTouch(sticker, touch(MotionEvent.ACTION_DOWN, 100, 100));
        // Unclamped this would move to 360 and -270.
        drag.onTouch(sticker, touch(MotionEvent.ACTION_MOVE, 400, -200));
        // The clamp keeps 2 pixels inside the parent: 300 minus 100 minus 2 gives 198 on the
        // right, and 2 is the top limit.
        assertEquals(198, sticker.getTranslationX(), 0);
        assertEquals(2, sticker.getTranslationY(), 0);
        drag.onTouch(sticker, touch(MotionEvent.ACTION_UP, 400, -200));
        // A second UP with no drag under way reports nothing, so events holds a single finish; the
        // first drag reported nothing because no listener was set yet.
        drag.onTouch(sticker, touch(MotionEvent.ACTION_UP, 400, -200));
        assertEquals(Arrays.asList("finish"), events);

        // With neither a listener nor a parent the view just follows the finger.
        DragTouchListener loose = new DragTouchListener(sticker);
        loose.onTouch(sticker, touch(MotionEvent.ACTION_DOWN, 0, 0));
        loose.onTouch(sticker, touch(MotionEvent.ACTION_MOVE, 5, 5));
        // 198 plus 5 gives 203, past the 198 limit, so without a parent there is no clamp.
        assertEquals(203, sticker.getTranslationX(), 0);
    }

    /**
     * An EXACTLY measure spec, so the parent is measured at exactly the given size.
     */
    private static int exactly(int size) {
        return android.view.View.MeasureSpec.makeMeasureSpec(size, android.view.View.MeasureSpec.EXACTLY);
    }

    @Test
    public void aPinchScalesTheStickerAndAFingerPairDoesNotDragIt() {
        Activity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        FrameLayout parent = new FrameLayout(activity);
        ImageView sticker = new ImageView(activity);
        sticker.setImageResource(R.mipmap.ic_sticker_1);
        // MATRIX scale type makes the pinch show in the image matrix checked below.
        sticker.setScaleType(ImageView.ScaleType.MATRIX);
        parent.addView(sticker, new FrameLayout.LayoutParams(200, 200));
        activity.setContentView(parent);
        // Lets the activity lay out the sticker at 200 by 200 before touches arrive.
        idle();
        DragTouchListener drag = new DragTouchListener(sticker);
        drag.setParentView(parent);

        drag.onTouch(sticker, touch(MotionEvent.ACTION_DOWN, 100, 500));
        // ACTION_POINTER_DOWN with pointer index 1 encoded in the action bits, the second finger
        // landing.
        int secondDown = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
        drag.onTouch(sticker, touch(secondDown, 100, 500, 500, 500));
        for (int step = 1; step <= 10; step++) {
            // The fingers start 400 apart and spread 20 more each step, ending 600 apart; the
            // first finger moves left all the way to 0.
            drag.onTouch(sticker, touch(MotionEvent.ACTION_MOVE, 100 - 10 * step, 500, 500 + 10 * step, 500));
            if (step == 5) {
                // A layout pass in mid-pinch resizes the view; the pinch goes on from there.
                parent.requestLayout();
                idle();
            }
        }
        // The first finger's leftward travel did not translate the sticker, so two-finger moves
        // are not treated as a drag.
        assertEquals(0, sticker.getTranslationX(), 0);
        float[] values = new float[9];
        sticker.getImageMatrix().getValues(values);
        assertTrue(values[android.graphics.Matrix.MSCALE_X] > 1.2f);
        // The view takes the new size on the next layout pass.
        parent.requestLayout();
        idle();
        // Width should equal the matrix scale times the original 200, give or take 2 pixels.
        assertEquals(values[android.graphics.Matrix.MSCALE_X] * 200, sticker.getLayoutParams().width, 2);
    }

    @Test
    public void storedValuesAndMapsFallBackToTheirDefaults() {
        assertEquals("none", MMKVUtils.getString("absent", "none"));
        // The one-argument getString answers null for an absent key.
        assertNull(MMKVUtils.getString("absent"));
        assertEquals(7, MMKVUtils.getInt("absent", 7));
        assertEquals(Long.valueOf(9), MMKVUtils.getLong("absent", 9L));
        assertTrue(MMKVUtils.getBoolean("absent", true));
        MMKVUtils.saveLong("kept", 5L);
        MMKVUtils.saveBoolean("flag", false);
        assertEquals(Long.valueOf(5), MMKVUtils.getLong("kept", 9L));
        // A stored false wins over the default true, so stored values are not mixed up with
        // missing ones.
        assertFalse(MMKVUtils.getBoolean("flag", true));

        Map<String, String> map = new HashMap<>();
        map.put("n", "12");
        map.put("empty", null);
        // A null map yields the default instead of throwing.
        assertEquals("d", DataUtils.getMapWithDefault(null, "n", "d"));
        // A key mapped to null yields the default just like a missing key.
        assertEquals("d", DataUtils.getMapWithDefault(map, "empty", "d"));
        assertEquals("12", DataUtils.getMapWithDefault(map, "n", "d"));
        // The stored string "12" is parsed to the int 12.
        assertEquals(12, DataUtils.getMapWithDefaultInt(map, "n", 3));
        assertEquals(3, DataUtils.getMapWithDefaultInt(map, "missing", 3));
    }

    @Test
    public void glideLoadsAPictureIntoTheViewAndHandsItOn() throws Exception {
        Activity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ImageView view = new ImageView(activity);
        // Loads the 40 by 30 PNG by its path into the view and passes the bitmap to events::add.
        GlideImageLoader.loadBitmap(activity, png("glide.png").getPath(), view, events::add);
        // Loading finishes asynchronously, so the test waits for the callback.
        await(1);
        assertEquals(40, ((Bitmap) events.get(0)).getWidth());
        // The bitmap handed to the callback is the one the view shows.
        assertEquals(events.get(0), ((BitmapDrawable) view.getDrawable()).getBitmap());
    }
}
