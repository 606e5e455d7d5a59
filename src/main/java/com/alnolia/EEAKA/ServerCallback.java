package com.alnolia.EEAKA;

/**
 * Callbacks may run off the main thread, and onError's message may be empty.
 */
public abstract interface ServerCallback {

    void onSuccess(String param1);

    void onError(String param1);

}
