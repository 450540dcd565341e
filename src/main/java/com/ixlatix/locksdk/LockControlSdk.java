/*
 * Entry point of the SDK: init records the host package name in a static field and returns an
 * instance that holds the Context only weakly, and initSpec passes that instance to a new
 * SdkSpecCreator that configures one lock operation.
 */
package com.ixlatix.locksdk;

import android.content.Context;
import android.nfc.Tag;
import android.nfc.tech.NfcA;

import java.io.IOException;
import java.lang.ref.WeakReference;

public final class LockControlSdk {
    private final WeakReference<Context> mContext;
    private static boolean isNew = false;
    public static String packageName = "";

    private LockControlSdk(Context context) {
        // Weak reference: getContext returns null once the Context has been garbage collected.
        this.mContext = new WeakReference<>(context);
    }

    public static LockControlSdk init(Context context) {
        packageName = context.getPackageName();
        return new LockControlSdk(context);
    }

    public Context getContext() {
        return mContext.get();
    }

    public SdkSpecCreator initSpec() {
        return new SdkSpecCreator(this);
    }

    //  ==========NFC==========
    public static boolean isIsNew() {
        // isNew is static, so every instance and caller shares one flag.
        return isNew;
    }

    public static void setIsNew(boolean mIsNew) {
        isNew = mIsNew;
    }

    /**
     * The tag must support NfcA, since NfcA.get returns null otherwise; an IOException on close is
     * only printed.
     */
    public static void closeNfc(Tag tag) {
        NfcA tech = NfcA.get(tag);
        if (tech.isConnected()) {
            try {
                tech.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

}
