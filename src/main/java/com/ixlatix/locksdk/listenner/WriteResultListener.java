/*
 * Extends the base listener with a value-free success callback after a write.
 */
package com.ixlatix.locksdk.listenner;

public interface WriteResultListener extends LockControlListener {
    void onWriteSuccess();
}
