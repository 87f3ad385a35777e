/*
 * Runs Play purchases through the SDK from signature to report to consumption. The game starts
 * with an RSA public key, and each purchase is signed with the matching private key. BillingClient
 * is handed the purchase, and initialPurchaseFlow launches it. The callbacks set in start() append
 * text to log and purchases to logged, so tests can check the order of updated, consumed and
 * logged entries. They also check the server's purchases() map, what the Play account still owns,
 * and the report files under the cache's Request directory. A failed report stays in that
 * directory until a replay, clearCache, a newer settings value or a refusal from the server
 * removes it.
 */
package com.obmevio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.util.Base64;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.obmevio.android.billing.BeforePurchaseCallback;
import com.obmevio.android.billing.PurchaseEx;
import com.obmevio.android.example.GameActivity;
import com.obmevio.android.utility.FileUtils;

import org.json.JSONObject;
import org.junit.Test;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import server.PlatformServer;

/** Jobs 15 and 16: Play purchases verified, reported to payment/google and consumed; the report cache. */
public class PurchaseTest extends SdkTestCase {

  /**
   * Created on first use and shared by all tests in the class, so start() and purchase() always
   * use the same pair.
   */
  private static KeyPair keys;

  /**
   * log keeps one line per callback in call order, and logged's size is what waitForLogged counts.
   */
  private final List<String> log = new ArrayList<>();
  private final List<PurchaseEx> logged = new ArrayList<>();

  private static KeyPair keys() throws Exception {
    if (keys == null) {
      KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
      generator.initialize(1024);
      keys = generator.generateKeyPair();
    }
    return keys;
  }

  /** Starts the game with its public key, then sets the purchase callbacks as a game does. */
  private void start() throws Exception {
    // The public key goes in as Base64 of its encoded bytes without line breaks, matching how the
    // signatures are encoded.
    startGame(new Intent().putExtra(GameActivity.EXTRA_PUBLIC_KEY,
        Base64.encodeToString(keys().getPublic().getEncoded(), Base64.NO_WRAP)));
    // startGame(Intent) does not wait for the settings itself, so the wait is repeated here.
    waitFor("settings", () -> WGSDK.get().getPolicyVersion() == 1);
    WGSDK.get().setPurchaseCallback((error, purchase) -> {
      // A success logs "logged t1 null". A failure logs the error message instead, for example
      // "logged t1 invalid signature".
      log.add("logged " + purchase.getPurchaseToken() + " " + (error == null ? null : error.getMessage()));
      logged.add(purchase);
    });
    WGSDK.get().setBeforePurchaseCallback(new BeforePurchaseCallback() {
      @Override
      public void onPurchasesUpdated(int responseCode, List<PurchaseEx> purchases) {
        log.add("updated " + responseCode + " " + purchases.size());
      }

      @Override
      public void onConsumeFinished(int responseCode, PurchaseEx purchase) {
        log.add("consumed " + responseCode + " " + purchase.getPurchaseToken());
      }
    });
  }

  /** A purchase of "gem", signed with the game's private key, or with a signature of other data. */
  private Purchase purchase(String token, boolean signed) throws Exception {
    // The token also forms the orderId, so "t1" gives "GPA.t1".
    String json = "{\"orderId\":\"GPA." + token + "\",\"packageName\":\"com.obmevio.game\","
        + "\"productId\":\"gem\",\"purchaseTime\":1700000000000,\"purchaseToken\":\"" + token + "\"}";
    Signature signature = Signature.getInstance("SHA1withRSA");
    signature.initSign(keys().getPrivate());
    // The unsigned case signs the JSON plus a trailing space. The signature is well formed but
    // does not match the data, so verification fails.
    signature.update((signed ? json : json + " ").getBytes(StandardCharsets.UTF_8));
    return new Purchase(json, Base64.encodeToString(signature.sign(), Base64.NO_WRAP));
  }

  /** The player buys the gem: the stand-in delivers the purchase to the flow the game launches. */
  private Purchase buy(String token, boolean signed) throws Exception {
    Purchase purchase = purchase(token, signed);
    // The SkuDetails supply the price and currency that later appear on the PurchaseEx, $0.99 and
    // USD.
    BillingClient.putPurchase(purchase,
        new SkuDetails("{\"productId\":\"gem\",\"price\":\"$0.99\",\"price_currency_code\":\"USD\"}"));
    // The cached request body shows where these arguments go: 1001 as wg_server_code, Ann as
    // wg_role_name, gem as wg_inapp_product_id and chest as wg_game_info.
    WGSDK.get().initialPurchaseFlow("1001", "r1", "Ann", "gem", "inapp", "chest");
    return purchase;
  }

  private void waitForLogged(int count) {
    // An exact count makes a second purchase wait for a second callback rather than return at
    // once.
    waitFor("purchase callback", () -> logged.size() == count);
  }

  private String lastLog() {
    return log.get(log.size() - 1);
  }

  /** Purchases the Play account still owns (not consumed). */
  private List<Purchase> owned() {
    // Queries through a new client with an empty listener, so consumed purchases no longer appear
    // in the list.
    return BillingClient.newBuilder(game).setListener((code, purchases) -> { }).build()
        .queryPurchases(BillingClient.SkuType.INAPP).getPurchasesList();
  }

  private File[] cached() {
    return new File(game.getCacheDir(), "Request").listFiles();
  }

  private void after30s() {
    // Moves the looper clock forward 30 seconds, so a delayed replay of cached reports runs now.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
  }

