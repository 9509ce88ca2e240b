// Stand-in for a purchase of Google Play in-app billing; see BillingClient.
package com.android.billingclient.api;

import java.util.UUID;

public class Purchase {
    public final String productid, orderid, purchasetoken, purchasetime;

    Purchase(String productId) {
        productid = productId;
        orderid = "GPA." + UUID.randomUUID();
        purchasetoken = UUID.randomUUID().toString().replace("-", "");
        purchasetime = String.valueOf(System.currentTimeMillis());
    }
}
