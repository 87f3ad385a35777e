/*
 * Drives login for a LoginContract view. There are three entry points: quickLogin with the stored
 * ObmeVio credentials, loginWithEmail with an md5-hashed password, and Google sign-in through an
 * activity result. Each fills the shared fields (authType, account, credential, names and
 * loginType) before an asynchronous API call. The account API replies to loginCallback, which
 * stores tokens and the user in UserManager and normally calls finishLogin. The loading flag
 * mirrors the view's progress state and keeps quickLogin from starting twice.
 */
package com.obmevio.android;

import android.content.Intent;
import android.os.Build;

import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.obmevio.android.api.a.ApiCallback;
import com.obmevio.android.api.response.ApiResponse;
import com.obmevio.android.api.services.ApiClient;
import com.obmevio.android.auth.account.GoogleSignInHelper;
import com.obmevio.android.auth.account.LoginType;
import com.obmevio.android.auth.account.UserManager;
import com.obmevio.android.event.EventError;
import com.obmevio.android.utility.StringUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Login Presenter
 */

public class LoginPresenter implements LoginContract.LoginPresenter {
  /**
   * Sent as the device field of every password login.
   */
  private final String deviceModel = Build.MODEL;

  private LoginContract.LoginView view;
  private UserManager authManager;

  /**
   * These fields hold the most recent login attempt and are read by loginCallback when a response
   * arrives, so a second attempt started before a reply overwrites them.
   */
  private LoginType authType;
  private String account;
  private String credential;
  private String pictureUrl;
  private String displayName;
  /**
   * Starts at 0 and is set to 1 by both password logins; loginCallback branches on it for ObmeVio
   * logins.
   */
  private int loginType;
  /**
   * Kept for finishLogin, which the view can also call directly.
   */
  private ApiResponse loginResponse;
  private GoogleSignInHelper googleAuth;
  private boolean loading;

  LoginPresenter(LoginContract.LoginView view, UserManager authManager) {
    this.view = view;
    this.authManager = authManager;
    this.googleAuth = authManager.getGoogleHelper();
    // Hands this presenter to the view so that its buttons can call back into the entry points.
    view.setPresenter(this);
  }

  private GoogleSignInHelper.GoogleSignInCallback googleCallback  = new GoogleSignInHelper.GoogleSignInCallback() {
    @Override
    public void onSignInSuccess(String playerId, String serverAuthCode, String displayName) {
      authType = LoginType.Google;
      account = playerId;
      // The Google player id serves as both account and credential.
      credential = playerId;
      LoginPresenter.this.displayName = displayName;
      pictureUrl = "";

      showLoading();
      Map<String, Object> m = new HashMap<>();
      m.put("playerId", playerId);
      m.put("authCode", serverAuthCode);

      // The player id and server auth code travel as a JSON string; the reply takes the same
      // loginCallback path as a password login.
      ApiClient.getInstance().getAccountApi()
              .registerThirdParty("google", "", GsonHolder.GSON.toJson(m)).enqueue(loginCallback);
    }

    @Override
    public void onSignInError(ApiException e) {
      hideLoading();
      // A cancelled sign-in closes quietly; any other status shows its common status-code label.
      if (e.getStatusCode() != GoogleSignInStatusCodes.SIGN_IN_CANCELLED) {
        view.showMessage(CommonStatusCodes.getStatusCodeString(e.getStatusCode()));
      }
    }
  };

  private ApiCallback<ApiResponse> ssoCallback = new ApiCallback<ApiResponse>() {
    @Override
    public void onSuccess(ApiResponse response) {
      handleSsoResponse(response);
    }

    // The SSO response itself is not read; success triggers a password login with the current
    // account and credential that ends in loginCallback.
    void handleSsoResponse(ApiResponse response) {
      ApiClient.getInstance().getAccountApi().login(account, credential,
              deviceModel, "", "").enqueue(loginCallback);
    }

    @Override
    public void onFailed(EventError e) {
      hideLoading();
      view.showMessage(e.getMessage());
    }
  };

  private ApiCallback<ApiResponse> loginCallback = new ApiCallback<ApiResponse>() {
    @Override
    public void onSuccess(ApiResponse response) {
      handleLoginResponse(response);
    }

    void handleLoginResponse(ApiResponse response) {
      loginResponse = response;
      authManager.setTokens(response.getData().getAccessToken(),
              response.getData().getRefreshToken(),
              response.getData().getAccessTokenExpired());
      authManager.setUser(authType, account, credential, displayName, pictureUrl);
      // Tokens, the user and the bind flag are stored before any branch, so they persist even when
      // finishLogin is skipped.
      authManager.setAccountBound(response.getData().isBind());

      // An ObmeVio login that still has the default loginType of 0 is marked as a first login with
      // no game played.
      if (authType == LoginType.ObmeVio && loginType == 0) {
        response.getData().setPlayedGame(false);
        response.getData().setFirstLogin(true);
      }
      else if (authType == LoginType.ObmeVio && loginType == 1) {
        // Stop here when the platform uid already has a bind value.
        if (authManager.getBindValue(response.getData().getPlatformUid()) != null) {
          // The loading indicator is hidden, but finishLogin is not called, so the view stays
          // open.
          hideLoading();
          return;
        }
      }

      finishLogin();
    }

    @Override
    public void onFailed(EventError e) {
      hideLoading();
      view.showMessage(e.getMessage());
    }
  };

  /*
   * Interface Methods
   */

  @Override
  public void handleSignInResult(Intent data) {
    googleAuth.handleSignInResult(data, googleCallback);
  }

  @Override
  public void startGoogleSignIn() {
    view.startActivityForResult(googleAuth.getSignInIntent(), RequestCode.PLAY_SIGN_IN);
  }

  @Override
  public void quickLogin() {
    // Ignores repeated taps while a request is in flight; loginWithEmail has no such guard.
    if (loading) return;

    showLoading();
    // Only a stored ObmeVio login signs in automatically; any other type falls back to the login
    // form.
    if (authManager.getLoginType() == LoginType.ObmeVio) {
      loginType = 1;
      authType = LoginType.ObmeVio;
      account = authManager.getAccount();
      credential = authManager.getPassword();
      displayName = "";
      pictureUrl = "";

      ApiClient.getInstance().getAccountApi().login(account, credential,
              deviceModel, "", "").enqueue(loginCallback);
    }
    else {
      hideLoading();
      view.showLoginForm();
    }
  }

  @Override
  public void loginWithEmail(String account, String password) {
    showLoading();
    loginType = 1;
    authType = LoginType.ObmeVio;
    this.account = account;
    // The md5 hash, not the raw password, is sent and later passed to setUser as the credential.
    this.credential = StringUtils.md5(password);
    displayName = "";
    pictureUrl = "";

    ApiClient.getInstance().getAccountApi().login(account, credential,
            deviceModel, "", "").enqueue(loginCallback);
  }

  private void showLoading() {
    loading = true;
    view.showProgress();
  }

  private void hideLoading() {
    loading = false;
    view.hideLoading();
  }

  @Override
  public boolean isPolicyRequired() {
    // For example, server version 3 against agreed version 2 requires the policy, while equal
    // versions do not.
    return WGSDK.get().getPolicyVersion() > authManager.getAgreedPolicyVersion();
  }

  @Override
  public void finishLogin() {
    // Restarts the login timer before the toast and before the response goes back to the view.
    WGSDK.get().startLoginTimer();

    view.showToast(authManager.getLoginTypeLabel(), authManager.getDisplayName());
    view.finishWithResponse(loginResponse);
  }

  @Override
  public String getDisplayName() {
    return authManager.getDisplayName();
  }
}
