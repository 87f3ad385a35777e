// Stand-in for Play Billing 1.x (not served): BillingClient with only the members the SDK calls, answering unpaid unless a test puts a purchase in its store.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps one store shared by all clients, like the Play account of a device. It starts empty, so
 * nothing is owned and every purchase flow is cancelled, until a test calls {@link #putPurchase}
 * (or {@link #putOwnedPurchase}).
 * Listener callbacks are posted to the main looper.
 */
public class BillingClient {

    @Retention(RetentionPolicy.SOURCE)
    public @interface BillingResponse {
        int FEATURE_NOT_SUPPORTED = -2;
        int OK = 0;
        int USER_CANCELED = 1;
        int ITEM_NOT_OWNED = 8;
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface FeatureType {
        String SUBSCRIPTIONS = "subscriptions";
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface SkuType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    /** SKU -> purchase put by a test and not yet delivered by a purchase flow. */
    private static final Map<String, Purchase> waiting = new LinkedHashMap<>();
    /** Purchase token -> purchase delivered by a purchase flow and not consumed. */
    private static final Map<String, Purchase> owned = new LinkedHashMap<>();
    /** SKU -> details put by a test. */
    private static final Map<String, SkuDetails> details = new LinkedHashMap<>();

    /**
     * Test hook, called only by tests: the next purchase flow for purchase.getSku() delivers this
     * purchase. details, if not null, is what querySkuDetailsAsync answers for its SKU.
     */
    public static synchronized void putPurchase(Purchase purchase, SkuDetails details) {
        waiting.put(purchase.getSku(), purchase);
        if (details != null) {
            BillingClient.details.put(details.getSku(), details);
        }
    }

    /** Test hook, called only by tests: the purchase is owned and not consumed, as left by an earlier flow. */
    public static synchronized void putOwnedPurchase(Purchase purchase) {
        owned.put(purchase.getPurchaseToken(), purchase);
    }

    /** Test hook, called only by tests: empties the store. */
    public static synchronized void reset() {
        waiting.clear();
        owned.clear();
        details.clear();
    }

    private final PurchasesUpdatedListener listener;
    private volatile boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        private Builder() {
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            if (listener == null) {
                throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            }
            return new BillingClient(listener);
        }
    }

    public void startConnection(final BillingClientStateListener stateListener) {
        post(new Runnable() {
            @Override
            public void run() {
                ready = true;
                stateListener.onBillingSetupFinished(BillingResponse.OK);
            }
        });
    }

    public void endConnection() {
        ready = false;
    }

    public boolean isReady() {
        return ready;
    }

    @BillingResponse
    public int isFeatureSupported(String feature) {
        return FeatureType.SUBSCRIPTIONS.equals(feature) ? BillingResponse.OK : BillingResponse.FEATURE_NOT_SUPPORTED;
    }

    /** INAPP: the owned, unconsumed purchases; SUBS (or any other type): none. */
    public Purchase.PurchasesResult queryPurchases(String skuType) {
        List<Purchase> list = new ArrayList<>();
        if (SkuType.INAPP.equals(skuType)) {
            synchronized (BillingClient.class) {
                list.addAll(owned.values());
            }
        }
        return new Purchase.PurchasesResult(BillingResponse.OK, list);
    }

    /** Delivers the purchase put for the SKU (now owned), or USER_CANCELED when there is none. */
    @BillingResponse
    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        final Purchase purchase;
        synchronized (BillingClient.class) {
            purchase = waiting.remove(params.getSku());
            if (purchase != null) {
                owned.put(purchase.getPurchaseToken(), purchase);
            }
        }
        final int code = purchase != null ? BillingResponse.OK : BillingResponse.USER_CANCELED;
        post(new Runnable() {
            @Override
            public void run() {
                listener.onPurchasesUpdated(code, purchase != null ? Collections.singletonList(purchase) : null);
            }
        });
        return code;
    }

    /** Answers OK with the stored details of the listed SKUs; SKUs without details are left out. */
    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener responseListener) {
        final List<SkuDetails> list = new ArrayList<>();
        synchronized (BillingClient.class) {
            for (String sku : params.getSkusList()) {
                SkuDetails found = details.get(sku);
                if (found != null) {
                    list.add(found);
                }
            }
        }
        post(new Runnable() {
            @Override
            public void run() {
                responseListener.onSkuDetailsResponse(BillingResponse.OK, list);
            }
        });
    }

    public void consumeAsync(final String purchaseToken, final ConsumeResponseListener responseListener) {
        final boolean removed;
        synchronized (BillingClient.class) {
            removed = owned.remove(purchaseToken) != null;
        }
        post(new Runnable() {
            @Override
            public void run() {
                responseListener.onConsumeResponse(removed ? BillingResponse.OK : BillingResponse.ITEM_NOT_OWNED, purchaseToken);
            }
        });
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
