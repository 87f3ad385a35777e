/*
 * Tests the SDK's event path against the test server: signed game events, server-code lookup in
 * multi-role mode, the daily login-continue timer, the request log, token refresh and the debug
 * hosts. log turns the callback into a blocking call through a shared one-slot result and an
 * answered flag. Time-based steps advance the main looper's clock instead of sleeping. Each test
 * starts the game afresh, and the login-continue test reuses the same result fields for the SDK's
 * own callback.
 */
package com.obmevio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.obmevio.android.api.a.ApiCallback;
import com.obmevio.android.api.services.ApiClient;
import com.obmevio.android.api.services.OnRequestListener;
import com.obmevio.android.event.AppEvent;
import com.obmevio.android.event.DeleteRoleEvent;
import com.obmevio.android.event.EventError;
import com.obmevio.android.event.LevelUpEvent;
import com.obmevio.android.event.LoginContinueEvent;
import com.obmevio.android.event.SetRoleEvent;
import com.obmevio.android.utility.StringUtils;

import org.junit.Test;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import retrofit2.Retrofit;

/** Jobs 7 to 11 and 17: game events, server codes, daily login, request log, token refresh, debug mode. */
public class EventsTest extends SdkTestCase {

  /**
   * A one-element array lets lambdas write the result; log and the login-continue callback share
   * it.
   */
  private final EventError[] result = new EventError[1];
  /**
   * Reset before each wait, so a stale true cannot end the wait early.
   */
  private boolean answered;

  /** Logs the event as the game does and waits for its callback; returns the error or null. */
  private EventError log(AppEvent event) {
    answered = false;
    WGSDK.get().logEvent(event, error -> {
      result[0] = error;
      answered = true;
    });
    waitFor("event callback", () -> answered);
    return result[0];
  }

  @Test
  public void eventsAreSentSignedWithTheServerCode() {
    startGame();
    loginWithEmail();
    String uid = game.loginResponse.getData().getPlatformUid();

    // A role set on server 1001 is stored for the user; the level-up and login-continue events
    // that follow are recorded as the strings asserted below.
    assertNull(log(new SetRoleEvent("1001", "Hero", "g-7")));
    assertEquals("Hero", server.roles(uid).get("1001"));
    assertNull(log(new LevelUpEvent("1001", "12")));
    assertNull(log(new LoginContinueEvent("1001", "2026-01-02")));
    assertEquals(Arrays.asList("level_up=12 server=1001 uid=" + uid,
        "login_continue=2026-01-02 server=1001 uid=" + uid), server.events());
    assertNull(log(new DeleteRoleEvent("1001", "")));
    assertTrue(server.roles(uid).isEmpty());

    // With the role already deleted, a second delete fails with the server's message.
    assertEquals("no role on server 1001", log(new DeleteRoleEvent("1001", "")).getMessage());
  }

  @Test
  public void multiRoleLooksTheServerCodeUpOnce() {
    startGame();
    loginWithEmail();
    String uid = game.loginResponse.getData().getPlatformUid();
    // Without multi-role, the group passes through unchanged.
    assertEquals("s1", serverCode("s1", "r1"));

    WGSDK.get().useMultiRole();
    // An empty role id also passes the group through, even in multi-role mode.
    assertEquals("s1", serverCode("s1", ""));
    assertEquals("1001", serverCode("s1", "r1"));
    server.setSetting("group.s1", "9999");
    // A changed server mapping leaves r1 at 1001, while a new role r2 reads 9999, so results are
    // kept per group and role.
    assertEquals("1001", serverCode("s1", "r1"));
    assertEquals("9999", serverCode("s1", "r2"));
    startGame();
    WGSDK.get().useMultiRole();
    // The value looked up for s1 with r1 survives a restart of the game.
    assertEquals("1001", serverCode("s1", "r1"));

    // The four-argument form maps group s2 with role r3 to server 1002 before storing the role.
    assertNull(log(new SetRoleEvent("s2", "Hero", "g-7", "r3")));
    assertEquals("Hero", server.roles(uid).get("1002"));
  }

  private String serverCode(String group, String roleId) {
    final String[] code = new String[1];
    WGSDK.get().toServerCode(group, roleId, new ApiCallback<String>() {
      @Override
      public void onSuccess(String data) {
        code[0] = data;
      }

      @Override
      public void onFailed(EventError error) {
        // A failure writes its message into the same slot, so the wait ends either way.
        code[0] = error.getMessage();
      }
    });
    waitFor("server code", () -> code[0] != null);
    return code[0];
  }

