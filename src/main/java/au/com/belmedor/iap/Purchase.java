package au.com.belmedor.iap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An item the user owns, read from the purchase data that the billing service returns.
 */
public class Purchase {
    String mSku;

    public Purchase(String jsonPurchaseInfo) throws JSONException {
        mSku = new JSONObject(jsonPurchaseInfo).getString("productId");
    }

    public String getSku() { return mSku; }
}
