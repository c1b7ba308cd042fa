/*
 * Stand-in for Google Play's billing service (billing, not rebuilt here): it answers unpaid and
 * owns nothing; only a test's own call to addPurchase gives it a purchase.
 */
package com.android.vending.billing;

import android.os.Bundle;

import java.util.ArrayList;

public final class BillingServiceStandIn extends IInAppBillingService.Stub {

    private final ArrayList<String> mOwnedSkus = new ArrayList<String>();

    public void addPurchase(String sku) {
        mOwnedSkus.add(sku);
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle owned = new Bundle();
        owned.putInt("RESPONSE_CODE", 0);
        owned.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>(mOwnedSkus));
        return owned;
    }
}
