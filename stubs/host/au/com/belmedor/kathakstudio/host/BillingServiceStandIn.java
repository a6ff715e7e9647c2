/*
 * Stand-in for the store's billing service, which is not rebuilt: it answers unpaid. Billing is
 * supported, each item asked for has details and a price, nothing is owned, and a purchase
 * request is refused, so nothing is ever bought.
 */
package au.com.belmedor.kathakstudio.host;

import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;

public class BillingServiceStandIn extends IInAppBillingService.Stub {
    static final int OK = 0, ERROR = 6;

    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return OK;
    }

    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<String>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST"))
            details.add("{\"productId\":\"" + sku + "\",\"type\":\"inapp\",\"price\":\"$4.99\"}");
        Bundle answer = answer(OK);
        answer.putStringArrayList("DETAILS_LIST", details);
        return answer;
    }

    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        return answer(ERROR);
    }

    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle answer = answer(OK);
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
        return answer;
    }

    protected static Bundle answer(int response) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", response);
        return bundle;
    }
}
