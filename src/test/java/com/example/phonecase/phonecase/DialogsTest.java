/*
 * Tests the app's dialog fragments, each shown on a plain FragmentActivity through show(), which
 * commits the dialog, idles the main looper and lays its view out by hand. Listeners append to the
 * shared picked list, so the assertions check both what each listener received and in what order.
 * MMKV is initialized in setUp because the PushDialog test stores values through MMKVUtils.
 * FilterActivity's static bitmap is set before any FilterDialog is shown. After a closing control
 * is tapped, idle() has to run before isAdded reports false.
 */
package com.example.phonecase.phonecase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.example.phonecase.phonecase.filter.BrightnessDialog;
import com.example.phonecase.phonecase.filter.FilterActivity;
import com.example.phonecase.phonecase.filter.FilterDialog;
import com.example.phonecase.phonecase.filter.MMKVUtils;
import com.example.phonecase.phonecase.filter.StickerDialog;
import com.tencent.mmkv.MMKV;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DialogsTest {
    private FragmentActivity activity;
    /**
     * JUnit makes a new instance for each test, so this list starts empty every time.
     */
    private final List<Object> picked = new ArrayList<>();

    @Before
    public void setUp() {
        // setup takes the activity through its lifecycle to resumed, so it can host dialogs.
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        MMKV.initialize(activity);
    }

    private View show(DialogFragment dialog) {
        // Every dialog uses the tag "dialog", which the last test looks up to confirm removal.
        dialog.show(activity.getSupportFragmentManager(), "dialog");
        // Idling commits the show transaction, so requireView has a view to return.
        shadowOf(Looper.getMainLooper()).idle();
        View root = dialog.requireView();
        // Dialog windows are not laid out by the host, so lists get their rows from this pass.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST));
        // The height is whatever the content measured, up to 800 px.
        root.layout(0, 0, 480, root.getMeasuredHeight());
        return root;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void brightnessDialogHandsEachModesValueToItsListener() {
        BrightnessDialog dialog = BrightnessDialog.newInstance();
        dialog.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                picked.add(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        dialog.setOnClickListener(v -> picked.add("enter"));
        View root = show(dialog);
        SeekBar bar = root.findViewById(R.id.seekBar_light);
        // The text shows half the bar's value, so 150 reads as "75".
        bar.setProgress(150);
        assertEquals("75", ((TextView) root.findViewById(R.id.tv_progress)).getText().toString());
        root.findViewById(R.id.radio_btn_contrast).performClick();
        // Each mode keeps its own value, and contrast shows 100 when first selected.
        assertEquals(100, bar.getProgress());
        bar.setProgress(40);
        root.findViewById(R.id.radio_btn_saturation).performClick();
        bar.setProgress(20);
        // Reset returns the current mode, saturation, to 100 (shown as "50") and undoes the 20.
        root.findViewById(R.id.iv_reset).performClick();
        assertEquals("50", ((TextView) root.findViewById(R.id.tv_progress)).getText().toString());
        root.findViewById(R.id.iv_enter).performClick();
        idle();
        // After enter, each mode reports its own value: light 150, contrast 40 and saturation 100.
        assertEquals(150, dialog.getLightProgress());
        assertEquals(40, dialog.getContrastProgress());
        assertEquals(100, dialog.getSaturationProgress());
        assertEquals("enter", picked.get(picked.size() - 1));
        // The listener saw 40 while the contrast bar moved.
        assertTrue(picked.contains(40));
        // Enter both calls the listener and removes the dialog.
        assertFalse(dialog.isAdded());
    }

    @Test
    public void filterDialogHandsTheTappedRowToItsListener() {
        // FilterActivity's statics are reset here so that a previous test leaves no bitmap or
        // index behind.
        FilterActivity.filterBitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        FilterActivity.filterIndex = 0;
        FilterDialog dialog = FilterDialog.newInstance();
        dialog.setOnItemClickListener((view, position) -> picked.add(position));
        View root = show(dialog);
        RecyclerView list = root.findViewById(R.id.recycler_filter);
        // The list offers nine filters.
        assertEquals(9, list.getAdapter().getItemCount());
        RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(3);
        assertEquals(activity.getString(R.string.filter_wm), ((TextView) row.itemView.findViewById(R.id.tv_filter_name)).getText().toString());
        row.itemView.findViewById(R.id.iv_content_img).performClick();
        // The listener gets the row position, 3, while filterIndex becomes 2, so the stored index
        // is one less than the tapped row.
        assertEquals(3, picked.get(0));
        assertEquals(2, FilterActivity.filterIndex);
    }

    @Test
    public void stickerDialogConfirmsTheTappedSticker() {
        StickerDialog dialog = StickerDialog.newInstance();
        dialog.setOnClickListener(v -> picked.add(dialog.getFinalRes()));
        View root = show(dialog);
        RecyclerView list = root.findViewById(R.id.recycler_sticker);
        // Position 4 is the fifth row, so getFinalRes reports ic_sticker_5 once enter is tapped.
        list.findViewHolderForAdapterPosition(4).itemView.performClick();
        root.findViewById(R.id.iv_enter).performClick();
        idle();
        assertEquals(R.mipmap.ic_sticker_5, picked.get(0));
        assertFalse(dialog.isAdded());
    }

    @Test
    public void theStickerAndFilterBackControlsReportACancel() {
        FilterActivity.filterBitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        StickerDialog sticker = StickerDialog.newInstance();
        sticker.setOnCancelClickListener(v -> picked.add("sticker"));
        // The sticker dialog's back control has the id back, while the filter dialog's is iv_back.
        show(sticker).findViewById(R.id.back).performClick();
        FilterDialog filter = FilterDialog.newInstance();
        filter.setOnCancelClickListener(v -> picked.add("filter"));
        show(filter).findViewById(R.id.iv_back).performClick();
        idle();
        // The order matters: the sticker cancel must be reported before the filter cancel.
        assertEquals(Arrays.asList("sticker", "filter"), picked);
        assertFalse(sticker.isAdded());
        assertFalse(filter.isAdded());
    }

    @Test
    public void pushDialogShowsProgressAndItsCancelCloses() {
        PushDialog dialog = PushDialog.newInstance();
        dialog.setOnCancelClickListener(v -> picked.add("cancel"));
        View root = show(dialog);
        dialog.setProgress(42);
        // Progress is shown as a percentage, with the bar set to the same number.
        assertEquals("42%", ((TextView) root.findViewById(R.id.tv_progress)).getText().toString());
        assertEquals(42, dialog.progressBar.getProgress());
        assertEquals(View.VISIBLE, root.findViewById(R.id.ll1).getVisibility());
        root.findViewById(R.id.btn_cancel).performClick();
        idle();
        assertEquals("cancel", picked.get(0));
        assertFalse(dialog.isAdded());
    }

    @Test
    public void pushDialogFollowsTheCasesVersion() {
        // The version is stored under the "version" key before the dialog is made, so it is read
        // when the dialog is shown.
        MMKVUtils.saveString("version", "SN60-HW02");
        PushDialog sn60 = PushDialog.newInstance();
        View root = show(sn60);
        TextView title = root.findViewById(R.id.tv1);
        assertEquals(activity.getString(R.string.dialog_nfc_title_hw), title.getText().toString());
        int ringBefore = root.findViewById(R.id.ll1).getVisibility();
        // An SN60 case ignores progress below 10.
        sn60.setProgress(9);
        assertEquals(ringBefore, root.findViewById(R.id.ll1).getVisibility());
        // The bar also stays at 0.
        assertEquals(0, sn60.progressBar.getProgress());
        sn60.setProgress(10);
        assertEquals(10, sn60.progressBar.getProgress());
        // Progress of 10 is accepted and switches the title to the second text.
        assertEquals(activity.getString(R.string.dialog_nfc_title_hw2), title.getText().toString());
        sn60.dismiss();

        // Clearing version makes the dialog use the version inside the stored phoneCaseInfo JSON.
        MMKVUtils.saveString("version", "");
        MMKVUtils.saveString("phoneCaseInfo", "{\"version\":\"SN62-HW01\"}");
        PushDialog sn62 = PushDialog.newInstance();
        View sn62Root = show(sn62);
        sn62.setProgress(5);
        // An SN62 case accepts progress below 10 and also shows the second title.
        assertEquals(5, sn62.progressBar.getProgress());
        assertEquals(activity.getString(R.string.dialog_nfc_title_hw2), ((TextView) sn62Root.findViewById(R.id.tv1)).getText().toString());
        sn62.dismiss();

        // With both keys empty, neither rule applies: the title stays the same and the status
        // reads transmitting.
        MMKVUtils.saveString("phoneCaseInfo", "");
        PushDialog other = PushDialog.newInstance();
        View otherRoot = show(other);
        String before = ((TextView) otherRoot.findViewById(R.id.tv1)).getText().toString();
        other.setProgress(100);
        assertEquals(before, ((TextView) otherRoot.findViewById(R.id.tv1)).getText().toString());
        assertEquals(activity.getString(R.string.transmitting_data), ((TextView) otherRoot.findViewById(R.id.tv_status)).getText().toString());
    }

    @Test
    public void progressDialogEnterShowsTheBar() {
        ProgressDialogFragment dialog = new ProgressDialogFragment("Update");
        dialog.setOnEnterClickListener(v -> picked.add("enter"));
        View root = show(dialog);
        assertEquals("Update", ((TextView) root.findViewById(R.id.tv_content)).getText().toString());
        root.findViewById(R.id.tv_enter).performClick();
        // The progress is set only after enter has been tapped, which revealed the bar.
        dialog.updateProgress(30);
        ProgressBar bar = root.findViewById(R.id.progressBar);
        assertEquals("enter", picked.get(0));
        assertEquals(View.VISIBLE, bar.getVisibility());
        // INVISIBLE hides the enter button but keeps its space in the layout.
        assertEquals(View.INVISIBLE, root.findViewById(R.id.tv_enter).getVisibility());
        assertEquals(30, bar.getProgress());
    }

    @Test
    public void progressDialogKeepsItsTextWhenTheActivityIsRecreated() {
        // A separate controller is needed because the test recreates the activity.
        ActivityController<FragmentActivity> controller = Robolectric.buildActivity(FragmentActivity.class).setup();
        new ProgressDialogFragment("Update").show(controller.get().getSupportFragmentManager(), "firmware");
        idle();
        // The fragment manager rebuilds the fragment through its empty constructor, so the text
        // checked here has to come from state the fragment saved.
        DialogFragment restored = (DialogFragment) controller.recreate().get().getSupportFragmentManager().findFragmentByTag("firmware");
        idle();
        assertEquals("Update", ((TextView) restored.requireView().findViewById(R.id.tv_content)).getText().toString());
    }

    @Test
    public void enterCloseDialogConfirmCallsTheListenerAndCancelDoesNot() {
        EnterCloseDialogFragment dialog = EnterCloseDialogFragment.newInstance("Turn NFC on?", "No", "Yes");
        dialog.setOnClickListener(v -> picked.add("confirm"));
        View root = show(dialog);
        assertEquals("Turn NFC on?", ((TextView) root.findViewById(R.id.tv_content)).getText().toString());
        root.findViewById(R.id.tv_confirm).performClick();
        idle();
        assertEquals("confirm", picked.get(0));
        assertFalse(dialog.isAdded());

        EnterCloseDialogFragment second = EnterCloseDialogFragment.newInstance("Turn NFC on?", "No", "Yes");
        second.setOnClickListener(v -> picked.add("confirm"));
        View secondRoot = show(second);
        ((TextView) secondRoot.findViewById(R.id.tv_cancel)).performClick();
        idle();
        // Cancel leaves picked with its one entry and removes the fragment, so the lookup by tag
        // finds nothing.
        assertEquals(1, picked.size());
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("dialog"));
    }
}
