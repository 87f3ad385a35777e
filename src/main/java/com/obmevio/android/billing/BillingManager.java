/*
 * Wraps the Google Play BillingClient for in-app and subscription purchases. Building the manager
 * starts a connection and, once setup succeeds, queries existing purchases. launchPurchaseFlow
 * records the player as a Consumer (here and in the user context) and marks INAPP SKUs for
 * consumption before the billing flow starts. Results come into onPurchasesUpdated, where
 * signatures are checked against the public key. Marked SKUs go to consumePurchase, which reports
 * the purchase to the server with a PayEvent and also asks Play to consume it; the server reply
 * (payCallback) and the consume reply (consumeListener) both report the shared pendingPurchase.
 * Every client call goes through runWhenConnected, which reconnects first when the connection has
 * dropped.
 */
package com.obmevio.android.billing;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import androidx.annotation.Nullable;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponse;
import com.android.billingclient.api.BillingClient.FeatureType;
import com.android.billingclient.api.BillingClient.SkuType;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.obmevio.android.WGSDK;
import com.obmevio.android.event.EventCallback;
import com.obmevio.android.event.EventError;
import com.obmevio.android.event.PayEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BillingManager implements PurchasesUpdatedListener, BillingApi {

    /**
     * Verified purchases that were not consumed, rebuilt from scratch on every onPurchasesUpdated
     * and passed to beforePurchaseCallback.
     */
    private final List<PurchaseEx> purchases = new ArrayList<>();

    /**
     * Tokens already sent to consumeAsync; a repeated token skips the consume request but still
     * gets its PayEvent.
     */
    private Set<String> consumingTokens = new HashSet<>();
    /**
     * SKUs whose verified purchases are consumed right away; filled by launchPurchaseFlow for
     * INAPP and by queryPurchases.
     */
    private Set<String> ownedSkus = new HashSet<>();
    /**
     * Overwritten on each consumePurchase call, so both callbacks report whichever purchase went
     * through that method last.
     */
    private PurchaseEx pendingPurchase;
    /**
     * Set by a successful setup and cleared on disconnect; runWhenConnected reads it to decide
     * whether to reconnect first.
     */
    private boolean connected;

    // Billing client, connection
    private Activity activity;
    /**
     * Set to null by destroy, after which the queryPurchases runnable returns early.
     */
    private BillingClient billingClient;
    /**
     * Public key used to check the signature of each purchase passed to onPurchasesUpdated.
     */
    private String base64PublicKey;

    /**
     * BillingResponse.OK is 0, so -1 means no setup result yet, and queryPurchases does nothing
     * until one arrives.
     */
    private int billingResponseCode = BillingClient.BillingResponse.OK - 1;
    private BeforePurchaseCallback beforePurchaseCallback;
    private PurchaseCallback purchaseCallback;

    /**
     * Player data sent with PayEvent; set by launchPurchaseFlow, or else taken from the user
     * context when a purchase is consumed.
     */
    private Consumer consumer;

    public BillingManager(Activity activity, String base64PublicKey) {
        Log.d(WGSDK.TAG, "Creating Google Billing Client.");
        this.activity = activity;
        this.base64PublicKey = base64PublicKey;
        billingClient = BillingClient.newBuilder(activity).setListener(this).build();

        Log.d(WGSDK.TAG, "Starting setup");
        // The initial purchase query runs only if this first setup returns OK.
        startConnection(new Runnable() {

            @Override
            public void run() {
                queryPurchases();
            }
        });
    }

    private void startConnection(final Runnable runnable) {
        // Start setup. This is asynchronous and the specified listener will be called
        // once setup completes.
        billingClient.startConnection(new BillingClientStateListener() {

            @Override
            public void onBillingSetupFinished(@BillingClient.BillingResponse int responseCode) {
                Log.d(WGSDK.TAG, "Setup finished. Response code: " + responseCode);
                // Stored even on failure, so a failed setup keeps queryPurchases returning early
                // until a later setup succeeds.
                billingResponseCode = responseCode;
                // On a non-OK code the runnable is dropped, so a request queued through
                // runWhenConnected is lost.
                if (responseCode == BillingClient.BillingResponse.OK) {
                    connected = true;
                    // The billing client is ready. You can query purchases here.
                    if (runnable != null) {
                        runnable.run();
                    }
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // The connection is restarted on the next request.
                connected = false;
            }
        });
    }

    @Override
    public void setBeforePurchaseCallback(BeforePurchaseCallback beforePurchaseCallback) {
        this.beforePurchaseCallback = beforePurchaseCallback;
    }

    @Override
    public void setPurchaseCallback(PurchaseCallback purchaseCallback) {
        this.purchaseCallback = purchaseCallback;
    }

    @Override
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Always reports the result as not handled; purchase results come through
        // onPurchasesUpdated instead.
        return false;
    }

    @Override
    public void onPurchasesUpdated(int responseCode, @Nullable List<Purchase> purchases) {
        this.purchases.clear();
        // A null list, e.g. on a cancelled or failed flow, still notifies beforePurchaseCallback,
        // with an empty list.
        if (purchases != null) {
            for (Purchase purchase : purchases) {
                verifyAndHandlePurchase(purchase);
            }
        }
        //更新
        if (beforePurchaseCallback != null) {
            // The response code is passed on even when it is not OK, so the callback must check
            // it.
            beforePurchaseCallback.onPurchasesUpdated(responseCode, this.purchases);
        }
    }

    private void verifyAndHandlePurchase(Purchase purchase) {
        // Checks an SHA1withRSA signature over the purchase's original JSON; a purchase that fails
        // is logged and dropped from both paths.
        boolean valid = PurchaseVerifier.verifyPurchase(base64PublicKey, purchase.getOriginalJson(), purchase.getSignature(), "SHA1withRSA");
        if (!valid) {
            Log.i(WGSDK.TAG, "Got a purchase: " + purchase + "; but signature is bad.");
        } else {
            Log.d(WGSDK.TAG, "Got a verified purchase: " + purchase);
            Log.d(WGSDK.TAG, "Signature:" + purchase.getSignature());

            // Purchases of SKUs started from this client are consumed right away
            if (ownedSkus.contains(purchase.getSku())) {
                // Marked SKUs are not added to purchases, so beforePurchaseCallback sees only
                // purchases of unmarked SKUs.
                consumePurchase(purchase);
            } else {
                PurchaseEx purchaseEx = new PurchaseEx(purchase);
                purchases.add(purchaseEx);
            }
        }
    }

    @Override
    public void queryPurchases() {
        // Skips the query until a setup has returned OK; once it has, the work still goes through
        // runWhenConnected.
        if (billingResponseCode != BillingClient.BillingResponse.OK) {
            return;
        }
        Runnable queryToExecute = new Runnable() {

            @Override
            public void run() {
                if (billingClient == null) {
                    Log.d(WGSDK.TAG, "BillingClient is not initialized");
                    return;
                }

                // Runs synchronously on the calling thread; every INAPP purchase found is marked
                // owned and consumed without a signature check.
                Purchase.PurchasesResult result = billingClient.queryPurchases(SkuType.INAPP);
                List<Purchase> purchases = result.getPurchasesList();
                if (purchases != null) {
                    for (Purchase purchase : purchases) {
                        // Marking the SKU makes later updates for it consume right away in
                        // verifyAndHandlePurchase.
                        ownedSkus.add(purchase.getSku());
                        consumePurchase(purchase);
                    }
                }

                // Check for subscription purchase support
                if (isSubscriptionSupported()) {
                    Purchase.PurchasesResult subscriptionResult = billingClient.queryPurchases(SkuType.SUBS);
                    if (subscriptionResult.getResponseCode() == BillingResponse.OK) {
                        // Subscriptions take the same path as flow results: the purchases list is
                        // rebuilt and beforePurchaseCallback is notified.
                        onPurchasesUpdated(BillingResponse.OK, subscriptionResult.getPurchasesList());
                    } else {
                        Log.e(WGSDK.TAG, "Got an error response trying to query subscription purchases");
                    }
                } else if (result.getResponseCode() == BillingResponse.OK) {
                    Log.i(WGSDK.TAG, "Skipped subscription purchases query since they are not supported");
                } else {
                    Log.w(WGSDK.TAG, "queryPurchases() got an error response code: " + result.getResponseCode());
                }
            }
        };

        runWhenConnected(queryToExecute);
    }

    private boolean isSubscriptionSupported() {
        return billingClient.isFeatureSupported(FeatureType.SUBSCRIPTIONS) == BillingResponse.OK;
    }

    @Override
    public void launchPurchase(String serverCode, String roleId, String roleName, final String sku, final String type) {
        // Both overloads pass no old SKUs; this one uses an empty game info.
        launchPurchaseFlow(serverCode, roleId, roleName, sku, type, null, "");
    }

    @Override
    public void launchPurchase(String serverCode, String roleId, String roleName, String sku, String type, String gameInfo) {
        launchPurchaseFlow(serverCode, roleId, roleName, sku, type, null, gameInfo);
    }


    /**
     * Launch the billing flow.
     *
     * @param type SkuType.INAPP or SkuType.SUBS
     */
    public void launchPurchaseFlow(String serverCode, String roleId, String roleName, final String sku, final String type, final ArrayList<String> oldSkus, final String gameInfo) {
        // Saved in the user context as well, so consumePurchase can still find it when this field
        // is null.
        consumer = new Consumer(serverCode, roleName, roleId, gameInfo);
        WGSDK.get().getUserContext().setConsumer(consumer);
        // Only INAPP SKUs are marked for consumption; subscription purchases go to the purchases
        // list.
        if (type.equals(SkuType.INAPP)) {
            ownedSkus.add(sku);
        }
        Runnable purchaseFlowRequest = new Runnable() {

            public void run() {
                BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                    .setSku(sku)
                    .setType(type)
                    .setOldSkus(oldSkus)
                    .build();
                // The result does not come back here but through onPurchasesUpdated, the listener
                // set in the constructor.
                billingClient.launchBillingFlow(activity, flowParams);
            }
        };

        runWhenConnected(purchaseFlowRequest);
    }

    /**
     * Clean up the connection to Google Play.
     * Call this method once you are done with this manager.
     */
    @Override
    public void destroy() {
        // Runs only while the client is ready; otherwise the client and its connection are left as
        // they are.
        if (billingClient != null && billingClient.isReady()) {
            Log.d(WGSDK.TAG, "Destroying the manager.");
            billingClient.endConnection();
            billingClient = null;
        }
    }

    /**
     * 向google平台,查询sku资料
     */
    private void querySkuDetails(final String itemType, final List<String> skuList, final SkuDetailsResponseListener listener) {
        Runnable queryRequest = new Runnable() {
            @Override
            public void run() {
                // Query the purchase async
                SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                // Sends the query and returns at once; results arrive on the listener.
                params.setSkusList(skuList).setType(itemType);
                billingClient.querySkuDetailsAsync(params.build(),
                    listener);
            }
        };
        runWhenConnected(queryRequest);
    }


    /**
     * 向google平台,消耗商品
     */
    private void consumePurchase(final Purchase purchase) {

        final String token = purchase.getPurchaseToken();

        // Falls back to the consumer saved in the user context, e.g. for purchases found by
        // queryPurchases before any flow was launched.
        if (consumer == null) {
            consumer = WGSDK.get().getUserContext().getConsumer();
        }
        // Set before the PayEvent so that payCallback reads this purchase.
        pendingPurchase = new PurchaseEx(purchase);
        if (consumer != null) {
            // Without a consumer no PayEvent is sent, so payCallback and purchaseCallback do not
            // run for this purchase.
            new PayEvent(consumer.getServerCode(), consumer.getRoleName(), purchase.getOriginalJson(), purchase.getSignature(), consumer.getRoleId(), purchase.getSku(), consumer.getGameInfo()).execute(payCallback);
        }

        // Checked only after the PayEvent, so each call reports to the server even when this token
        // is already being consumed.
        if (consumingTokens.contains(token)) {
            Log.i(WGSDK.TAG, "Token was already scheduled to be consumed.");
            return;
        }

        consumingTokens.add(token);

        Log.d(WGSDK.TAG, "consumeAsync");
        Runnable consumeRequest = new Runnable() {
            @Override
            public void run() {
                // Consume the purchase async
                billingClient.consumeAsync(token, consumeListener);

            }
        };

        runWhenConnected(consumeRequest);
    }

    /**
     * Runs when the PayEvent finishes; looks up the SKU to fill in price and currency, then hands
     * the server's result and the purchase to purchaseCallback.
     */
    private EventCallback payCallback = new EventCallback() {

        @Override
        public void onEventResponse(final EventError error) {
            List<String> skuIds = Collections.singletonList(pendingPurchase.getProductId());
            querySkuDetails(SkuType.INAPP, skuIds, new SkuDetailsResponseListener() {

                @Override
                public void onSkuDetailsResponse(int responseCode, List<SkuDetails> skuDetailsList) {
                    // When the lookup fails or returns nothing, the callback still runs, with
                    // price and currency left null.
                    if (responseCode == BillingResponse.OK && skuDetailsList.size() > 0) {
                        SkuDetails skuDetails = skuDetailsList.get(0);
                        pendingPurchase.applySkuDetails(skuDetails);
                    }

                    if (purchaseCallback != null) {
                        Log.d(WGSDK.TAG, "purchaseCallback");
                        purchaseCallback.onLogPurchase(error, pendingPurchase);
                    }
                }
            });
        }
    };


    /**
     * Notifies beforePurchaseCallback for every consume reply, OK or not, with pendingPurchase
     * rather than the purchase that owns the token.
     */
    private ConsumeResponseListener consumeListener = new ConsumeResponseListener() {

        public void onConsumeResponse(int responseCode, String purchaseToken) {
            if (responseCode == BillingResponse.OK) {
                Log.d(WGSDK.TAG, "consumeAsync response:" + purchaseToken);
            }
            if (beforePurchaseCallback != null) {
                beforePurchaseCallback.onConsumeFinished(responseCode, pendingPurchase);
            }
        }
    };

    /**
     * Runs the given request now if the billing client is connected, otherwise
     * after the connection has been set up.
     *
     * @param runnable request that needs to be executed
     */
    private void runWhenConnected(final Runnable runnable) {
        // When not connected, the request runs only after a new setup returns OK.
        if (connected) {
            runnable.run();
        } else {
            startConnection(runnable);
        }
    }
}