  @Test
  public void loginContinueIsSentOnceADayAfterForegroundTime() {
    startGame();
    final List<Long> ticks = new ArrayList<>();
    // The event needs 3 seconds of foreground time: 2 seconds report 2 and 1, five paused seconds
    // add nothing, one more second reports 0 and sends the event.
    WGSDK.get().setLoginContinue(3);
    WGSDK.get().setOnTickListener(ticks::add);
    WGSDK.get().setLoginContinueCallback(error -> {
      result[0] = error;
      answered = true;
    });
    loginWithEmail();
    String uid = game.loginResponse.getData().getPlatformUid();
    assertNull(log(new SetRoleEvent("1001", "Hero", "g-7")));
    // Cleared after the role event, so the next wait sees only the login-continue callback.
    answered = false;

    tick(2);
    gameController.pause();
    tick(5);
    assertEquals(Arrays.asList(2L, 1L), ticks);
    gameController.resume();
    tick(1);
    waitFor("login continue", () -> answered);
    assertNull(result[0]);
    assertEquals(Arrays.asList(2L, 1L, 0L), ticks);
    assertEquals(Arrays.asList("login_continue=" + StringUtils.getTodayDate() + " server=1001 uid=" + uid),
        server.events());

    gameController.pause();
    gameController.resume();
    // After a background and foreground round, no further ticks come, and a manual login-continue
    // for today is refused.
    tick(5);
    assertEquals(3, ticks.size());
    assertEquals("Login continue only request once a day.",
        log(new LoginContinueEvent("1001", StringUtils.getTodayDate())).getMessage());
  }

  private void tick(int seconds) {
    // idleFor moves the main looper's clock forward and runs every task that falls due.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
  }

  @Test
  public void requestLogReachesTheListenerWhenTheSettingsSayLog() {
    startGame();
    List<String> log = listen();
    loginWithEmail();
    // One login produces exactly one request line and one response line, in that order.
    assertEquals(2, log.size());
    assertTrue(log.get(0), log.get(0).startsWith("Request " + server.url() + "v2/demo/platform/login?"));
    assertTrue(log.get(0), log.get(0).contains("wg_email=player%40example.com"));
    assertTrue(log.get(1), log.get(1).startsWith("Response 200 " + server.url() + "v2/demo/platform/login?"));
    assertTrue(log.get(1), log.get(1).contains("\"accessToken\":\"" + WGSDK.get().getUserContext().getAccessToken()));

    // With logging switched off in the server settings, a restarted game reports nothing to the
    // listener.
    server.setSetting("settings.log", "false");
    startGame();
    log = listen();
    assertNull(log(new LevelUpEvent("1001", "2")));
    assertTrue(log.isEmpty());
  }

  private List<String> listen() {
    final List<String> log = new ArrayList<>();
    WGSDK.get().setOnRequestListener(new OnRequestListener() {
      @Override
      public void onRequest(String request) {
        log.add(request);
      }

      @Override
      public void onResponse(String response) {
        log.add(response);
      }
    });
    return log;
  }

  @Test
  public void expiredTokensAreRefreshed() {
    startGame();
    loginWithEmail();
    String uid = game.loginResponse.getData().getPlatformUid();
    String token = WGSDK.get().getUserContext().getAccessToken();

    // The server now rejects the current tokens; the event still succeeds, and the access token
    // changes.
    server.expireTokens();
    assertNull(log(new LevelUpEvent("1001", "2")));
    String refreshed = WGSDK.get().getUserContext().getAccessToken();
    assertNotEquals(token, refreshed);

    // A negative lifetime marks the token as expired locally, so it is refreshed before the event
    // is sent.
    WGSDK.get().getUserContext().setTokens("stale", WGSDK.get().getUserContext().getRefreshToken(), -10);
    assertNull(log(new LevelUpEvent("1001", "3")));
    assertNotEquals(refreshed, WGSDK.get().getUserContext().getAccessToken());
    assertEquals(Arrays.asList("level_up=2 server=1001 uid=" + uid, "level_up=3 server=1001 uid=" + uid),
        server.events());

    // Several events at once after the token expired: one refresh serves them all.
    WGSDK.get().getUserContext().setTokens("stale", WGSDK.get().getUserContext().getRefreshToken(), -10);
    final List<EventError> errors = new ArrayList<>();
    for (int i = 0; i < 3; i++) {
      WGSDK.get().logEvent(new LevelUpEvent("1001", "4"), errors::add);
    }
    // All three callbacks report no error.
    waitFor("event callbacks", () -> errors.size() == 3);
    assertEquals(Arrays.asList(null, null, null), errors);
  }

  @Test
  public void debugEnvAndUseDebugModeSwitchTheHosts() throws Exception {
    server.setSetting("settings.env", "debug");
    startGame();
    // The property is cleared before any base URL below is read.
    System.clearProperty("obmevio.api.url");
    assertTrue(ApiClient.getInstance().isDebugMode());
    assertEquals("https://api.test.platform-host.example/v2/gameCode/", baseUrl("createAccountRetrofit"));

    WGSDK.useDebugMode(false);
    assertEquals("https://api-member.platform-host.example/v2/gameCode/", baseUrl("createAccountRetrofit"));
    WGSDK.useDebugMode(true);
    assertEquals("https://sdk-test.platform-host.example/", baseUrl("createCdnRetrofit"));
  }

  private String baseUrl(String create) throws Exception {
    // The Retrofit factories are private, so reflection calls them and reads each base URL.
    Method method = ApiClient.class.getDeclaredMethod(create);
    method.setAccessible(true);
    return ((Retrofit) method.invoke(ApiClient.getInstance())).baseUrl().toString();
  }
}
