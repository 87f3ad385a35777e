/*
 * Robolectric tests drive the SDK's screens from a game activity against a test server. They cover
 * binding by mailed code and password, a failed bind with retry or cancel, the customer-service
 * page with its bind prompt and image attachment, and the policy pages' hosts. The test class
 * itself is the bind listener and records each result in order. Only one SDK screen controller is
 * live at a time: openScreen pauses whatever was in front, and leave finishes the screen and
 * resumes the game. Every asynchronous step is awaited with waitFor or idle before the next
 * assertion.
 */
package com.obmevio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.TextView;

import com.obmevio.android.home.bind.BindResultListener;
import com.obmevio.android.utility.imageselector.ImageSelectorActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Jobs 12 to 14: account bind, the customer-service page with its image picker, policy pages. */
public class BindAndWebTest extends SdkTestCase implements BindResultListener {

  /**
   * Listener calls are appended in order and compared through toString, for example "[cancel,
   * cancel]".
   */
  private final List<String> results = new ArrayList<>();
  /**
   * This is null while only the game is in front; openScreen sets it and leave clears it.
   */
  private ActivityController<WGLoginActivity> screen;

  @Test
  public void bindWithMailedCodeAndPasswordReportsSuccess() {
    startGame();
    // With this interval, the countdown in sendCode is matched as 00:02 or 00:01, accepting that
    // one tick may already have passed.
    server.setSetting("mail.interval_time", "2");
    loginWithGoogle("g-42");
    final WGLoginActivity bind = openBind();
    String email = "ann@example.com";
    type(bind, R.id.edit_account_email, email);
    waitFor("send allowed", () -> enabled(bind, R.id.btn_send));
    // A truncated address must bring back the format error and disable Send again.
    type(bind, R.id.edit_account_email, "ann@");
    assertError(bind, R.string.wgstring_email_format_error);
    assertFalse(enabled(bind, R.id.btn_send));
    sendCode(bind, email, "Send code\\(00:0[12]\\)");
    waitFor("resend allowed", () -> enabled(bind, R.id.btn_send));

    // The right code with an "x" in front is rejected, and Submit stays disabled.
    type(bind, R.id.edit_email_code, "x" + server.lastMailCode(email));
    assertError(bind, R.string.wgstring_wg_member_email_code_error);
    assertFalse(enabled(bind, R.id.button_submit));
    type(bind, R.id.edit_email_code, server.lastMailCode(email));
    // The first Submit accepts the code and moves on to the password fields, where a short
    // password breaks the rule.
    click(bind, R.id.button_submit);
    type(bind, R.id.edit_pwd, "abc");
    assertError(bind, R.string.wgstring_wg_member_pwd_rule);
    type(bind, R.id.edit_pwd, "Secret12");
    // A repeat that differs by one character shows the mismatch error.
    type(bind, R.id.edit_re_pwd, "Secret13");
    assertError(bind, R.string.wgstring_wg_member_pwd_not_match);
    assertFalse(enabled(bind, R.id.button_submit));
    type(bind, R.id.edit_re_pwd, "Secret12");
    click(bind, R.id.button_submit);
    closeSuccessDialog();
    assertEquals("[success]", results.toString());
    leave();

    // Once the account is bound, openBind starts no activity and instead shows the already-bound
    // text in the dialog_message view.
    shadowOf(game).clearNextStartedActivities();
    WGSDK.get().openBind();
    assertNull(shadowOf(game).getNextStartedActivity());
    assertEquals(game.getString(R.string.wgstring_already_bind),
        ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_message)).getText()
            .toString());
  }

  @Test
  public void failedBindOffersRetryOrCancelAndBackCancels() {
    startGame();
    loginWithGoogle("g-7");
    // Scheduled-executor threads are captured before the bind, so the threads started by the
    // e-mail page can be told apart later.
    Set<Thread> before = countdownThreads();
    bindAs(openBind(), EMAIL); // the demo account's address: the server refuses it
    AlertDialog failed = failureDialog();
    // The password page replaced the e-mail page during its resend countdown: the countdown stops.
    waitFor("countdown stopped", () -> before.containsAll(countdownThreads()));
    assertEquals(game.getString(R.string.wgstring_bind_failed), shadowOf(failed).getMessage());
    // The positive button retries, which starts the screen again, and openScreen picks that up.
    failed.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    idle();

    WGLoginActivity retry = openScreen();
    type(retry, R.id.edit_account_email, EMAIL); // the code mailed before still counts
    enterCodeAndPassword(retry, EMAIL);
    // The negative button ends the flow and reports one cancel.
    failureDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
    idle();
    assertEquals("[cancel]", results.toString());
    // Two header taps add exactly one more cancel, as the next assertion shows.
    click(retry, R.id.button_header);
    click(retry, R.id.button_header);
    assertEquals("[cancel, cancel]", results.toString());
    leave();
  }

  @Test
  public void csAsksUnboundUserToBindOrLaterFirst() {
    startGame();
    loginWithGoogle("g-9");
    // An unbound user is first asked to bind; the negative button still leads to the CS page, and
    // the header button closes it.
    WGSDK.get().openCSWeb("1002", "r2", "Bo");
    ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_negative).performClick();
    WGLoginActivity later = openScreen();
    page(later);
    click(later, R.id.button_header);
    leave();

    WGSDK.get().openCSWeb("1002", "r2", "Bo");
    // The positive button runs the bind flow first, and the CS page follows after the success
    // dialog.
    ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_positive).performClick();
    bindAs(openScreen(), "bo@example.com");
    closeSuccessDialog();
    page(openScreen());
  }

  @Test
  public void csPageLoadsForObmeVioUserAndAttachesPickedImages() throws Exception {
    startGame();
    loginWithEmail();
    // With multi-role on, group s1 with role r1 resolves to server 1001, which the loaded URL
    // carries; the role name's space is sent encoded as %20.
    WGSDK.get().useMultiRole();
    WGSDK.get().openCSWeb("s1", "r1", "Ann Lee");
    WGLoginActivity cs = openScreen();
    WebView web = page(cs);
    assertEquals("https://cs.publisher.example/cs/ask/?source=app&game_code=demo&server_code=1001"
        + "&role_name=Ann%20Lee", shadowOf(web).getLastLoadedUrl());
    // The current access token travels in a request header rather than in the URL.
    assertEquals(WGSDK.get().getUserContext().getAccessToken(),
        shadowOf(web).getLastAdditionalHttpHeaders().get("X-OBMEVIO-AUTH"));

    // The fake provider is registered under the media store's authority, so the picker's image
    // query reaches it.
    Media media = Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
    media.paths.add(image("big.png", 1300)); // over 5 MB
    for (int i = 0; i < 5; i++) {
      media.paths.add(image("small" + i + ".png", 20));
    }
    // Without this permission the picker could not read the media list.
    shadowOf(cs.getApplication()).grantPermissions("android.permission.READ_MEDIA_IMAGES");

    List<Uri[]> answers = new ArrayList<>();
    // The chooser callback stores whatever Uri array, or null, the page receives.
    shadowOf(web).getWebChromeClient().onShowFileChooser(web, answers::add, null);
    ImageSelectorActivity picker = openPicker(cs);
    final GridView grid = picker.findViewById(R.id.grid_image_selector);
    waitFor("images listed", () -> grid.getAdapter().getCount() == 6);
    for (int i = 0; i < 6; i++) {
      // Six taps against a limit of 5: the sixth (small4) is refused with the maximum toast,
      // leaving big and small0 to small3.
      grid.performItemClick(grid.getAdapter().getView(i, null, grid), i, i);
    }
    assertEquals(cs.getString(R.string.image_selector_max, 5), ShadowToast.getTextOfLatestToast());
    picker.findViewById(R.id.btn_image_selector_confirm).performClick();
    returnFromPicker(cs, picker);
    Uri[] uris = answers.get(0);
    assertEquals(5, uris.length);
    // The oversized image is re-encoded into a JPEG in the cache directory under a numbered name,
    // while small images keep their own files, in tap order.
    assertTrue(uris[0].toString(), uris[0].toString().matches(
        "content://com\\.obmevio\\.android\\.image_provider/cache/compressed_\\d+_big\\.jpg"));
    assertEquals("content://com.obmevio.android.image_provider/files/small3.png", uris[4].toString());

    // A second chooser that is left with Back still answers once, with null.
    shadowOf(web).getWebChromeClient().onShowFileChooser(web, answers::add, null);
    picker = openPicker(cs);
    picker.findViewById(R.id.btn_image_selector_back).performClick();
    returnFromPicker(cs, picker);
    assertEquals(2, answers.size());
    assertNull(answers.get(1));
  }

  @Test
  public void policyPagesLoadAndBackLeaves() {
    startGame();
    WGSDK.get().openPrivacyPolicy();
    WGLoginActivity privacy = openScreen();
    assertEquals("https://www.publisher.example/policy/privacy?source=app",
        shadowOf(page(privacy)).getLastLoadedUrl());
    click(privacy, R.id.button_header);
    leave();

    // After useDebugMode(true), the terms page loads from the test host, not the public one.
    WGSDK.useDebugMode(true);
    WGSDK.get().openTermsOfService();
    WGLoginActivity terms = openScreen();
    assertEquals("https://www.test.publisher.example/policy/member?source=app",
        shadowOf(page(terms)).getLastLoadedUrl());
    click(terms, R.id.button_header);
    leave();
  }

  /** Stands in for the device's media provider: lists the images the test put on the device. */
  public static class Media extends ContentProvider {
    /**
     * Each path becomes one row of (path, "image/png"), so the query's projection must have
     * exactly two columns in that order, or MatrixCursor.addRow throws.
     */
    final List<String> paths = new ArrayList<>();

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
      // Selection, arguments and sort order are ignored, and every stored path is returned.
      MatrixCursor cursor = new MatrixCursor(projection);
      for (String path : paths) {
        cursor.addRow(new Object[] {path, "image/png"});
      }
      return cursor;
    }

    @Override public boolean onCreate() { return true; }
    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String where, String[] args) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
  }

  private ImageSelectorActivity openPicker(WGLoginActivity cs) {
    // Peeking leaves the started-for-result entry queued, so returnFromPicker can take it later.
    return Robolectric.buildActivity(ImageSelectorActivity.class,
        shadowOf(cs).peekNextStartedActivityForResult().intent).setup().get();
  }

  /** Hands the finished picker's result to the CS screen, as the system does. */
  private void returnFromPicker(WGLoginActivity cs, ImageSelectorActivity picker) {
    assertTrue(picker.isFinishing());
    // This consumes the entry peeked in openPicker and feeds the picker's result code and intent
    // to the CS screen.
    shadowOf(cs).receiveResult(shadowOf(cs).getNextStartedActivityForResult().intent,
        shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    idle();
  }

  /** The game opens the bind screen, then sets its own listener. */
  private WGLoginActivity openBind() {
    WGSDK.get().openBind();
    WGSDK.get().setAccountBindListener(this);
    return openScreen();
  }

  @Override
  public void onBindSuccess() {
    results.add("success");
  }

  @Override
  public void onBindCancel() {
    results.add("cancel");
  }

  /** Opens the SDK screen started last; the one open before is paused (closed when finishing). */
  private WGLoginActivity openScreen() {
    if (screen == null) {
      gameController.pause();
    } else if (screen.pause().get().isFinishing()) {
      screen.stop().destroy();
    }
    // The intent the game started last is taken off its queue, so each started screen is opened
    // once.
    screen = Robolectric.buildActivity(WGLoginActivity.class, shadowOf(game).getNextStartedActivity())
        .setup();
    idle();
    return screen.get();
  }

  /** Waits until the open SDK screen finishes, closes it and resumes the game. */
  private void leave() {
    waitFor("screen closed", () -> screen.get().isFinishing());
    screen.pause().stop().destroy();
    screen = null;
    gameController.resume();
    idle();
  }

  private WebView page(WGLoginActivity screen) {
    final WebView web = screen.findViewById(R.id.webview);
    // The page counts as ready once its WebView has been asked to load any URL.
    waitFor("page", () -> shadowOf(web).getLastLoadedUrl() != null);
    return web;
  }

  /** Sends a code to email, then enters it and the password twice and taps Bind. */
  private void bindAs(WGLoginActivity bind, String email) {
    // The pattern accepts the first two values of a one-minute countdown, since one tick may pass
    // before the check.
    sendCode(bind, email, "Send code\\((01:00|00:59)\\)");
    enterCodeAndPassword(bind, email);
  }

  private void enterCodeAndPassword(WGLoginActivity bind, String email) {
    type(bind, R.id.edit_email_code, server.lastMailCode(email));
    click(bind, R.id.button_submit);
    type(bind, R.id.edit_pwd, "Secret12");
    type(bind, R.id.edit_re_pwd, "Secret12");
    click(bind, R.id.button_submit);
  }

  /** Enters email and taps Send once allowed; returns when the countdown shows. */
  private void sendCode(final WGLoginActivity bind, String email, final String countdown) {
    type(bind, R.id.edit_account_email, email);
    waitFor("send allowed", () -> enabled(bind, R.id.btn_send));
    click(bind, R.id.btn_send);
    waitFor("countdown", () -> text(bind, R.id.tv_send_email).matches(countdown));
    assertFalse(enabled(bind, R.id.btn_send));
  }

  private void closeSuccessDialog() {
    waitFor("success dialog", () -> ShadowDialog.getLatestDialog() != null
        && ShadowDialog.getLatestDialog().isShowing()
        && ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_single) != null);
    // The success dialog has only the single button, and clicking it lets the listener see the
    // result.
    ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_single).performClick();
    idle();
  }

  private AlertDialog failureDialog() {
    // The progress dialog is an AlertDialog too.
    waitFor("failure dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
        && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog)
        && ShadowAlertDialog.getLatestAlertDialog().isShowing());
    // This is the first showing AlertDialog that is not a progress dialog.
    return ShadowAlertDialog.getLatestAlertDialog();
  }

  private static void assertError(Activity activity, int message) {
    assertEquals(activity.getString(message), text(activity, R.id.tv_error_info));
  }

  /** Live threads of scheduled executors, such as the e-mail page's resend countdown. */
  private static Set<Thread> countdownThreads() {
    Set<Thread> threads = new HashSet<>();
    for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
      // Threads are picked by a stack frame of ScheduledThreadPoolExecutor, which matches any such
      // pool, so callers compare against an earlier snapshot.
      if (Arrays.toString(thread.getValue()).contains("ScheduledThreadPoolExecutor")) {
        threads.add(thread.getKey());
      }
    }
    return threads;
  }

  private static boolean enabled(Activity activity, int id) {
    // A missing view throws NullPointerException here and fails the test.
    return activity.findViewById(id).isEnabled();
  }

  private static String text(Activity activity, int id) {
    return ((TextView) activity.findViewById(id)).getText().toString();
  }
}
