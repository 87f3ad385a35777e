/*
 * Drives the SDK's login screen through the example game under Robolectric, using the SdkTestCase
 * helpers. startGame waits for the settings, openStarted builds the activity the game launched,
 * click and type act on a view and then idle the main looper, and returnToGame hands the screen's
 * result back to the game. Each test checks what the player sees, from the policy through quick
 * login, the login choice, the e-mail form and Google sign-in. It also checks what lands in the
 * user context or in game.loginResponse. Two tests send payment reports through logEvent and check
 * the server's record and the purchase cache.
 */
package com.obmevio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.obmevio.android.api.response.ResponseData;
import com.obmevio.android.event.EventError;
import com.obmevio.android.event.PayEvent;
import com.obmevio.android.example.GameActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Jobs 2 to 6: the login screens, as a game opens them. */
public class LoginTest extends SdkTestCase {

  @Test
  public void loginOpensQuickLoginWithThePolicyOnTop() {
    // No policy has been accepted yet, so the screen opens with the accept button on top instead
    // of the quick-login buttons.
    startGame();
    game.login();
    WGLoginActivity login = openStarted(WGLoginActivity.class);

    assertNotNull(login.findViewById(R.id.btn_accept));
    // The terms button loads the policy page into the screen's WebView, and the header button
    // leaves that page again before accepting.
    click(login, R.id.btn_terms);
    assertEquals("https://www.publisher.example/policy/member?source=app",
        shadowOf((WebView) login.findViewById(R.id.webview)).getLastLoadedUrl());
    click(login, R.id.button_header);

    click(login, R.id.btn_accept);
    // Accepting stores the policy version from the settings, and startGame waits until
    // getPolicyVersion() is 1, hence 1 here.
    assertEquals(1, WGSDK.get().getUserContext().getAgreedPolicyVersion());
    // Accepting leaves a reminder dialog open, which must be closed before the quick-login buttons
    // can be clicked.
    closeReminder();

    // Once the policy is accepted, accept is gone and start and switch take its place.
    assertNull(login.findViewById(R.id.btn_accept));
    assertNotNull(login.findViewById(R.id.btn_start));
    assertNotNull(login.findViewById(R.id.btn_switch));
  }

