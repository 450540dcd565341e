/*
 * Abstract base for NFC lock operations. It builds NfcA or IsoDep objects from the tag carried in
 * SdkSpec's intent, connects them, and reports progress, failure and success to SdkSpec's current
 * listener. Every notification is posted to a handler on the main looper, so listeners run on the
 * UI thread whatever thread the subclass uses. Both failure and success close the tag technologies
 * before calling back, which ends the operation.
 */
package com.ixlatix.locksdk.nfc;

import android.content.Context;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.nfc.tech.NfcA;
import android.nfc.tech.NfcV;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.ixlatix.locksdk.R;
import com.ixlatix.locksdk.SdkSpec;
import com.ixlatix.locksdk.Utils.FileUtils;
import com.ixlatix.locksdk.command.LockConstant;
import com.ixlatix.locksdk.listenner.LockControlListener;
import com.ixlatix.locksdk.listenner.LockReadVersionListener;
import com.ixlatix.locksdk.listenner.LockSaveKeyListener;
import com.ixlatix.locksdk.listenner.RefreshStatusListener;
import com.ixlatix.locksdk.listenner.ResultStringListener;
import com.ixlatix.locksdk.listenner.WriteResultListener;

public abstract class NfcLockController {
    /**
     * Filled lazily by the getters and kept afterwards; closeTags closes these objects but does
     * not clear the fields.
     */
    public NfcA nfcA;
    public NfcV nfcV;
    public SdkSpec sdkSpec = SdkSpec.getInstance();
    public IsoDep isoDep;
    public Context context;
    public MainHandler handler;

    /**
     * Only post is used with this handler, so handleMessage is left empty.
     */
    public static class MainHandler extends Handler {
        public MainHandler() {
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
        }
    }

    public NfcLockController(Context context) {
        // Keeping the application context means the controller does not hold on to the caller's
        // Activity.
        this.context = context.getApplicationContext();
        this.handler = new MainHandler();
    }

    public boolean connectNfcA() {
        // The step notice is posted rather than delivered at once, so the listener may receive it
        // after this method has returned.
        notifyOperate(LockConstant.LOCK_CONTROL_STEP_CONNECTING,
                context.getString(R.string.lock_sdk_nfc_connecting));

        // Returns false when no tag is present or when connect throws; the exception is printed
        // and not passed on.
        try {
            NfcA nfcA = getNfcA();

            if (nfcA != null) {
                nfcA.connect();

                if (nfcA.isConnected()) {
                    return true;
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    public boolean connectIsoDep() {
        notifyOperate(LockConstant.LOCK_CONTROL_STEP_CONNECTING,
                context.getString(R.string.lock_sdk_nfc_connecting));

        try {
            IsoDep isoDep = getIsoDep();

            if (isoDep != null) {
                isoDep.connect();

                if (isoDep.isConnected()) {
                    return true;
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * The closes share one try, so if nfcV.close throws, nfcA and isoDep are not closed.
     */
    public void closeTags() {
        try {
            if (nfcV != null) {
                nfcV.close();
            }

            if (nfcA != null) {
                nfcA.close();
            }

            if (isoDep != null) {
                isoDep.close();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Caches the first IsoDep built from the tag. While no tag is available it returns null and
     * tries again on the next call.
     */
    public IsoDep getIsoDep() {
        if (isoDep == null) {
            Tag tag = getTagFromIntent();

            if (tag != null) {
                isoDep = IsoDep.get(tag);
            }
        }

        return isoDep;
    }

    public NfcA getNfcA() {
        if (nfcA == null) {
            Tag tag = getTagFromIntent();

            if (tag != null) {
                nfcA = NfcA.get(tag);
            }
        }

        return nfcA;
    }

    public Tag getTagFromIntent() {
        // Reads the tag from the intent held in SdkSpec on every call. A new intent there only
        // reaches a getter whose field is still null.
        return sdkSpec.intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
    }

    public void notifyFailed(final int code, final String message) {
        // The log file is written on the caller's thread, before the notice is posted.
        FileUtils.writeLogToFile("失败原因",message, context);
        handler.post(new Runnable() {
            @Override
            public void run() {
                closeTags();

                // The listener is read when the runnable runs, not when it is posted, so a
                // listener replaced in between receives the call.
                LockControlListener listener = sdkSpec.listener;

                if (listener == null) {
                    return;
                }
                listener.onFailed(code, message);
            }
        });
    }

    public void notifyOperate(final int code, final String message) {
        handler.post(new Runnable() {

            @Override
            public void run() {
                LockControlListener listener = sdkSpec.listener;
                if (listener == null) {
                    return;
                }
                listener.onOperate(code, message);
            }

        });
    }

    public void notifySuccess(final Object result) {
        handler.post(new Runnable() {

            @Override
            public void run() {
                closeTags();
                LockControlListener listener = sdkSpec.listener;
                if (listener == null) {
                    return;
                }
                // These checks are not exclusive, so a listener implementing several interfaces
                // gets every matching callback. result must be a String when the listener is a
                // ResultStringListener or LockReadVersionListener, or the cast throws.
                if (listener instanceof LockSaveKeyListener) {
                    ((LockSaveKeyListener) listener).onSaveSuccess();
                }
                if (listener instanceof RefreshStatusListener) {
                    ((RefreshStatusListener) listener).onRefreshStatusSuccess();
                }
                if (listener instanceof WriteResultListener) {
                    ((WriteResultListener) listener).onWriteSuccess();
                }
                if (listener instanceof ResultStringListener) {
                    ((ResultStringListener) listener).onResultSuccess((String) result);
                }
                if (listener instanceof LockReadVersionListener) {
                    ((LockReadVersionListener) listener).onReadVersionSuccess((String) result);
                }
            }
        });
    }
}
