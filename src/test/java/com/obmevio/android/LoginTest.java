package com.obmevio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 2 to 6: the login screens, as a game opens them. */
public class LoginTest extends SdkTestCase {

  @Test
  public void loginOpensQuickLoginWithThePolicyOnTop() {
    startGame();
    game.login();
    WGLoginActivity login = openStarted(WGLoginActivity.class);

    assertNotNull(login.findViewById(R.id.btn_accept));
    click(login, R.id.btn_terms);
    assertEquals("https://www.publisher.example/policy/member?source=app",
        shadowOf((WebView) login.findViewById(R.id.webview)).getLastLoadedUrl());
    click(login, R.id.button_header);

    click(login, R.id.btn_accept);
    assertEquals(1, WGSDK.get().getUserContext().getAgreedPolicyVersion());
    Dialog reminder = ShadowDialog.getLatestDialog();
    reminder.findViewById(R.id.dialog_btn_negative).performClick();
    idle();

    assertNull(login.findViewById(R.id.btn_accept));
    assertNotNull(login.findViewById(R.id.btn_start));
    assertNotNull(login.findViewById(R.id.btn_switch));
  }

  @Test
  public void emailLoginReturnsTheResponseToTheGame() {
    startGame();
    loginWithEmail();
    assertEquals("100001", game.loginResponse.getData().getPlatformUid());
    assertTrue(WGSDK.get().getUserContext().isObmeVioAccount());
  }

  @Test
  public void googleLoginReturnsTheResponseToTheGame() {
    startGame();
    loginWithGoogle("g-42");
    assertEquals("g-42", game.loginResponse.getData().getUsername());
    assertTrue(WGSDK.get().getUserContext().isThirdParty());
  }
}
