/*
 * Connects one Flutter method channel to native work: an NFC check, locale, a camera preview,
 * picking and editing images, playing video, opening web pages, and pushing an image or firmware
 * to the case through the lock SDK. Calls that finish later keep their MethodChannel.Result in a
 * field. onActivityResult or the SDK callbacks answer it later and then clear the field, so each
 * result is answered once. A push waits for the next NFC tag after pushImage. A firmware update
 * waits for the user to confirm its dialog and then for the next tag. The SDK reports through
 * onOperate, onRefreshStatusSuccess and onFailed, which check for a pending push before a pending
 * firmware update.
 */
package com.example.phonecase.phonecase;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;

import com.example.phonecase.phonecase.camera.CameraUtils;
import com.example.phonecase.phonecase.filter.FilterActivity;
import com.example.phonecase.phonecase.utils.ImageModUtils;
import com.example.phonecase.phonecase.utils.SystemImagePicker;
import com.example.phonecase.phonecase.web.WebViewActivity;
import com.google.common.util.concurrent.ListenableFuture;
import com.ixlatix.locksdk.ControlBuilder;
import com.ixlatix.locksdk.LockControlSdk;
import com.ixlatix.locksdk.SdkSpecCreator;
import com.ixlatix.locksdk.command.LockConstant;
import com.ixlatix.locksdk.listenner.RefreshStatusListener;
import com.ixlatix.locksdk.nfc.BitmapDither;
import com.tencent.mmkv.MMKV;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutionException;

import io.flutter.embedding.android.FlutterFragmentActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodChannel;
import okio.Okio;

/**
 * The start of the native side: answers the Dart side on one method channel, and receives the
 * case's NFC tag in onNewIntent for a pending push or firmware update.
 */
public class MainActivity extends FlutterFragmentActivity implements RefreshStatusListener {
    /**
     * The Dart side must open its channel under this same name, or no call arrives.
     */
    public static final String CHANNEL = "com.example.phonecase.phonecase/native";
    private static final int PICK_IMAGE_REQUEST = 1001;
    private static final int EDIT_IMAGE_REQUEST = 1002;
    /**
     * Pixel cap passed to decodeImage for edited and pushed pictures: 12,000,000 pixels.
     */
    private static final long MAX_PIXELS = 4000L * 3000L;
    /**
     * Firmware is sent in 200-byte parts, so a 1,050-byte file becomes 6 parts and the last holds
     * 50 bytes.
     */
    private static final int OTA_PART_SIZE = 200;

    /**
     * Its state is saved and restored with the activity, so a pick started before the activity was
     * recreated can still be matched in onActivityResult.
     */
    private final SystemImagePicker imagePicker = new SystemImagePicker();
    private ListenableFuture<ProcessCameraProvider> cameraProviderFuture;
    private ProcessCameraProvider cameraProvider;
    private PreviewView previewView;

    private MethodChannel.Result pickResult;
    private MethodChannel.Result editResult;
    // Set while a push or a firmware update waits for the case or for the SDK's answer.
    private MethodChannel.Result pushResult;
    private MethodChannel.Result firmwareResult;
    private PushDialog pushDialog;
    private ProgressDialogFragment progressDialog;
    private Bitmap pushBitmap;
    /**
     * Captured by pushImage and read only when a tag arrives in onNewIntent.
     */
    private int pushWidth, pushHeight, pushColors;
    private String authCode;
    private List<byte[]> otaData;
    /**
     * Set only when the firmware dialog's confirm button is tapped, and cleared as soon as a tag
     * starts the update.
     */
    private boolean firmwareArmed = false;

    public static void start(Context context) {
        context.startActivity(new Intent(context, MainActivity.class));
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        MMKV.initialize(this);
        LanguageHelper.restoreLocale(this);
        super.onCreate(savedInstanceState);
        imagePicker.restoreState(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        imagePicker.saveState(outState);
    }

    @Override
    public void configureFlutterEngine(@NonNull FlutterEngine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);
        // Each branch answers result at once, or stores it in a field for a later callback; a
        // method name not listed gets notImplemented.
        new MethodChannel(flutterEngine.getDartExecutor(), CHANNEL).setMethodCallHandler((call, result) -> {
            switch (call.method) {
                case "checkNfc":
                    result.success(NFCUtils.checkNfc(this));
                    break;
                case "setLanguage":
                    LanguageHelper.setLocale(this, call.argument("name"));
                    result.success(null);
                    break;
                case "getLanguage":
                    result.success(LanguageHelper.currentLocale(this).toLanguageTag());
                    break;
                case "openCamera":
                    openCamera(result);
                    break;
                case "pickImage":
                    pickImage(call.argument("limit"), result);
                    break;
                case "editImage":
                    editImage(call.argument("path"), result);
                    break;
                case "playVideo":
                    // Boolean.TRUE.equals treats a missing or null isLocal as false.
                    VideoPlayerActivity.start(this, call.argument("url"), Boolean.TRUE.equals(call.argument("isLocal")));
                    result.success(null);
                    break;
                case "openWeb":
                    WebViewActivity.start(this, call.argument("url"), call.argument("title"));
                    result.success(null);
                    break;
                case "pushImage":
                    // width, height and colors are unboxed to int by pushImage's signature, so a
                    // call missing any of them throws NullPointerException here; type may be null.
                    pushImage(call.argument("path"), call.argument("width"), call.argument("height"),
                            call.argument("colors"), call.argument("authCode"), call.argument("type"), result);
                    break;
                case "updateFirmware":
                    updateFirmware(call.argument("path"), call.argument("authCode"), result);
                    break;
                default:
                    result.notImplemented();
                    break;
            }
        });
    }

