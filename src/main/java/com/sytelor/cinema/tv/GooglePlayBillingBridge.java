/*
 * Connects to Google Play Billing once at construction and keeps the status that status() turns
 * into JSON for the page. Setup results, purchase updates and query replies all end in apply or
 * failed. These set the guarded fields and then call changed, which posts the new status to the
 * listener on the UI thread. apply recomputes premium and pending from the whole purchase list on
 * each reply, so the next refresh replaces an earlier answer. Actions that need a live client go
 * through ready, which reconnects when the client is not ready. After close, connect does nothing
 * and changed drops every update.
 */
package com.sytelor.cinema.tv;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

/**
 * Play Billing for the store build, loaded by PlayBillingBridge.create. One subscription product;
 * premium only for a purchased subscription that Play reports. Billing calls back on its own
 * threads and status() runs on the JavaScript bridge thread, so the state is guarded by this
 * object; the listener hears every change on the main thread.
 */
final class GooglePlayBillingBridge implements PlayBillingBridge {
    /**
     * The only product that apply counts and that purchase and manage request; purchases of any
     * other product are skipped.
     */
    static final String PRODUCT_ID = "sytelor_premium";

    private final Activity activity;
    private final Listener listener;
    private final BillingClient client;
    private String accountId = "";
    private boolean available;
    private boolean premium;
    private boolean pending;
    /**
     * The text last passed to changed; this initial text is what status() reports before the first
     * result arrives.
     */
    private String message = "Google Play wird verbunden …";
    /**
     * Set while a startConnection is pending so a second caller does not start another; both
     * connection callbacks clear it.
     */
    private boolean connecting;
    private boolean closed;

    public GooglePlayBillingBridge(Activity activity, Listener listener) {
        this.activity = activity;
        this.listener = listener;
        client = BillingClient.newBuilder(activity)
                .setListener((result, purchases) -> {
                    // Updates from a launched purchase flow; a cancel by the user leaves the
                    // status as it was, and any other failure goes to failed.
                    if (result.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
                        apply(purchases);
                    } else if (result.getResponseCode() != BillingClient.BillingResponseCode.USER_CANCELED) {
                        failed(result);
                    }
                })
                .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                .build();
        // Connecting here means the first purchase query runs without the page asking for it.
        connect();
    }