  @Test
  public void purchaseIsVerifiedReportedAndConsumed() throws Exception {
    start();
    loginWithEmail();
    buy("t1", true);
    waitForLogged(1);

    // The report carries the logged-in uid 100001 and an empty guest id.
    assertEquals("product=gem server=1001 uid=100001 guest=", server.purchases().get("t1"));
    // Consumption, with code 0, happens before the purchase callback, so the last log line is the
    // logged one.
    assertTrue(log.contains("consumed 0 t1"));
    assertEquals("logged t1 null", lastLog());
    assertEquals("$0.99", logged.get(0).getPrice());
    assertEquals("USD", logged.get(0).getCurrencyCode());
    assertTrue(owned().isEmpty());
    assertFalse(WGSDK.get().hasPurchaseCache());
    assertEquals(0, cached().length);
  }

  @Test
  public void badSignatureIsDroppedAndUnpaidChangesNothing() throws Exception {
    start();
    buy("t1", false);
    idle();
    WGSDK.get().initialPurchaseFlow("1001", "r1", "Ann", "gem", "inapp", "chest");
    idle();

    // The bad signature yields an update with no purchases and no report. The second flow, with
    // nothing queued, yields code 1, and the purchase stays owned because it was never consumed.
    assertEquals(Arrays.asList("updated 0 0", "updated 1 0"), log);
    assertEquals(1, owned().size());
    assertTrue(server.purchases().isEmpty());
    assertFalse(WGSDK.get().hasPurchaseCache());
  }

  @Test
  public void ownedPurchasesAreReportedAndConsumedWhenTheGameStarts() throws Exception {
    // An owned, unconsumed purchase is reported and consumed when the game starts. After stop and
    // restart, a new one is handled the same way.
    BillingClient.putOwnedPurchase(purchase("t1", true));
    start();
    waitFor("report at start", () -> server.purchases().containsKey("t1"));
    waitFor("consumed", () -> owned().isEmpty());

    gameController.pause().stop();
    BillingClient.putOwnedPurchase(purchase("t2", true));
    gameController.restart().resume();
    waitFor("report on restart", () -> log.contains("logged t2 null"));
    assertTrue(server.purchases().containsKey("t2"));
    assertTrue(log.contains("consumed 0 t2"));
    assertTrue(owned().isEmpty());
  }

  @Test
  public void failedReportIsKeptAndReplayed30SecondsLater() throws Exception {
    start();
    // The port is kept so the server can be restarted where the API URL property already points.
    int port = server.port();
    server.stop();
    Purchase purchase = buy("t1", true);
    waitForLogged(1);
    // With the server down, the callback gets an error and the report is stored as one JSON file
    // holding its url and form body.
    assertTrue(lastLog().startsWith("logged t1 ") && !lastLog().equals("logged t1 null"));
    assertTrue(WGSDK.get().hasPurchaseCache());
    assertEquals(1, cached().length);
    JSONObject stored = new JSONObject(FileUtils.readFile(cached()[0]));
    assertTrue(stored.getString("url").contains("/v2/demo/payment/google?"));
    String body = stored.getString("body");
    // The purchase data and signature are URL-encoded inside the body, so they are compared in
    // encoded form.
    for (String field : new String[] {"wg_server_code=1001", "wg_role_name=Ann", "wg_game_info=chest",
        "wg_inapp_product_id=gem",
        "wg_inapp_purchase_data=" + URLEncoder.encode(purchase.getOriginalJson(), "UTF-8"),
        "wg_inapp_data_signature=" + URLEncoder.encode(purchase.getSignature(), "UTF-8")}) {
      assertTrue(field, body.contains(field));
    }

    server = PlatformServer.start(port);
    // After a pause and resume plus 30 seconds, the stored report is replayed, accepted and
    // deleted.
    gameController.pause().resume();
    after30s();
    waitFor("replay accepted", () -> !WGSDK.get().hasPurchaseCache());
    assertEquals(0, cached().length);
    assertTrue(server.purchases().containsKey("t1"));

    // A wrong game secret makes the server answer "invalid signature", and that report is cached.
    // After the secret is restored, the replay is refused because t1 is already recorded, the file
    // is dropped, and the server still holds a single purchase.
    server.setSetting("game.secret", "other");
    buy("t1", true);
    waitForLogged(2);
    assertEquals("logged t1 invalid signature", lastLog());
    assertEquals(1, cached().length);
    server.setSetting("game.secret", "demo-secret");
    after30s();
    waitFor("replay refused as a duplicate", () -> !WGSDK.get().hasPurchaseCache());
    assertEquals(0, cached().length);
    assertEquals(1, server.purchases().size());
  }

  @Test
  public void clearCacheNewerSettingsAndRefusalDropTheReport() throws Exception {
    start();
    server.setSetting("game.secret", "other");
    buy("t1", true);
    waitForLogged(1);
    assertTrue(WGSDK.get().hasPurchaseCache());
    // clearCache removes the cached report and its file.
    WGSDK.get().clearCache();
    assertFalse(WGSDK.get().hasPurchaseCache());
    assertEquals(0, cached().length);

    buy("t2", true);
    waitForLogged(2);
    // The cached t2 report survives a new start.
    start();
    assertTrue(WGSDK.get().hasPurchaseCache());
    // The value is a Unix time in seconds one minute ahead. After the next start, the cached
    // report and its file are gone.
    server.setSetting("settings.cache.purchase", String.valueOf(System.currentTimeMillis() / 1000 + 60));
    start();
    assertFalse(WGSDK.get().hasPurchaseCache());
    assertEquals(0, cached().length);

    server.setSetting("game.secret", "demo-secret");
    buy("t3", true);
    waitForLogged(3);
    // The second report of t3 is refused as already processed, and that refusal drops the report
    // rather than caching it.
    buy("t3", true);
    waitForLogged(4);
    assertEquals("logged t3 purchase already processed", lastLog());
    assertFalse(WGSDK.get().hasPurchaseCache());
    assertEquals(0, cached().length);
  }
}
