package com.obmevio.android.billing;

import com.obmevio.android.event.EventError;

public interface PurchaseCallback {
    void onLogPurchase(EventError error, PurchaseEx purchase);
}
