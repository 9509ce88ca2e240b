// Stand-in for Google Play in-app billing (the Play Billing client), which InAppBillingTest calls
// to buy the subscription. There is no Play Store here, so it answers unpaid: every purchase ends
// with no Purchase (null). The field `paid` has no setter; only test code switches it on (by
// reflection), and then a purchase is confirmed with a new, unique order id.
package com.android.billingclient.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class BillingClient {
    private static boolean paid = false;

    public interface PurchaseListener {
        /** purchase is null when nothing was bought */
        void onPurchaseFinished(Purchase purchase);
    }

    public BillingClient(Context context) {
    }

    public void launchPurchase(final String productId, final PurchaseListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                listener.onPurchaseFinished(paid ? new Purchase(productId) : null);
            }
        });
    }
}
