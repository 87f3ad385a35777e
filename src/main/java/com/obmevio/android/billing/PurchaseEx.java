package com.obmevio.android.billing;

import android.util.Log;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.obmevio.android.WGSDK;

/**
 * 擴充原本 Purchase，加入商品資訊
 */
public class PurchaseEx {

    /**
     * All fields are copied once from the Purchase; price and currencyCode stay null until
     * applySkuDetails runs.
     */
    private final String orderId;
    private final String packageName;
    private final String productId;
    private final long purchaseTime;
    private final String purchaseToken;
    private final String originalJson;
    private final String signature;
    private final String developerPayload;
    private String price;
    private String currencyCode;

    public PurchaseEx(Purchase purchase) {
        orderId = purchase.getOrderId();
        packageName = purchase.getPackageName();
        // Filled from getSku, so getSku and getProductId always return the same value.
        productId = purchase.getSku();
        purchaseTime = purchase.getPurchaseTime();
        purchaseToken = purchase.getPurchaseToken();
        originalJson = purchase.getOriginalJson();
        signature = purchase.getSignature();
        // Always "", whatever the original purchase carried.
        developerPayload = "";
    }

    /**
     * Returns the unique order identifier for the transaction.
     */
    public String getOrderId() {
        return orderId;
    }

    /**
     * Returns the application package from which the purchase originated.
     */
    public String getPackageName() {
        return packageName;
    }

    @Deprecated
    public String getSku() {
        return productId;
    }

    /**
     * Returns the product identifier.
     */
    public String getProductId() {
        return productId;
    }

    /**
     * Returns the time the product was purchased, in milliseconds since the epoch
     * (Jan 1, 1970).
     */
    public long getPurchaseTime() {
        return purchaseTime;
    }


    public String getPurchaseToken() {
        return purchaseToken;
    }

    /**
     * Returns a token that uniquely identifies a purchase for a given product and user pair.
     */
    public String getPurchaseId() {
        // Same value as getPurchaseToken.
        return purchaseToken;
    }

    /**
     * Returns the raw JSON for this signed purchase data.
     */
    public String getOriginalJson() {
        return originalJson;
    }

    /**
     * Returns the signature of the signed purchase data.
     */
    public String getSignature() {
        return signature;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }

    public String getPrice() {
        return price;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    /**
     * Package-private, so only the billing package fills in price data. getPrice is the store's
     * formatted price string, not a number.
     */
    void applySkuDetails(SkuDetails skuDetails) {
        price = skuDetails.getPrice();
        currencyCode = skuDetails.getPriceCurrencyCode();
        Log.d(WGSDK.TAG, "price=" + price + ", currencyCode=" + currencyCode);
    }

    @Override
    public String toString() {
        return "PurchaseEx{" +
                "orderId='" + orderId + '\'' +
                ", packageName='" + packageName + '\'' +
                ", productId='" + productId + '\'' +
                ", purchaseTime=" + purchaseTime +
                ", purchaseToken='" + purchaseToken + '\'' +
                ", originalJson='" + originalJson + '\'' +
                ", signature='" + signature + '\'' +
                ", developerPayload='" + developerPayload + '\'' +
                ", price='" + price + '\'' +
                ", currencyCode='" + currencyCode + '\'' +
                '}';
    }
}
