/*
 * Receives the outcome of account binding: success or cancellation.
 */
package com.obmevio.android.home.bind;

public interface BindResultListener {
    void onBindSuccess();
    void onBindCancel();
}
