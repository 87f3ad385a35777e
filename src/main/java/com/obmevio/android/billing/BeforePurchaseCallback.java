package com.obmevio.android.billing;

import java.util.List;

public interface BeforePurchaseCallback {
    void onPurchasesUpdated(int responseCode, List<PurchaseEx> purchases);

    void onConsumeFinished(int responseCode, PurchaseEx purchase);
}
