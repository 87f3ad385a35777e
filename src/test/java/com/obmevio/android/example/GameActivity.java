/*
 * Starts the SDK from onCreate with the game code and public key taken from the launching Intent,
 * then keeps the login response that comes back for request code 7 so tests can read it from the
 * public field.
 */
package com.obmevio.android.example;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.obmevio.android.WGLoginActivity;
import com.obmevio.android.WGSDK;
import com.obmevio.android.api.response.ApiResponse;

/**
 * The example game: the host's part only. It initialises the SDK, opens its login and reads the
 * login response that WGLoginActivity hands back.
 */
public class GameActivity extends Activity {

  public static final int LOGIN_REQUEST = 7;
  public static final String EXTRA_GAME_CODE = "game_code";
  public static final String EXTRA_PUBLIC_KEY = "public_key";

  public ApiResponse loginResponse;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    String gameCode = getIntent().getStringExtra(EXTRA_GAME_CODE);
    String publicKey = getIntent().getStringExtra(EXTRA_PUBLIC_KEY);
    // A missing game code falls back to "demo" and a missing key to an empty string. An unknown
    // code such as "nogame" is passed to init unchanged.
    WGSDK.init(this, gameCode == null ? "demo" : gameCode, "demo-secret", "demo-web-client-id", 0,
        publicKey == null ? "" : publicKey);
  }

  public void login() {
    // The result comes back through onActivityResult under LOGIN_REQUEST.
    WGSDK.get().login("", LOGIN_REQUEST);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if (requestCode == LOGIN_REQUEST && resultCode == RESULT_OK) {
      // Only a RESULT_OK answer for LOGIN_REQUEST is stored. Any other result leaves loginResponse
      // as it was, which is null before the first successful login.
      loginResponse = data.getParcelableExtra(WGLoginActivity.EXTRA_RESPONSE);
      Log.i("GameActivity", "login response: " + loginResponse.getData());
    }
  }
}
