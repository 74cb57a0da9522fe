// Stand-in for the in-app billing library's BillingProcessor (no Play billing service here).
// Answers unpaid: purchase() fails with "billing unavailable" and never marks anything bought.
package com.anjlab.android.iab.v3;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.HashSet;
import java.util.Set;

public class BillingProcessor {

    private static final int BILLING_UNAVAILABLE = 3;

    // Shared by every processor, as the app creates several.
    private static final Set<String> PURCHASED = new HashSet<>();

    private final IBillingHandler handler;

    private BillingProcessor(IBillingHandler handler) {
        this.handler = handler;
    }

    public static BillingProcessor newBillingProcessor(Context context, String licenseKey,
            IBillingHandler handler) {
        return new BillingProcessor(handler);
    }

    public void initialize() {
        if (handler != null) {
            handler.onBillingInitialized();
        }
    }

    public boolean isPurchased(String productId) {
        synchronized (PURCHASED) {
            return PURCHASED.contains(productId);
        }
    }

    public boolean purchase(Activity activity, String productId) {
        if (handler != null) {
            handler.onBillingError(BILLING_UNAVAILABLE, null);
        }
        return false;
    }

    public boolean consumePurchase(String productId) {
        synchronized (PURCHASED) {
            return PURCHASED.remove(productId);
        }
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void release() {
    }

    // Test hook: marks a product as bought for every processor.
    public static void markPurchasedForTest(String productId) {
        synchronized (PURCHASED) {
            PURCHASED.add(productId);
        }
    }

    // Test hook: forgets every purchase.
    public static void clearPurchasesForTest() {
        synchronized (PURCHASED) {
            PURCHASED.clear();
        }
    }

    // Test hook: marks a product bought and tells this processor's handler about it.
    public void deliverPurchaseForTest(String productId, String responseData, String signature) {
        markPurchasedForTest(productId);
        if (handler != null) {
            handler.onProductPurchased(productId,
                    new TransactionDetails(new PurchaseInfo(responseData, signature)));
        }
    }

    public interface IBillingHandler {

        void onProductPurchased(String productId, TransactionDetails details);

        void onPurchaseHistoryRestored();

        void onBillingError(int errorCode, Throwable error);

        void onBillingInitialized();
    }
}
