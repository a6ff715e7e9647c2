package au.com.belmedor.kathakstudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import au.com.belmedor.kathakstudio.host.BillingServiceStandIn;
import au.com.belmedor.kathakstudio.host.DeviceHost;
import au.com.belmedor.kathakstudio.host.TrialServerStandIn;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;

public class TrialAndBillingTest extends AppTestBase {

    /** Test code alone: the billing service answering that the upgrade is owned. */
    static class PaidBillingService extends BillingServiceStandIn {
        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            Bundle answer = answer(0);
            answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST",
                    new ArrayList<String>(Arrays.asList("{\"productId\":\"au.com.belmedor.kathakstudio\"}")));
            return answer;
        }
    }

    /**
     * Returns the decor view of the showing dialog that has a purchase button, so its buttons can
     * be clicked, or null when no trial dialog is showing.
     */
    static View trialDialog() {
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog.isShowing() && dialog.findViewById(R.id.btn_purchase) != null) return dialog.getWindow().getDecorView();
        return null;
    }

    SharedPreferences trialPrefs() {
        return app.getSharedPreferences("UIMain", Context.MODE_PRIVATE);
    }

    /**
     * Gives "" when no alert exists, so the string checks inside idleUntil never meet null.
     */
    static String latestAlert() {
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        return alert == null ? "" : String.valueOf(shadowOf(alert).getMessage());
    }

    @Test
    public void onlineTheEncryptedRequestIsRefusedAndTheTrialDialogOpensPurchase() throws Exception {
        // Cleared first so the body read below comes only from this test's request.
        TrialServerStandIn.lastRequestBody = null;
        UIMain main = startMain(true).get();
        idleUntil(() -> trialDialog() != null);
        assertEquals("$4.99", main.prices[0]);
        assertNotNull(trialPrefs().getString("InstallDate", null));
        String body = TrialServerStandIn.lastRequestBody;
        // The body must not carry device_id in plain text and must decode from Base64 to a whole
        // number of 16-byte blocks.
        assertFalse(body.contains("device_id"));
        assertTrue(android.util.Base64.decode(body, 0).length % 16 == 0);
        TextView purchase = (TextView) trialDialog().findViewById(R.id.btn_purchase);
        assertEquals(app.getString(R.string.purchase), purchase.getText().toString());
        assertNotNull(purchase.getTypeface());
        purchase.performClick();
        assertTrue(main.isFinishing());
        assertEquals(UpgradeActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // Choosing purchase finishes the main screen, starts UpgradeActivity and marks the trial
        // as expired.
        assertEquals("true", trialPrefs().getString("Expired", null));
    }

    @Test
    public void offlineFirstRunStoresTheInstallDateAndCountdownWithNoDialog() throws Exception {
        long before = System.currentTimeMillis();
        startMain(false);
        long installed = Long.parseLong(trialPrefs().getString("InstallDate", "0"));
        assertTrue(installed >= before);
        // 259200000 ms is 3 × 86400000, three days after the install time.
        assertEquals(installed + 259200000L, Long.parseLong(trialPrefs().getString("ThreeDays", "0")));
        assertNull(trialDialog());
    }

    void installedDaysAgo(int days) {
        // The long literal keeps the product in long arithmetic; 4 days gives 345600000 ms before
        // now.
        long installed = System.currentTimeMillis() - days * 86400000L;
        // Both values are stored as strings, and commit writes them before startMain reads them.
        trialPrefs().edit().putString("InstallDate", "" + installed).putString("ThreeDays", "" + (installed + 259200000L)).commit();
    }

    @Test
    public void offlineAfterThreeDaysTheDialogShowsAndRestoreOpensUpgrade() throws Exception {
        // Four days back is past the three-day countdown, so the dialog must show even offline.
        installedDaysAgo(4);
        UIMain main = startMain(false).get();
        assertNotNull(trialDialog());
        trialDialog().findViewById(R.id.btn_restore).performClick();
        assertTrue(main.isFinishing());
        assertEquals(UpgradeActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void trialDialogCancelFinishesTheMainScreen() throws Exception {
        installedDaysAgo(5);
        trialPrefs().edit().putString("Expired", "true").commit();
        UIMain main = startMain(false).get();
        // Apart from the trial dialog, the only showing dialog allowed is an alert with the
        // signature-mismatch message.
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            assertTrue(!dialog.isShowing() || dialog.findViewById(R.id.btn_purchase) != null
                    || app.getString(R.string.signature_mismatch).equals(String.valueOf(shadowOf((AlertDialog) dialog).getMessage())));
        trialDialog().findViewById(R.id.btn_cancel).performClick();
        assertTrue(main.isFinishing());
        // Cancel starts no other activity.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void unreachableTrialServerShowsCode3() throws Exception {
        // Points the HTTP proxy at port 1, where the trial request is expected to fail to connect;
        // the app must report code 3 and show no trial dialog.
        System.setProperty("http.proxyPort", "1");
        startMain(true);
        idleUntil(() -> latestAlert().endsWith(" code=3"));
        assertNull(trialDialog());
    }

    @Test
    public void upgradeScreenShowsThePriceAndAnUnpaidPurchaseOrRestoreUnlocksNothing() throws Exception {
        UpgradeActivity upgrade = Robolectric.buildActivity(UpgradeActivity.class).setup().get();
        final TextView price = (TextView) upgrade.findViewById(R.id.priceText);
        idleUntil(() -> "$4.99".equals(price.getText().toString()));
        upgrade.findViewById(R.id.purchaseButton).performClick();
        assertEquals("The upgrade was not bought: Unable to buy item", latestAlert());
        upgrade.findViewById(R.id.restoreButton).performClick();
        // Restoring against an empty purchase list must report no purchase and unlock nothing,
        // either in memory or in settings.xml.
        idleUntil(() -> latestAlert().startsWith("No purchase"));
        assertFalse(app.proUnlocked);
        assertFalse(app.getSharedPreferences("settings.xml", Context.MODE_PRIVATE).getBoolean("ProUnlocked", false));
    }

    @Test
    public void paidUpgradeIsRestoredAndTheInventoryQueryMarksUpgraded() throws Exception {
        // Rebinds the store's billing intent to the paid service before the upgrade screen binds
        // to it.
        DeviceHost.bindBillingService(app, new PaidBillingService());
        UpgradeActivity upgrade = Robolectric.buildActivity(UpgradeActivity.class).setup().get();
        upgrade.findViewById(R.id.restoreButton).performClick();
        idleUntil(() -> latestAlert().equals("The upgrade is unlocked."));
        assertTrue(app.proUnlocked && app.studioUnlocked);
        assertTrue(app.getSharedPreferences("settings.xml", Context.MODE_PRIVATE).getBoolean("ProUnlocked", false));

        // Once the upgrade is owned, starting the main screen online must record Upgraded, remove
        // InstallDate and show no trial dialog.
        startMain(true);
        idleUntil(() -> "true".equals(trialPrefs().getString("Upgraded", null)));
        assertNull(trialPrefs().getString("InstallDate", null));
        assertNull(trialDialog());
    }
}
