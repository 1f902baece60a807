/*
 * Billing calls behind an interface whose implementation is loaded by class name; create returns
 * null if it cannot be loaded.
 */
package com.sytelor.cinema.tv;

import android.app.Activity;

interface PlayBillingBridge {

    interface Listener {
        void changed(String status);
    }

    /**
     * Null when the class is missing, lacks the constructor, fails to link, or its constructor
     * throws.
     */
    static PlayBillingBridge create(Activity activity, Listener listener) {
        try {
            return (PlayBillingBridge) Class.forName(
                    "com.sytelor.cinema.tv.GooglePlayBillingBridge")
                    .getConstructor(Activity.class, Listener.class)
                    .newInstance(activity, listener);
        } catch (ReflectiveOperationException | LinkageError ignored) {
            return null;
        }
    }

    void setAccount(String accountId);

    void refresh();

    void purchase();

    void restore();

    void manage();

    String status();

    void close();
}
