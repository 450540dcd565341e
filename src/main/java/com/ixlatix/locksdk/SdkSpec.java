/*
 * Holds the settings of one lock operation (NFC intent, listener, ControlBuilder, lock category)
 * in a single process-wide instance, created by the nested holder class on first access.
 * getCleanInstance nulls all four fields and returns that same object, so each such call wipes
 * what earlier callers stored.
 */
package com.ixlatix.locksdk;

import android.content.Intent;

import com.ixlatix.locksdk.listenner.LockControlListener;

public class SdkSpec {
    public Intent intent;
    public LockControlListener listener;
    public ControlBuilder controlBuilder;
    public String lockCategory;

    private void reset() {
        listener = null;
        controlBuilder = null;
        intent = null;
        lockCategory = null;
    }

    public abstract static class SdkSpecHolder {
        public static final SdkSpec instance = new SdkSpec();

        public static SdkSpec get() {
            return instance;
        }
    }

    public static SdkSpec getCleanInstance() {
        final SdkSpec instance = SdkSpec.getInstance();
        instance.reset();
        return instance;
    }

    private SdkSpec() {
    }

    public static SdkSpec getInstance() {
        return SdkSpecHolder.get();
    }
}
