/*
 * Callback that reports a single boolean outcome through onResult.
 */
package com.alnodex.free.booklibrary.callback;

public interface ResultListener {
    void onResult(boolean result);
}
