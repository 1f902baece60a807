/*
 * Store-build checks made through bridge calls. Play Billing answers every action with an
 * unavailable, non-premium status, and payment links and update checks do nothing.
 */
package com.sytelor.cinema.tv;

import static com.sytelor.cinema.tv.Harness.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The TV store build: Play Billing instead of payment links and update checks. */
@RunWith(RobolectricTestRunner.class)
public class StoreBillingTest {
    private final MainActivity activity = Harness.start();

    @Test public void pageReachesPlayBillingWhichReportsItUnavailable() throws Exception {
        assertEquals(true, call(activity, "isStoreBuild"));
        assertEquals(true, call(activity, "supportsPlayBilling"));
        // Waits until at least one billing event has reached the page after start, before the
        // status is read.
        Harness.until(() -> Harness.Scripts.all.toString().contains("sytelor-play-billing"));
        JSONObject status = new JSONObject((String) call(activity, "getPlayBillingStatus"));
        assertFalse(status.getBoolean("available"));
        assertFalse(status.getBoolean("premium"));
        for (String action : new String[]{"buyPlayPremium", "restorePlayPurchases", "managePlaySubscription"}) {
            Harness.scripts();
            // Only buying gets an account configured first. Every action must still answer with
            // the unavailable event and its German "not available" text.
            if (action.equals("buyPlayPremium")) call(activity, "configurePlayBilling", "{\"accountId\":\"konto-1\"}");
            call(activity, action);
            String events = Harness.scripts();
            assertTrue(action, events.contains("'sytelor-play-billing',{detail:{\"available\":false,\"premium\":false"));
            assertTrue(action, events.contains("nicht verfügbar"));
        }
        // None of the billing actions may have started an activity, such as a purchase or
        // subscription screen.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test public void storeBuildOpensNoPaymentLinkAndChecksNoUpdates() {
        call(activity, "openPayment", "https://checkout.stripe.com/c/pay/abc");
        assertNull(shadowOf(activity).getNextStartedActivity());
        Harness.scripts();
        call(activity, "checkForUpdates");
        // Seventy seconds of main-looper time gives any scheduled update check the chance to fire;
        // none may send an update state.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(70));
        assertFalse(Harness.scripts().contains("sytelor-update-state"));
    }
}
