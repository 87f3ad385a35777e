/*
 * Base for auth screens: holds the login presenter that their buttons call, set through
 * setAuthCallback.
 */
package com.obmevio.android.auth;

import com.obmevio.android.LoginContract;
import com.obmevio.android.home.BaseFragment;

public abstract class BaseAuthFragment extends BaseFragment {
    protected LoginContract.LoginPresenter authCallback;
    public void setAuthCallback(LoginContract.LoginPresenter callback) {
        this.authCallback = callback;
    }
}
