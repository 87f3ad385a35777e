// Stand-in for Play Billing 1.x (not served): BillingClientStateListener.
package com.android.billingclient.api;

public interface BillingClientStateListener {

    void onBillingSetupFinished(@BillingClient.BillingResponse int responseCode);

    void onBillingServiceDisconnected();
}
