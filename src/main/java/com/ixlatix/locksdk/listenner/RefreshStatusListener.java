/*
 * Extends the base listener with a value-free success callback for a status refresh.
 */
package com.ixlatix.locksdk.listenner;

public interface RefreshStatusListener extends LockControlListener {
    void onRefreshStatusSuccess();
}
