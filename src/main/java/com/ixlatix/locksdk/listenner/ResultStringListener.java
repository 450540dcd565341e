/*
 * Extends the base listener with a success callback carrying a result string.
 */
package com.ixlatix.locksdk.listenner;

public interface ResultStringListener extends LockControlListener {
    void onResultSuccess(String result);
}