    private void connect() {
        synchronized (this) {
            // Check and set happen under one lock so concurrent callers, such as ready and
            // refresh, start one connection; startConnection itself runs outside the lock.
            if (closed || connecting) return;
            connecting = true;
        }
        client.startConnection(new BillingClientStateListener() {
            @Override public void onBillingSetupFinished(BillingResult result) {
                synchronized (GooglePlayBillingBridge.this) { connecting = false; }
                // A successful setup queries owned subscriptions at once, so an existing
                // subscription shows as premium right after connecting.
                if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) refresh();
                else failed(result);
            }

            @Override public void onBillingServiceDisconnected() {
                synchronized (GooglePlayBillingBridge.this) {
                    // Clearing connecting lets the next ready or refresh start a new connection.
                    connecting = false;
                    available = false;
                }
                changed("Verbindung zu Google Play getrennt.");
            }
        });
    }

    private void failed(BillingResult result) {
        // These three codes mean billing cannot be reached and mark it unavailable; any other code
        // keeps availability and shows its numeric response code in the message.
        boolean unavailable = result.getResponseCode() == BillingClient.BillingResponseCode.BILLING_UNAVAILABLE
                || result.getResponseCode() == BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE
                || result.getResponseCode() == BillingClient.BillingResponseCode.SERVICE_DISCONNECTED;
        synchronized (this) {
            if (unavailable) available = false;
        }
        changed(unavailable ? "Google Play Billing ist auf diesem Gerät nicht verfügbar."
                : "Google Play meldet einen Fehler (" + result.getResponseCode() + "). Bitte erneut versuchen.");
    }

    /** Premium while the product is purchased; purchases not yet acknowledged are acknowledged. */
    private void apply(List<Purchase> purchases) {
        boolean purchased = false;
        boolean waiting = false;
        for (Purchase purchase : purchases) {
            // A pending purchase counts only if nothing is purchased; for example, one PENDING and
            // one PURCHASED purchase give premium true, pending false and the active message.
            if (!purchase.getProducts().contains(PRODUCT_ID)) continue;
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) waiting = true;
            if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) continue;
            purchased = true;
            // The acknowledge result is ignored; a purchase still unacknowledged is acknowledged
            // again on the next apply.
            if (!purchase.isAcknowledged()) {
                client.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken()).build(), result -> { });
            }
        }
        synchronized (this) {
            // Any purchase list reply means billing answered, so availability is restored even
            // when nothing is owned.
            available = true;
            premium = purchased;
            pending = waiting && !purchased;
        }
        changed(purchased ? "Premium ist aktiv." : waiting ? "Der Kauf wird noch bestätigt."
                : "Kein aktives Premium-Abo.");
    }

    /** Unless billing is ready, the action only reports why not and tries to connect again. */
    private boolean ready() {
        if (client.isReady()) return true;
        // Reports billing as unavailable while the client reconnects; the action itself is not
        // retried once the connection succeeds.
        changed("Google Play Billing ist auf diesem Gerät nicht verfügbar.");
        connect();
        return false;
    }

    private void changed(String text) {
        synchronized (this) {
            // The message is stored under the lock, but status() is read later on the UI thread,
            // so the listener gets the newest state at that moment.
            if (closed) return;
            message = text;
        }
        activity.runOnUiThread(() -> {
            // closed is checked again because close may run between posting and running this
            // update.
            synchronized (this) { if (closed) return; }
            listener.changed(status());
        });
    }

    @Override public void setAccount(String json) {
        try {
            // A missing accountId gives an empty id; malformed JSON keeps the previous id, and
            // refresh runs in either case.
            String id = new JSONObject(json).optString("accountId");
            synchronized (this) { accountId = id; }
        } catch (Exception ignored) { }
        refresh();
    }

    @Override public void refresh() {
        // When not ready, this only reconnects; the successful setup callback then performs the
        // refresh.
        if (closed || !client.isReady()) { connect(); return; }
        client.queryPurchasesAsync(QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.SUBS).build(), (result, purchases) -> {
                    if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) apply(purchases);
                    else failed(result);
                });
    }

    @Override public void restore() {
        if (ready()) {
            // Shows the checking text first; apply replaces it with the result.
            changed("Käufe werden geprüft …");
            refresh();
        }
    }

    @Override public void purchase() {
        if (!ready()) return;
        // The details reply moves to the UI thread before the billing flow is launched with the
        // activity.
        client.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder()
                .setProductList(Collections.singletonList(QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(PRODUCT_ID).setProductType(BillingClient.ProductType.SUBS).build()))
                .build(), (result, details) -> activity.runOnUiThread(() -> {
                    // No product or no subscription offer also goes to failed, which reports the
                    // query's response code.
                    if (result.getResponseCode() != BillingClient.BillingResponseCode.OK || details.isEmpty()
                            || details.get(0).getSubscriptionOfferDetails() == null
                            || details.get(0).getSubscriptionOfferDetails().isEmpty()) {
                        failed(result);
                        return;
                    }
                    ProductDetails product = details.get(0);
                    String account;
                    synchronized (this) { account = accountId; }
                    // The first offer's token is used; the outcome of a launched flow arrives in
                    // the listener set up in the constructor.
                    BillingResult launched = client.launchBillingFlow(activity, BillingFlowParams.newBuilder()
                            .setObfuscatedAccountId(account)
                            .setProductDetailsParamsList(Collections.singletonList(
                                    BillingFlowParams.ProductDetailsParams.newBuilder()
                                            .setProductDetails(product)
                                            .setOfferToken(product.getSubscriptionOfferDetails().get(0).getOfferToken())
                                            .build()))
                            .build());
                    // Only a flow that fails to launch is reported here.
                    if (launched.getResponseCode() != BillingClient.BillingResponseCode.OK) failed(launched);
                }));
    }

    @Override public void manage() {
        if (!ready()) return;
        try {
            // Opens the subscription management page for this product and app package in whatever
            // app handles the link.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(
                    "https://play.google.com/store/account/subscriptions?sku=" + PRODUCT_ID
                            + "&package=" + activity.getPackageName())));
        } catch (ActivityNotFoundException exception) {
            changed("Google Play ist auf diesem Gerät nicht installiert.");
        }
    }

    @Override public synchronized String status() {
        try {
            // put with a boolean or a string does not throw for these keys; the catch only makes
            // the method return "{}" instead of propagating an error.
            return new JSONObject().put("available", available).put("premium", premium)
                    .put("pending", pending).put("message", message).toString();
        } catch (Exception impossible) {
            return "{}";
        }
    }

    @Override public void close() {
        // closed is set before the connection ends, so any callbacks that ending the connection
        // triggers are dropped by changed and connect.
        synchronized (this) { closed = true; }
        client.endConnection();
    }
}