    private void openCamera(MethodChannel.Result result) {
        // The preview view and the provider future are created on the first call and reused after
        // that. CameraUtils receives the provider from the previous call, which is null on the
        // first call.
        if (previewView == null) {
            previewView = new PreviewView(this);
            addContentView(previewView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            cameraProviderFuture = ProcessCameraProvider.getInstance(this);
        }
        CameraUtils.openCamera(this, cameraProviderFuture, previewView, cameraProvider);
        try {
            // get() waits until the provider is ready; the provider is then kept for the next
            // call.
            cameraProvider = cameraProviderFuture.get();
            result.success(true);
        } catch (ExecutionException | InterruptedException e) {
            result.error("CAMERA_FAILED", e.getMessage(), null);
        }
    }

    private void pickImage(Integer limit, MethodChannel.Result result) {
        // The picker gives no callback for a limit below 1, so that case is answered here.
        if (limit == null || limit < 1) {
            result.success(new ArrayList<String>());
            return;
        }
        try {
            imagePicker.launch(this, PICK_IMAGE_REQUEST, limit);
            // Stored only after launch succeeds, so a launch that throws leaves no pending pick.
            pickResult = result;
        } catch (RuntimeException e) {
            result.error("PICK_FAILED", e.getMessage(), null);
        }
    }

    private void editImage(String path, MethodChannel.Result result) {
        try {
            // The picture goes to FilterActivity through its static field and not through the
            // intent, so it must be set before the activity starts.
            FilterActivity.filterBitmap = SystemImagePicker.decodeImage(new File(path), MAX_PIXELS);
        } catch (IOException e) {
            result.error("EDIT_FAILED", e.getMessage(), null);
            return;
        }
        editResult = result;
        startActivityForResult(new Intent(this, FilterActivity.class), EDIT_IMAGE_REQUEST);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The picker reports whether the request code was its own. Only when it was not is the
        // code checked against the edit request.
        boolean handled = imagePicker.handleResult(this, requestCode, resultCode, data, new SystemImagePicker.Callback() {
            @Override
            public void onSelected(List<File> files) {
                List<String> paths = new ArrayList<>();
                for (File file : files) {
                    paths.add(file.getAbsolutePath());
                }
                // Paths are absolute, in the order the picker returned the files. The field is
                // cleared so a later result cannot answer this call twice.
                pickResult.success(paths);
                pickResult = null;
            }

            @Override
            public void onError(Exception e) {
                pickResult.error("PICK_FAILED", e.getMessage(), null);
                pickResult = null;
            }
        });
        if (!handled && requestCode == EDIT_IMAGE_REQUEST && editResult != null) {
            // Sends the edited file's path, or null when the editor was cancelled or returned no
            // data.
            editResult.success(resultCode == RESULT_OK && data != null ? data.getStringExtra("path") : null);
            editResult = null;
        }
    }

    private void pushImage(String path, int width, int height, int colors, String authCode, Integer type, MethodChannel.Result result) {
        if (!NFCUtils.checkNfc(this)) {
            result.error("NFC_DISABLED", getString(R.string.nfc_function_open_hit), null);
            return;
        }
        try {
            pushBitmap = SystemImagePicker.decodeImage(new File(path), MAX_PIXELS);
        } catch (IOException e) {
            result.error("PUSH_FAILED", e.getMessage(), null);
            return;
        }
        pushWidth = width;
        pushHeight = height;
        pushColors = colors;
        this.authCode = authCode;
        pushResult = result;
        // A null type gets the dialog's default layout.
        pushDialog = type == null ? PushDialog.newInstance() : PushDialog.newInstance(type);
        // Cancelling drops the bitmap, so a tag that arrives later no longer pushes anything.
        pushDialog.setOnCancelClickListener(v -> {
            pushBitmap = null;
            answerPush("CANCELLED", getString(R.string.cancel));
        });
        pushDialog.show(getSupportFragmentManager(), "push");
    }

    private void updateFirmware(String path, String authCode, MethodChannel.Result result) {
        byte[] firmware;
        try {
            // The whole firmware file is read into memory before it is split.
            firmware = Okio.buffer(Okio.source(new File(path))).readByteArray();
        } catch (IOException e) {
            result.error("FIRMWARE_FAILED", e.getMessage(), null);
            return;
        }
        otaData = new ArrayList<>();
        for (int offset = 0; offset < firmware.length; offset += OTA_PART_SIZE) {
            // copyOfRange stops at the end of the file, so only the last part can be shorter than
            // 200 bytes.
            otaData.add(Arrays.copyOfRange(firmware, offset, Math.min(firmware.length, offset + OTA_PART_SIZE)));
        }
        this.authCode = authCode;
        firmwareResult = result;
        progressDialog = new ProgressDialogFragment(getString(R.string.firmware_hint));
        // The case is only listened for once the user has confirmed.
        progressDialog.setOnEnterClickListener(v -> firmwareArmed = true);
        progressDialog.show(getSupportFragmentManager(), "firmware");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Intents that carry no NFC tag are ignored.
        if (intent.getParcelableExtra(NfcAdapter.EXTRA_TAG) == null) {
            return;
        }
        // A pending push takes the tag before a firmware update does.
        if (pushResult != null && pushBitmap != null) {
            // The picture is scaled to the case's width and height and then dithered; the last
            // argument depends on whether six colours were asked for.
            Bitmap bmp = BitmapDither.convert(BitmapDither.scale(pushBitmap, pushWidth, pushHeight), true, pushWidth, pushHeight, pushColors == 6 ? 3 : 2);
            // Cleared right away, so a second tag does not push the same picture again.
            pushBitmap = null;
            SdkSpecCreator creator = lockSdk(intent, new ControlBuilder.Builder().type(ControlBuilder.REFRESH_SCREEN).authCode(authCode).build());
            // With six colours the data goes in as bytes from ImageModUtils; any other count hands
            // the bitmap to the SDK.
            if (pushColors == 6) {
                creator.refreshData(ImageModUtils.bitmapToBytes(bmp, 6, 0, 0, 0, 0));
            } else {
                creator.bitmapData(bmp, pushWidth, pushHeight);
            }
            creator.start(LockConstant.NFC_SCREEN_C2, pushWidth, pushHeight);
        } else if (firmwareArmed && firmwareResult != null) {
            // Disarmed before starting, so a second tag during the update does not start it again
            // without a new confirm.
            firmwareArmed = false;
            lockSdk(intent, new ControlBuilder.Builder().type(ControlBuilder.OTA).authCode(authCode)
                    .otaData(otaData).otaDataCount(otaData.size()).build())
                    .start(LockConstant.NFC_SCREEN_C2, 0, 0);
        }
    }

    /**
     * Shared SDK setup for push and firmware: this activity receives the callbacks, and the given
     * control decides the operation.
     */
    private SdkSpecCreator lockSdk(Intent intent, ControlBuilder control) {
        return LockControlSdk.init(this).initSpec().nfcIntent(intent).lockControlListener(this)
                .control(control).lockCategory(SdkSpecCreator.NFC_SCREEN);
    }

    @Override
    public void onOperate(int code, String message) {
        // The null checks let step reports arrive with no dialog open without throwing.
        if (code == LockConstant.LOCK_CONTROL_STEP_CONNECTING && pushDialog != null) {
            pushDialog.setImageView(R.mipmap.ic_nfc_loading2);
        } else if (code == LockConstant.LOCK_CONTROL_STEP_OPERRATION && pushDialog != null) {
            pushDialog.setImageView(R.mipmap.ic_nfc_load_gif2);
        } else if (code == LockConstant.LOCK_CONTROL_DATA_PROGRESS && pushDialog != null) {
            // Progress comes as text and is parsed as a double, then truncated: "42.7" gives 42.
            pushDialog.setProgress((int) Double.parseDouble(message));
        } else if (code == ControlBuilder.OTA_PROGRESS && progressDialog != null) {
            progressDialog.updateProgress((int) Double.parseDouble(message));
        }
    }

    @Override
    public void onRefreshStatusSuccess() {
        // A push, when pending, closes its dialog and answers true. Otherwise a pending firmware
        // update does the same with its own dialog.
        if (pushResult != null) {
            pushDialog.dismissAllowingStateLoss();
            pushResult.success(true);
            pushResult = null;
            pushDialog = null;
        } else if (firmwareResult != null) {
            progressDialog.dismissAllowingStateLoss();
            firmwareResult.success(true);
            firmwareResult = null;
            progressDialog = null;
        }
    }

    @Override
    public void onFailed(int code, String message) {
        // Unlike the firmware branch, the push dialog stays open; only the Dart call is answered
        // with the SDK's code and message.
        if (pushResult != null) {
            // The dialog stays with a red title until the user closes it.
            pushDialog.setTitle(getString(R.string.push_failed), true);
            answerPush(String.valueOf(code), message);
        } else if (firmwareResult != null) {
            progressDialog.dismissAllowingStateLoss();
            firmwareResult.error(String.valueOf(code), message, null);
            firmwareResult = null;
            progressDialog = null;
        }
    }

    /**
     * Does nothing once the push has been answered, so a cancel after a failure sends no second
     * reply.
     */
    private void answerPush(String code, String message) {
        if (pushResult != null) {
            pushResult.error(code, message, null);
            pushResult = null;
        }
    }
}
