/*
 * Operations a login screen exposes: adding and replacing framework Fragments, popping the back
 * stack, progress indication and toasts.
 */
package com.obmevio.android.widget.view;

import android.app.Fragment;

public interface ActivityLoginView {
    void addFragment(Fragment fragment);

    void replaceFragment(Fragment fragment);

    void popBackStack();

    void showProgress();

    void hideProgress();

    void showToast(String message);
}
