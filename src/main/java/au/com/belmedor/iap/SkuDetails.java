package au.com.belmedor.iap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An item's listing, read from the details that the billing service returns.
 */
public class SkuDetails {
    String mSku;
    String mPrice;

    public SkuDetails(String jsonSkuDetails) throws JSONException {
        JSONObject o = new JSONObject(jsonSkuDetails);
        mSku = o.getString("productId");
        mPrice = o.optString("price");
    }

    public String getPrice() { return mPrice; }
}
