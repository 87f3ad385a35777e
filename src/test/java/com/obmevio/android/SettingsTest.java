/*
 * Drives the example game to check what the SDK does with the settings the test server answers.
 * The first test leaves a role id mapping behind, ends that activity, then changes three server
 * settings and adds a pending report file before starting the game again. It waits until the
 * policy version reads 3 and only then checks the other effects. The second test starts with an
 * unknown game code and expects a log line, with the policy version and logging left at their
 * defaults.
 */
package com.obmevio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.util.Pair;

import com.obmevio.android.auth.account.UserManager;
import com.obmevio.android.example.GameActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;

/** Job 1: init fetches the game's settings and applies them. */
public class SettingsTest extends SdkTestCase {

  @Test
  public void initAppliesTheSettings() throws Exception {
    startGame();
    UserManager user = WGSDK.get().getUserContext();
    user.putRoleId(new Pair<>("s1", "r1"), "1001");
    // The first activity's lifecycle is ended before the server settings change, so the next
    // GameActivity's onCreate calls WGSDK.init against the new values.
    gameController.pause().stop().destroy();

    // A newer role map time and purchase time than this device's drop the map and pending reports.
    long later = System.currentTimeMillis() / 1000 + 100;
    server.setSetting("settings.cache.role_id_map", String.valueOf(later));
    server.setSetting("settings.cache.purchase", String.valueOf(later));
    server.setSetting("settings.policy_version", "3");
    File pending = new File(RuntimeEnvironment.getApplication().getCacheDir(), "Request/p1.wglog");
    assertTrue(pending.createNewFile());
    startGame(new Intent());
    // No other step in this test sets policy version 3, so reaching it marks the point where the
    // fetched settings were applied; the assertions below depend on this wait.
    waitFor("settings", () -> WGSDK.get().getPolicyVersion() == 3);

    // This test never sets the bulletin version or logging, so 1 and true come from the server's
    // data file as loaded.
    assertEquals(1, WGSDK.get().getBulletinVersion());
    assertTrue(WGSDK.get().isEnableLog());
    assertTrue(WGSDK.get().getUserContext().getRoleIdMap().isEmpty());
    assertFalse(WGSDK.get().hasPurchaseCache());
    assertFalse(pending.exists());
  }

  @Test
  public void unknownGameCodeIsLoggedAndDefaultsKept() {
    startGame(new Intent().putExtra(GameActivity.EXTRA_GAME_CODE, "nogame"));
    waitFor("the failure", () -> ShadowLog.getLogsForTag(WGSDK.TAG).stream()
        .anyMatch(log -> log.msg.equals("Settings of gameCode not found.")));
    // The failure leaves the policy version at 0 and logging off, the values the first test's
    // settings would have replaced.
    assertEquals(0, WGSDK.get().getPolicyVersion());
    assertFalse(WGSDK.get().isEnableLog());
  }
}
