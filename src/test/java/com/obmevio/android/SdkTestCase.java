package com.obmevio.android;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.billingclient.api.BillingClient;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.obmevio.android.api.services.ApiClient;
import com.obmevio.android.example.GameActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Random;
import java.util.concurrent.Callable;

import server.PlatformServer;

/**
 * Runs each test as a game does: the stand-in platform server on this machine, the URL setting
 * pointing at it, and the example GameActivity calling WGSDK.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestCase {

  protected static final String EMAIL = "player@example.com";
  protected static final String PASSWORD = "Passw0rd";

  protected PlatformServer server;
  protected ActivityController<GameActivity> gameController;
  protected GameActivity game;

  @Before
  public void startServer() throws Exception {
    server = PlatformServer.start(0);
    System.setProperty("obmevio.api.url", server.url());
  }

  /** LocalBroadcastManager outlives a test: screens left open earlier would get its broadcasts. */
  @Before
  public void dropBroadcastManager() throws Exception {
    Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
    instance.setAccessible(true);
    instance.set(null, null);
  }

  @After
  public void stopServer() {
    server.stop();
    System.clearProperty("obmevio.api.url");
    BillingClient.reset();
    ApiClient.setDebugMode(false);
  }

  /** Starts the game with the given extras and waits until the settings have been applied. */
  protected GameActivity startGame(Intent intent) {
    gameController = Robolectric.buildActivity(GameActivity.class, intent).setup();
    game = gameController.get();
    idle();
    return game;
  }

  protected GameActivity startGame() {
    GameActivity started = startGame(new Intent());
    waitFor("settings", new Callable<Boolean>() {
      @Override
      public Boolean call() {
        return WGSDK.get().getPolicyVersion() == 1;
      }
    });
    return started;
  }

  /** Opens the activity the game started last, pausing the game as the system does. */
  protected <T extends Activity> T openStarted(Class<T> type) {
    Intent intent = shadowOf(game).getNextStartedActivity();
    gameController.pause();
    T activity = Robolectric.buildActivity(type, intent).setup().get();
    idle();
    return activity;
  }

  /** Logs in with the demo account through the e-mail form that login(..., account, password) fills. */
  protected void loginWithEmail() {
    WGSDK.get().getUserContext().acceptPolicy("2026-12-17 10:00:00");
    WGSDK.get().login("", GameActivity.LOGIN_REQUEST, EMAIL, PASSWORD);
    WGLoginActivity login = openStarted(WGLoginActivity.class);
    click(login, R.id.button_submit);
    returnToGame(login);
  }

  /** Opens the login screen with the policy accepted and switches to the login choice. */
  protected WGLoginActivity openLoginChoice() {
    WGSDK.get().getUserContext().acceptPolicy("2026-12-17 10:00:00");
    game.login();
    WGLoginActivity login = openStarted(WGLoginActivity.class);
    click(login, R.id.btn_switch);
    return login;
  }

  /** Logs in through the Google button, delivering the sign-in stand-in's result for playerId. */
  protected void loginWithGoogle(String playerId) {
    WGLoginActivity login = openLoginChoice();
    click(login, R.id.btn_google_login);
    Intent signIn = shadowOf(login).getNextStartedActivityForResult().intent;
    shadowOf(login).receiveResult(signIn, Activity.RESULT_OK,
        new Intent().putExtra(GoogleSignIn.EXTRA_PLAYER_ID, playerId)
            .putExtra(GoogleSignIn.EXTRA_DISPLAY_NAME, "Ann"));
    returnToGame(login);
  }

  /** Waits until the login screen finishes, then hands its result to the game, as the system does. */
  protected void returnToGame(final WGLoginActivity login) {
    waitFor("login result", () -> login.isFinishing());
    shadowOf(game).receiveResult(login.getIntent(), shadowOf(login).getResultCode(),
        shadowOf(login).getResultIntent());
    gameController.resume();
    idle();
  }

  protected void type(Activity activity, int id, String value) {
    ((TextView) activity.findViewById(id)).setText(value);
    idle();
  }

  /** A PNG of noise, side pixels square, in the app's files directory. */
  protected String image(String name, int side) throws Exception {
    int[] pixels = new int[side * side];
    Random random = new Random(side);
    for (int i = 0; i < pixels.length; i++) {
      pixels[i] = random.nextInt() | 0xff000000;
    }
    File file = new File(game.getFilesDir(), name);
    try (FileOutputStream out = new FileOutputStream(file)) {
      Bitmap.createBitmap(pixels, side, side, Bitmap.Config.ARGB_8888)
          .compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    return file.getPath();
  }

  protected void click(Activity activity, int id) {
    View view = activity.findViewById(id);
    if (view == null) {
      fail("no view " + activity.getResources().getResourceEntryName(id));
    }
    view.performClick();
    idle();
  }

  protected void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Runs the main looper until the condition holds; the server answers on other threads. */
  protected void waitFor(String what, Callable<Boolean> condition) {
    long end = System.currentTimeMillis() + 10000;
    try {
      while (System.currentTimeMillis() < end) {
        idle();
        if (condition.call()) {
          return;
        }
        Thread.sleep(10);
      }
    } catch (Exception e) {
      throw new AssertionError(what, e);
    }
    fail("timed out waiting for " + what);
  }
}
