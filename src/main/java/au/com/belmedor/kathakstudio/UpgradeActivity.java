/*
 * Drives one product through the billing helper. On create it binds, and only once setup succeeds
 * does it ask for owned items and the product's price. The purchase button starts the buy flow and
 * the restore button re-queries owned items. A finished purchase and a successful restore both end
 * in unlock. Each failure shows the helper's message in a dialog.
 */
package au.com.belmedor.kathakstudio;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import au.com.belmedor.iap.IabHelper;
import au.com.belmedor.iap.IabResult;
import au.com.belmedor.iap.Inventory;
import au.com.belmedor.iap.Purchase;
import au.com.belmedor.iap.SkuDetails;

import java.util.Arrays;

/**
 * Shows the upgrade's price and buys or restores it through IabHelper. An owned or bought upgrade
 * is stored as StudioUnlocked / ProUnlocked in settings.xml and in LehraApp.
 */
public class UpgradeActivity extends AppCompatActivity {
    /**
     * Passed to launchPurchaseFlow and matched again by handleActivityResult in onActivityResult.
     */
    static final int PURCHASE_REQUEST = 10001;
    /**
     * Used both as the one-item query list and as the key looked up in the returned Inventory.
     */
    String upgradeId = "au.com.belmedor.kathakstudio";
    IabHelper mHelper;
    TextView priceText;
    /**
     * The same listener serves both the startup price query and the restore query; this flag tells
     * them apart.
     */
    boolean isRestoring = false;

    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            if (result.isFailure()) {
                alert("The upgrade could not be looked up: " + result.getMessage());
                return;
            }
            SkuDetails details = inventory.getSkuDetails(upgradeId);
            // Details are present only when the query asked for prices, so a restore query leaves
            // the shown price unchanged.
            if (details != null) priceText.setText(details.getPrice());
            if (isRestoring) {
                // Cleared before acting, so a later price-only query cannot unlock or show the
                // restore message again.
                isRestoring = false;
                if (inventory.hasPurchase(upgradeId)) unlock();
                else alert("No purchase of the upgrade was found to restore.");
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upgrade);
        priceText = (TextView) findViewById(R.id.priceText);
        // purchases are not verified against a key here
        mHelper = new IabHelper(this, null);
        // Setup is asynchronous. The inventory query is started only after success, because the
        // helper refuses queries while it is not connected.
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                if (result.isFailure()) alert("In-app billing is not available: " + result.getMessage());
                else mHelper.queryInventoryAsync(true, Arrays.asList(upgradeId), mGotInventoryListener);
            }
        });
        findViewById(R.id.purchaseButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The listener may run at once, if the launch fails, or later through
                // onActivityResult once the store's screen closes.
                mHelper.launchPurchaseFlow(UpgradeActivity.this, upgradeId, PURCHASE_REQUEST, new IabHelper.OnIabPurchaseFinishedListener() {
                    public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
                        if (result.isFailure()) alert("The upgrade was not bought: " + result.getMessage());
                        else unlock();
                    }
                });
            }
        });
        findViewById(R.id.restoreButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                isRestoring = true;
                // false: only owned items are fetched, with no price lookup.
                mHelper.queryInventoryAsync(false, Arrays.asList(upgradeId), mGotInventoryListener);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results for other request codes fall through to the default handling.
        if (!mHelper.handleActivityResult(requestCode, resultCode, data))
            super.onActivityResult(requestCode, resultCode, data);
    }

    void unlock() {
        // Sets both flags in memory and in settings.xml, so the current run and later starts both
        // see the upgrade.
        LehraApp app = (LehraApp) getApplication();
        app.studioUnlocked = true;
        app.proUnlocked = true;
        getSharedPreferences("settings.xml", Context.MODE_PRIVATE).edit()
                .putBoolean("StudioUnlocked", true).putBoolean("ProUnlocked", true).commit();
        alert("The upgrade is unlocked.");
    }

    void alert(String message) {
        new AlertDialog.Builder(this).setMessage(message).setNeutralButton("OK", null).show();
    }
}
