/*
 * Extends the base listener with a success callback that carries no value.
 */
package com.ixlatix.locksdk.listenner;

public interface LockSaveKeyListener extends LockControlListener {
    void onSaveSuccess();
}
