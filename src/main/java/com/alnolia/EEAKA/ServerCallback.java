/*
 * Reports either a result string or an error message back to a waiting caller.
 */
package com.alnolia.EEAKA;

public interface ServerCallback {

    void onSuccess(String result);

    void onError(String message);

}
