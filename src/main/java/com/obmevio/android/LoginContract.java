package com.obmevio.android;

import android.content.Intent;

import com.obmevio.android.api.response.ApiResponse;
import com.obmevio.android.home.bind.BindResultCallback;

public interface LoginContract {

  /**
   * WGLoginActivity calls handleBindResult for PLAY_SIGN_IN results; ChooseLoginFragment calls
   * onLoginCancelled to start Google sign-in.
   */
  interface LoginPresenter {

    void onBindRetry();

    void handleBindResult(Intent data);

    void showError(String msg, String data);

    void onLoginCancelled();

    boolean isPolicyRequired();

    void onPolicyAccepted();

    /**
     * Returns a String, used as the format argument of the login-failed message.
     */
    String getActivity();

  }


  interface LoginView extends ResultConsumer<LoginPresenter>, BindResultCallback {

    void hideLoading();

    void showLoginForm();

    void finishWithResponse(ApiResponse response);

    void showToast(String roleName, String email);

    void startActivityForResult(Intent intent, int requestCode);
  }

}
