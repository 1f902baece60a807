/*
 * Picks how to open the YouTube home page and then opens it, trying the same three routes in the
 * same order in both mode() and open(). The first route is a Custom Tabs browser, the second an
 * installed YouTube app, and the last any app that handles a plain https view intent. tabBrowser()
 * and youtubeApp() each query the PackageManager on every call and keep no state. mode() only
 * reports the route that open() would take. open() actually launches it and turns any runtime
 * failure into a toast.
 */
package com.sytelor.cinema.tv;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.widget.Toast;

import androidx.browser.customtabs.CustomTabColorSchemeParams;
import androidx.browser.customtabs.CustomTabsIntent;

import java.util.HashSet;
import java.util.Set;

final class YouTubeHome {
    private final Activity activity;

    YouTubeHome(Activity activity) { this.activity = activity; }

    /**
     * Returns the package of a browser that offers a Custom Tabs service, or null if none does.
     * The system default browser wins when it is in that set; otherwise the first other package
     * found is used, and HashSet iteration order decides which one that is.
     */
    private String tabBrowser() {
        PackageManager packages = activity.getPackageManager();
        Set<String> tabs = new HashSet<>();
        for (ResolveInfo service : packages.queryIntentServices(
                new Intent("android.support.customtabs.action.CustomTabsService"), 0)) {
            if (service.serviceInfo != null) tabs.add(service.serviceInfo.packageName);
        }
        // Resolves a generic browsable https link with MATCH_DEFAULT_ONLY, so the result is the
        // handler the user set as default.
        ResolveInfo defaultBrowser = packages.resolveActivity(
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.example.com")).addCategory(Intent.CATEGORY_BROWSABLE),
                PackageManager.MATCH_DEFAULT_ONLY);
        if (defaultBrowser != null && defaultBrowser.activityInfo != null &&
                tabs.contains(defaultBrowser.activityInfo.packageName)) return defaultBrowser.activityInfo.packageName;
        // Do not treat Sytelor as its own embedded browser.
        for (String browser : tabs) if (!browser.equals(activity.getPackageName())) return browser;
        return null;
    }

    /**
     * Tries the TV package before the phone package, and for each one prefers the leanback
     * launcher entry over the normal one; null means neither package can be launched.
     */
    private Intent youtubeApp() {
        for (String packageName : new String[]{ "com.google.android.youtube.tv", "com.google.android.youtube" }) {
            Intent intent = activity.getPackageManager().getLeanbackLaunchIntentForPackage(packageName);
            if (intent == null) intent = activity.getPackageManager().getLaunchIntentForPackage(packageName);
            if (intent != null) return intent;
        }
        return null;
    }

    String mode() {
        // The labels here follow the same priority as open(), so the reported mode matches what
        // open() will do.
        if (tabBrowser() != null) return "in-app-browser";
        if (youtubeApp() != null) return "youtube-app";
        // The last case only checks that some activity can view the YouTube URL; it does not start
        // it.
        return new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/"))
            .resolveActivity(activity.getPackageManager()) != null
            ? "browser"
            : "unavailable";
    }

    boolean open() {
        try {
            String tabBrowser = tabBrowser();
            if (tabBrowser != null) {
                CustomTabsIntent tab = new CustomTabsIntent.Builder()
                    .setShowTitle(true)
                    .setDefaultColorSchemeParams(new CustomTabColorSchemeParams.Builder()
                        .setToolbarColor(Color.rgb(12, 31, 57))
                        .setNavigationBarColor(Color.rgb(9, 22, 40))
                        .build())
                    .setColorScheme(CustomTabsIntent.COLOR_SCHEME_DARK)
                    .build();
                // Pinning the package makes the tab open in the browser chosen above rather than
                // in a chooser or another Custom Tabs provider.
                tab.intent.setPackage(tabBrowser);
                tab.intent.putExtra(Intent.EXTRA_REFERRER, Uri.parse("android-app://" + activity.getPackageName()));
                tab.launchUrl(activity, Uri.parse("https://www.youtube.com/"));
                return true;
            }
            Intent app = youtubeApp();
            if (app != null) { activity.startActivity(app); return true; }
            // If no activity handles this view intent, startActivity throws
            // ActivityNotFoundException, a RuntimeException, so the catch below handles it.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/")));
            return true;
        } catch (RuntimeException ignored) {
            // Any failure shows a long toast and returns false; the true returns above mean only
            // that the launch call did not throw.
            Toast.makeText(activity, "Bitte YouTube oder einen Browser auf diesem Ger\u00e4t installieren. Danach kannst du dich dort anmelden und direkt Videos schauen.", Toast.LENGTH_LONG).show();
            return false;
        }
    }
}
