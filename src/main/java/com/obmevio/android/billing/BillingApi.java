package com.obmevio.android.billing;

import android.content.Intent;

public interface BillingApi {
    void setBeforePurchaseCallback(BeforePurchaseCallback beforePurchaseCallback);

    void setPurchaseCallback(PurchaseCallback purchaseCallback);

    boolean handleActivityResult(int requestCode, int resultCode, Intent data);

    void queryPurchases();

    void launchPurchase(String serverCode, String roleId, String roleName, String sku, String type);

    void launchPurchase(String serverCode, String roleId, String roleName, String sku, String type, String gameInfo);

    void destroy();
}
