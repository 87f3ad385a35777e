/*
 * Operations a page exposes: going back, showing and hiding progress, and messages.
 */
package com.obmevio.android.widget.view;

public interface PageView {
    void popBackStack();

    void showProgress();

    void hideProgress();

    void showMessage(String message);
}
