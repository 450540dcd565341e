/*
 * Extends the base listener with a success callback carrying a version string.
 */
package com.ixlatix.locksdk.listenner;

public interface LockReadVersionListener extends LockControlListener {
    void onReadVersionSuccess(String version);
}
