/*
 * Pairs the login presenter with the view it drives. WGLoginActivity is the view: it hosts the
 * login screens, shows progress and toasts, and returns the final ApiResponse. The presenter runs
 * quick, e-mail and Google sign-in and decides whether the privacy policy must come first. Through
 * BindResultCallback the view also receives account-bind results.
 */
package com.obmevio.android;

import android.content.Intent;

import com.obmevio.android.api.response.ApiResponse;
import com.obmevio.android.home.bind.BindResultCallback;

public interface LoginContract {

  /**
   * WGLoginActivity calls handleSignInResult for PLAY_SIGN_IN results; ChooseLoginFragment calls
   * startGoogleSignIn.
   */
  interface LoginPresenter {

    void quickLogin();

    void handleSignInResult(Intent data);

    void loginWithEmail(String account, String password);

    void startGoogleSignIn();

    /**
     * WGLoginActivity checks this before its first screens; true puts the privacy policy above
     * quick login.
     */
    boolean isPolicyRequired();

    void finishLogin();

    /**
     * The format argument of the login-failed message.
     */
    String getDisplayName();

  }


  interface LoginView extends ResultConsumer<LoginPresenter>, BindResultCallback {

    void hideLoading();

    void showLoginForm();

    void finishWithResponse(ApiResponse response);

    void showToast(String loginTypeLabel, String displayName);

    void startActivityForResult(Intent intent, int requestCode);
  }

}