  @Test
  public void emailLoginReturnsTheResponseToTheGame() {
    startGame();
    loginWithEmail();
    // The response comes back through the login screen's activity result, which returnToGame
    // delivers to the game.
    assertEquals("100001", game.loginResponse.getData().getPlatformUid());
    assertTrue(WGSDK.get().getUserContext().isObmeVioAccount());
    assertEquals("ObmeVio account: " + EMAIL + " logged in, welcome!",
        ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void imagesShowOnQuickLoginAndStartWithoutAccountShowsTheChoice()
      throws Exception {
    startGame();
    // The policy is accepted in advance so the quick-login screen, with its images, opens at once.
    WGSDK.get().getUserContext().acceptPolicy("2026-12-17 10:00:00");
    // Each image is a noise PNG with a known side, 7 and 5 pixels, so a drawable's bitmap width
    // shows which file it was loaded from.
    String background = image("bg.png", 7);
    // The background is given as a plain path and the start image as a file URI, so both forms are
    // covered.
    WGSDK.get().login(background, GameActivity.LOGIN_REQUEST,
        Uri.fromFile(new File(image("start.png", 5))).toString());
    WGLoginActivity login = openStarted(WGLoginActivity.class);

    ImageView image = login.findViewById(R.id.imageview_background);
    assertEquals(7, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
    Button start = login.findViewById(R.id.btn_start);
    // When the start button has an image, its text is empty.
    assertEquals("", start.getText().toString());
    assertEquals(5, ((BitmapDrawable) start.getBackground()).getBitmap().getWidth());

    // No account has been saved yet, so start shows the Google and e-mail choice instead of
    // logging in, and the screen stays open.
    click(login, R.id.btn_start);
    assertNotNull(login.findViewById(R.id.btn_google_login));
    assertNotNull(login.findViewById(R.id.btn_obmevio_login));
    assertFalse(login.isFinishing());
  }

  @Test
  public void startLogsInAgainWithTheSavedAccount() {
    startGame();
    loginWithEmail();
    String firstToken = game.loginResponse.getData().getAccessToken();
    // The response is cleared so the checks below can only see the answer to the second login.
    game.loginResponse = null;

    game.login();
    WGLoginActivity login = openStarted(WGLoginActivity.class);
    // With the account saved by the first login, start logs in directly and finishes the screen.
    click(login, R.id.btn_start);
    returnToGame(login);

    ResponseData data = game.loginResponse.getData();
    assertEquals("100001", data.getPlatformUid());
    assertNotNull(data.getRefreshToken());
    // The second login must bring a fresh access token, and the user context must hold the same
    // token as the response.
    assertFalse(firstToken.equals(data.getAccessToken()));
    assertEquals(data.getAccessToken(), WGSDK.get().getUserContext().getAccessToken());
  }

  @Test
  public void emailFormChecksTheInputThenLogsIn() {
    startGame();
    WGLoginActivity login = openLoginChoice();
    click(login, R.id.btn_obmevio_login);

    TextView error = login.findViewById(R.id.tv_error_info);
    View submit = login.findViewById(R.id.button_submit);
    // An e-mail without a domain fails the format check: the error shows and submit stays
    // disabled.
    type(login, R.id.edit_account_email, "player@");
    assertEquals(login.getString(R.string.wgstring_email_format_error), error.getText().toString());
    assertEquals(View.VISIBLE, error.getVisibility());
    assertFalse(submit.isEnabled());
    type(login, R.id.edit_account_email, EMAIL);
    // With a valid e-mail, the four-letter password fails the password rule, and the same error
    // view shows that rule's text.
    type(login, R.id.edit_password, "pass");
    assertEquals(login.getString(R.string.wgstring_wg_member_pwd_rule), error.getText().toString());
    assertEquals(View.VISIBLE, error.getVisibility());
    assertFalse(submit.isEnabled());
    // PASSWORD passes both checks, so the error hides and submit becomes enabled.
    type(login, R.id.edit_password, PASSWORD);
    assertEquals(View.GONE, error.getVisibility());
    assertTrue(submit.isEnabled());

    click(login, R.id.button_submit);
    returnToGame(login);
    assertEquals(EMAIL, game.loginResponse.getData().getUsername());
  }

  @Test
  public void filledFormOpensOverQuickLoginUnderTheDuePolicy() {
    startGame();
    // Passing an account and password without an accepted policy keeps the form hidden until
    // accept is pressed and the reminder is closed. The form then opens already filled.
    WGSDK.get().login("", GameActivity.LOGIN_REQUEST, EMAIL, PASSWORD);
    WGLoginActivity login = openStarted(WGLoginActivity.class);

    assertNull(login.findViewById(R.id.edit_account_email));
    click(login, R.id.btn_accept);
    closeReminder();
    assertEquals(EMAIL,
        ((TextView) login.findViewById(R.id.edit_account_email)).getText().toString());
    assertTrue(login.findViewById(R.id.button_submit).isEnabled());

    // The header button leads from the form back to quick login.
    click(login, R.id.button_header);
    assertNotNull(login.findViewById(R.id.btn_start));
  }

  @Test
  public void wrongPasswordShowsTheServerMessageAndForgotOpensItsPage() {
    startGame();
    WGSDK.get().getUserContext().acceptPolicy("2026-12-17 10:00:00");
    // The policy is accepted first so that the filled form, with its wrong password, opens
    // directly.
    WGSDK.get().login("", GameActivity.LOGIN_REQUEST, EMAIL, "Wrong1234");
    final WGLoginActivity login = openStarted(WGLoginActivity.class);

    click(login, R.id.button_submit);
    // The server answers on another thread, so the test waits until the toast shows the server's
    // message.
    waitFor("error", () -> "Incorrect e-mail or password.".equals(ShadowToast.getTextOfLatestToast()));
    // The last start for a result is still the game's: no sign-in was opened.
    assertEquals(GameActivity.LOGIN_REQUEST,
        shadowOf(login).peekNextStartedActivityForResult().requestCode);
    assertFalse(login.isFinishing());
    // The dialog shown last is closed again after the error.
    assertFalse(ShadowDialog.getLatestDialog().isShowing());

    click(login, R.id.btn_forget);
    assertEquals("https://member.publisher.example/site/forgot-password?source=app",
        shadowOf((WebView) login.findViewById(R.id.webview)).getLastLoadedUrl());
  }

  @Test
  public void googleLoginReturnsTheResponseToTheGame() {
    startGame();
    // The sign-in result carries player id g-42, which becomes the username and the account, and
    // marks the context as third party.
    loginWithGoogle("g-42");
    assertEquals("g-42", game.loginResponse.getData().getUsername());
    assertTrue(WGSDK.get().getUserContext().isThirdParty());
    assertEquals("g-42", WGSDK.get().getUserContext().getAccount());
  }

  @Test
  public void cancelledGoogleSignInDoesNothingAndOtherStatusShowsItsText() {
    startGame();
    WGLoginActivity login = openLoginChoice();

    click(login, R.id.btn_google_login);
    // signInStarted pops the sign-in start from the queue, so the peek afterwards shows whether
    // another sign-in was started.
    Intent signIn = signInStarted(login);
    // A cancel with no data gives no toast and no new sign-in, and the screen stays open.
    shadowOf(login).receiveResult(signIn, Activity.RESULT_CANCELED, null);
    idle();
    assertNull(ShadowToast.getLatestToast());
    assertFalse(login.isFinishing());
    assertEquals(GameActivity.LOGIN_REQUEST,
        shadowOf(login).peekNextStartedActivityForResult().requestCode);

    click(login, R.id.btn_google_login);
    // A cancel whose data holds a status code shows the code's name as a toast.
    shadowOf(login).receiveResult(signInStarted(login), Activity.RESULT_CANCELED,
        new Intent().putExtra(GoogleSignIn.EXTRA_STATUS_CODE, GoogleSignInStatusCodes.SIGN_IN_FAILED));
    idle();
    assertEquals("SIGN_IN_FAILED", ShadowToast.getTextOfLatestToast());
    assertFalse(login.isFinishing());
  }

  @Test
  public void guestIdFillsTheEmptyGuestIdOfAPayment() {
    startGame();
    // The guest id is set with nobody logged in. The server record shows an empty uid, and guest-7
    // takes the place of the payment's empty guest field.
    WGSDK.get().setGuestId("guest-7");
    // A null error means the server accepted the report.
    assertNull(pay("{\"productId\":\"gem\",\"purchaseToken\":\"tok-1\"}"));
    assertEquals("product=gem server=1001 uid= guest=guest-7", server.purchases().get("tok-1"));
  }

  @Test
  public void logoutClearsUserTokensAndRequestCache() {
    startGame();
    loginWithEmail();
    assertNotNull(pay("{\"productId\":\"gem\"}")); // no token: 1361, the report stays cached
    assertTrue(WGSDK.get().hasPurchaseCache());

    // Logout empties the report cache and sets both tokens to empty strings.
    WGSDK.get().logout();
    assertFalse(WGSDK.get().hasPurchaseCache());
    assertEquals("", WGSDK.get().getUserContext().getAccessToken());
    assertEquals("", WGSDK.get().getUserContext().getRefreshToken());

    // A fresh GameActivity reads the saved state, which must still show no cache and no token.
    startGame(); // a new start reads what was saved
    assertFalse(WGSDK.get().hasPurchaseCache());
    assertEquals("", WGSDK.get().getUserContext().getAccessToken());
    game.login();
    WGLoginActivity login = openStarted(WGLoginActivity.class);
    // With the saved account gone, start falls back to the login choice.
    click(login, R.id.btn_start);
    assertNotNull(login.findViewById(R.id.btn_google_login));
  }

  /**
   * Closes the reminder through its negative button, then idles so the dismissal runs before the
   * next click.
   */
  private void closeReminder() {
    Dialog reminder = ShadowDialog.getLatestDialog();
    reminder.findViewById(R.id.dialog_btn_negative).performClick();
    idle();
  }

  /**
   * Pops the login screen's next start for a result, checks that it is a sign-in with the expected
   * code, and returns its intent so a result can be fed back.
   */
  private Intent signInStarted(Activity login) {
    ShadowActivity.IntentForResult started = shadowOf(login).getNextStartedActivityForResult();
    assertEquals(RequestCode.PLAY_SIGN_IN, started.requestCode);
    assertEquals(GoogleSignIn.ACTION_SIGN_IN, started.intent.getAction());
    return started.intent;
  }

  /** Sends a payment report as the game does; returns the callback's error. */
  private EventError pay(String purchaseJson) {
    // A list is used because the callback's error may be null on success, so an emptiness check is
    // the only way to know the callback has run.
    final List<EventError> result = new ArrayList<>();
    WGSDK.get().logEvent(new PayEvent("1001", "Ann", purchaseJson, "sig", "", "gem"),
        error -> result.add(error));
    waitFor("payment answer", () -> !result.isEmpty());
    return result.get(0);
  }
}
