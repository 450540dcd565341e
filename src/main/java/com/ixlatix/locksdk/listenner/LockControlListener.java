package com.ixlatix.locksdk.listenner;

/**
 * Progress steps and failures of one SDK operation, delivered on the main thread.
 */
public interface LockControlListener {
    void onOperate(int code, String message);

    void onFailed(int code, String message);
}
