/*
 * Runs the app's self-update cycle: a repeating main-thread tick or an explicit call fetches a
 * JSON release manifest on a single background thread, and a consent dialog offers any release
 * newer than the installed version code. Accepting downloads the APK into the cache directory,
 * checks its size and SHA-256 hash, and passes its package name, version codes and signer digests
 * to the release object before handing the file to the system installer through a FileProvider
 * URI. If installs from this app are not yet allowed, the user is first sent to the settings
 * screen for that. Background results are posted back to the main handler, which updates latest,
 * ready and dialog, while the TvUpdatePolicy instance decides when checks, dialogs, downloads and
 * installs may go ahead, and each state change reaches the WebView as a DOM event. The owning
 * activity must call resume, pause, activityResult and destroy in step with its lifecycle.
 */
package com.sytelor.cinema.tv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/** Checks quietly, downloads after consent, verifies the APK and hands it to the installer. */
final class TvUpdateManager {
    /**
     * Request code for the settings screens opened from install(); activityResult only handles
     * results carrying this code.
     */
    private static final int INSTALL_PERMISSION = 42;

    /**
     * Callbacks into the owner; idle() needs foreground() true and playbackOpen() false, so
     * checks, dialogs and installs wait until the app is visible and nothing is playing.
     */
    interface Host {
        boolean foreground();
        boolean playbackOpen();
    }

    private final Activity activity;
    private final Host host;
    /**
     * Main-thread handler; results from the network thread are posted here before they touch
     * fields or the UI.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A single thread, so a manifest fetch and a download run one after another in submission
     * order; destroy() interrupts it with shutdownNow, which the download loop checks.
     */
    private final ExecutorService network = Executors.newSingleThreadExecutor();
    private final TvUpdatePolicy policy = new TvUpdatePolicy();
    private WebView web;
    private AlertDialog dialog;
    /**
     * Newest release from the manifest while it is newer than the installed app; cleared when a
     * check finds the app is current.
     */
    private TvUpdateRelease latest;
    /**
     * Verified APK in the cache for latest, or null; reset whenever latest is replaced by a
     * release with a different code or hash.
     */
    private File ready;
    /**
     * True while the unknown-sources settings screen is open, so present() does not start
     * install() again; cleared in activityResult or when launching fails.
     */
    private boolean waitingPermission;
    private boolean destroyed;

    /**
     * Polls every 60 seconds and re-posts itself even when not idle, so checks resume once the app
     * is idle; beginCheck in the policy decides whether a request is actually made.
     */
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            if (destroyed) return;
            if (idle()) check(false);
            handler.postDelayed(this, 60000L);
        }
    };

    TvUpdateManager(Activity activity, WebView web, Host host) {
        this.activity = activity;
        this.web = web;
        this.host = host;
    }

    void setWebView(WebView value) { web = value; }

    private boolean idle() {
        return !destroyed && !activity.isFinishing() && host.foreground() && !host.playbackOpen();
    }

    /**
     * The detail object goes through JSONObject, so state and message are escaped and embedded as
     * a JSON literal in the script; any exception is swallowed so a broken WebView cannot stop the
     * update flow.
     */
    private void dispatch(String state, String message) {
        if (destroyed || web == null) return;
        try {
            JSONObject detail = new JSONObject();
            detail.put("state", state);
            detail.put("message", message);
            web.evaluateJavascript("window.dispatchEvent(new CustomEvent('sytelor-update-state',{detail:" + detail + "}))", null);
        } catch (Exception ignored) {}
    }

    /**
     * Installed version name, or an empty string if the package lookup fails.
     */
    String version() {
        try { return activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName; }
        catch (Exception e) { return ""; }
    }

    /**
     * Returns Long.MAX_VALUE, the highest possible code, when the lookup fails.
     */
    private long installedCode() {
        try { return code(activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0)); }
        catch (Exception e) { return Long.MAX_VALUE; }
    }

    @SuppressWarnings("deprecation")
    private static long code(PackageInfo info) {
        // API 28 and later use the long version code; older releases only have the int
        // versionCode.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode;
    }

    /**
     * Removing the tick first keeps repeated resume calls from starting parallel polling chains;
     * the first check runs 8 seconds later, and a pending offer or ready install is re-presented
     * after 600 ms.
     */
    void resume() {
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, 8000L);
        handler.postDelayed(this::present, 600L);
    }

    /**
     * hide() clears the cancel listener before dismissing, so leaving the screen is not recorded
     * as a deferral.
     */
    void pause() {
        handler.removeCallbacks(tick);
        hide();
    }

    void playbackStarted() {
        policy.playbackStarted();
        hide();
    }

    /**
     * Waits 800 ms and tests idle() again inside the callback, since playback or focus may change
     * in the meantime.
     */
    void idleAgain() {
        if (destroyed) return;
        handler.postDelayed(() -> {
            if (idle()) {
                present();
                check(false);
            }
        }, 800L);
    }

    /**
     * manual goes to the policy and also decides whether the busy message and the toasts appear; a
     * check that is not idle returns without notice.
     */
    void check(boolean manual) {
        if (!idle()) return;
        if (!policy.beginCheck(SystemClock.elapsedRealtime(), manual)) {
            if (manual) dispatch("busy", "Die Updateprüfung läuft bereits.");
            return;
        }
        dispatch("checking", "Update wird geprüft …");
        network.execute(() -> {
            try {
                // The timestamp query makes each request URL unique so caches are bypassed; the
                // body is capped at 65536 bytes.
                byte[] body = read("https://updates.example/tv-update.json?t=" + System.currentTimeMillis(), 65536);
                JSONObject manifest = new JSONObject(new String(body, StandardCharsets.UTF_8));
                JSONArray noteArray = manifest.optJSONArray("notes");
                StringBuilder notes = new StringBuilder();
                // Only the first three notes are used, each on its own bullet line.
                if (noteArray != null) for (int i = 0; i < Math.min(3, noteArray.length()); i++) notes.append("• ").append(noteArray.getString(i)).append('\n');
                // Missing required fields throw a JSONException, which takes the error path below.
                TvUpdateRelease found = new TvUpdateRelease(
                    manifest.getInt("versionCode"), manifest.getString("versionName"),
                    manifest.getString("packageName"), manifest.getString("url"),
                    manifest.getString("sha256"), manifest.getLong("sizeBytes"), notes.toString());
                handler.post(() -> {
                    if (destroyed) return;
                    policy.finishCheck();
                    // A downloaded file is kept only while code and hash still match; e.g. a
                    // cached file for code 120 with hash A is dropped when the manifest now lists
                    // code 120 with hash B.
                    if (latest == null || latest.versionCode != found.versionCode || !latest.sha256.equals(found.sha256)) {
                        ready = null;
                        latest = found;
                    }
                    if (found.newerThan(installedCode())) {
                        dispatch("available", "TV-App " + found.versionName + " ist verfügbar.");
                        present();
                    } else {
                        latest = null;
                        ready = null;
                        dispatch("current", "Deine TV-App " + version() + " ist aktuell.");
                        if (manual && idle()) Toast.makeText(activity, "Deine TV-App ist aktuell.", Toast.LENGTH_SHORT).show();
                    }
                });
            } catch (Exception e) {
                // failedCheck gets the current time so the policy can space out the next attempt.
                handler.post(() -> {
                    if (destroyed) return;
                    policy.failedCheck(SystemClock.elapsedRealtime());
                    dispatch("error", "Updateprüfung gerade nicht erreichbar. Bitte später erneut versuchen.");
                    if (manual && idle()) Toast.makeText(activity, "Updateprüfung gerade nicht erreichbar.", Toast.LENGTH_LONG).show();
                });
            }
        });
    }

    /**
     * An already verified download is installed at once; otherwise at most one offer dialog
     * exists, because dialog is checked first.
     */
    private void present() {
        if (!idle() || latest == null || !latest.newerThan(installedCode()) || waitingPermission) return;
        if (ready != null && policy.canInstall(host.foreground(), host.playbackOpen())) {
            install();
            return;
        }
        if (dialog != null || !policy.canPresent(latest.versionCode, host.foreground(), host.playbackOpen())) return;
        // Both "Später" and cancelling with Back defer this version code through the policy.
        dialog = new AlertDialog.Builder(activity)
            .setTitle("Sytelor aktualisieren")
            .setMessage("TV-App " + latest.versionName + " ist verfügbar.\n\n" + latest.notes + "\nDeine Anmeldung, Quellen und dein Verlauf bleiben erhalten.")
            .setPositiveButton("Jetzt aktualisieren", (d, w) -> { dialog = null; startUpdate(); })
            .setNegativeButton("Später", (d, w) -> { dialog = null; if (latest != null) policy.defer(latest.versionCode); })
            .setOnCancelListener(d -> { dialog = null; if (latest != null) policy.defer(latest.versionCode); })
            .create();
        show();
    }

    /**
     * Styling comes after show(), because the dialog's buttons are only created once it is shown;
     * focusing the positive button lets a remote's D-pad accept straight away.
     */
    private void show() {
        dialog.show();
        if (dialog.getWindow() != null) dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.rgb(16,24,39)));
        if (dialog.getButton(DialogInterface.BUTTON_POSITIVE) != null) {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.rgb(85,214,255));
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).requestFocus();
        }
    }

    /**
     * Clears the field before dismissing and removes the cancel listener, so hiding does not count
     * as the user declining.
     */
    private void hide() {
        AlertDialog old = dialog;
        dialog = null;
        if (old != null) {
            old.setOnCancelListener(null);
            old.dismiss();
        }
    }

    /**
     * latest is copied into release, so the background task works on one fixed snapshot even if a
     * later check replaces latest.
     */
    private void startUpdate() {
        if (!idle() || latest == null) return;
        policy.requestInstall();
        if (ready != null) {
            install();
            return;
        }
        final TvUpdateRelease release = latest;
        policy.beginDownload();
        dialog = new AlertDialog.Builder(activity)
            .setTitle("Update herunterladen")
            .setMessage("Version " + release.versionName + " wird geladen und geprüft …")
            .setNegativeButton("Später", (d, w) -> { dialog = null; policy.defer(release.versionCode); })
            .setOnCancelListener(d -> { dialog = null; policy.defer(release.versionCode); })
            .create();
        show();
        network.execute(() -> {
            File partial = null;
            try {
                File dir = new File(activity.getCacheDir(), "updates");
                // A directory that neither exists nor can be created fails with a plain
                // IOException and the generic message.
                if (!dir.exists() && !dir.mkdirs()) throw new IOException();
                File[] old = dir.listFiles();
                // Deletes finished APKs from earlier downloads; the partial file does not match
                // the pattern and is overwritten by the new FileOutputStream.
                if (old != null) for (File file : old) if (file.getName().matches("Sytelor-TV-[0-9]+\\.apk")) file.delete();
                // Requires three times the release size free, e.g. 120 MB for a 40 MB APK; a
                // reported usable space of 0 skips the check.
                if (dir.getUsableSpace() > 0 && dir.getUsableSpace() < release.size * 3) {
                    throw new UpdateFailure("storage");
                }
                partial = new File(dir, "release.part.apk");
                final File finalFile = new File(dir, "Sytelor-TV-" + release.versionCode + ".apk");
                HttpURLConnection connection = connection(release.url);
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                long total = 0;
                try {
                    // Redirects are turned off in connection(), so a 3xx answer fails here like
                    // any other non-200 status.
                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IOException();
                    long length = connection.getContentLengthLong();
                    // A reported length must equal the manifest size; an unknown length (-1) is
                    // allowed and checked while streaming.
                    if (length > 0 && length != release.size) throw new IOException();
                    try (InputStream input = connection.getInputStream();
                         OutputStream output = new FileOutputStream(partial)) {
                        byte[] buffer = new byte[32768];
                        int read;
                        while ((read = input.read(buffer)) != -1) {
                            // Set by shutdownNow in destroy(), which ends the download early.
                            if (Thread.currentThread().isInterrupted()) throw new IOException();
                            total += read;
                            // Stops as soon as more bytes arrive than the manifest announced,
                            // instead of filling storage.
                            if (total > release.size) throw new IOException();
                            digest.update(buffer, 0, read);
                            output.write(buffer, 0, read);
                        }
                    }
                } finally {
                    connection.disconnect();
                }
                // hex() produces lowercase digits, so the manifest hash must be lowercase to
                // match.
                if (total != release.size || !hex(digest.digest()).equals(release.sha256)) throw new UpdateFailure("integrity");
                verifyPackage(partial, release);
                // The final name is only given after all checks pass, so a file matching the
                // final-name pattern always comes from a finished download.
                if (finalFile.exists() && !finalFile.delete()) throw new IOException();
                if (!partial.renameTo(finalFile)) throw new IOException();
                // present() runs after ready is set, so the install starts right away when the
                // policy allows it.
                handler.post(() -> {
                    if (destroyed) return;
                    policy.finishDownload();
                    hide();
                    ready = finalFile;
                    dispatch("ready", "Update ist bereit zur Installation.");
                    present();
                });
            } catch (Exception e) {
                // The partial file is deleted on every failure, including failed package checks.
                if (partial != null) partial.delete();
                // UpdateFailure already carries a user-facing message; any other exception gets
                // the generic network message.
                String message = e instanceof UpdateFailure ? e.getMessage() : "Die Datei konnte nicht geladen werden. Prüfe die Internetverbindung und versuche es erneut. Deine vorhandene App bleibt erhalten.";
                handler.post(() -> {
                    if (destroyed) return;
                    policy.finishDownload();
                    // The retry decision is read before cancelInstall, so it reflects the policy
                    // state at the moment the download ended.
                    boolean shouldRetry = policy.canInstall(host.foreground(), host.playbackOpen());
                    policy.cancelInstall();
                    hide();
                    dispatch("error", message);
                    if (shouldRetry && idle()) {
                        dialog = new AlertDialog.Builder(activity).setTitle("Update nicht installiert").setMessage(message)
                            .setPositiveButton("Erneut versuchen", (d, w) -> { dialog = null; startUpdate(); })
                            .setNegativeButton("Später", (d, w) -> { dialog = null; policy.defer(release.versionCode); })
                            .setOnCancelListener(d -> { dialog = null; policy.defer(release.versionCode); })
                            .create();
                        show();
                    }
                });
            }
        });
    }

    /**
     * Reads the archive with signing data and passes its package name, its version code, the
     * installed code and both signer digest sets to release.trusts; an unreadable archive also
     * counts as a package failure.
     */
    @SuppressWarnings("deprecation")
    private void verifyPackage(File file, TvUpdateRelease release) throws Exception {
        PackageManager manager = activity.getPackageManager();
        int flag = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
        PackageInfo current = manager.getPackageInfo(activity.getPackageName(), flag);
        PackageInfo next = manager.getPackageArchiveInfo(file.getAbsolutePath(), flag);
        if (next == null || !release.trusts(next.packageName, code(next), code(current), signers(current), signers(next))) {
            throw new UpdateFailure("package");
        }
    }

    /**
     * Hashes each signer certificate with SHA-256 into lowercase hex; missing signing info yields
     * an empty set.
     */
    @SuppressWarnings("deprecation")
    private static Set<String> signers(PackageInfo info) throws Exception {
        Signature[] signatures;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            signatures = info.signingInfo == null ? null : info.signingInfo.getApkContentsSigners();
        } else {
            signatures = info.signatures;
        }
        Set<String> result = new HashSet<>();
        if (signatures != null) for (Signature signature : signatures) result.add(hex(MessageDigest.getInstance("SHA-256").digest(signature.toByteArray())));
        return result;
    }

    /**
     * The cached file is checked again before install, because it may have changed or vanished
     * since the download finished.
     */
    private void install() {
        if (!idle() || latest == null || ready == null || !policy.canInstall(host.foreground(), host.playbackOpen())) return;
        try { verifyReady(); } catch (Exception e) {
            ready = null;
            policy.cancelInstall();
            dialog = new AlertDialog.Builder(activity).setTitle("Update erneut laden")
                .setMessage("Die gespeicherte Updatedatei ist nicht mehr verfügbar oder vollständig. Lade sie erneut herunter.")
                .setPositiveButton("Erneut laden", (d, w) -> { dialog = null; startUpdate(); })
                .setNegativeButton("Später", (d, w) -> { dialog = null; if (latest != null) policy.defer(latest.versionCode); })
                .setOnCancelListener(d -> { dialog = null; if (latest != null) policy.defer(latest.versionCode); })
                .create();
            show();
            return;
        }
        try {
            // Without the unknown-sources permission the settings screen opens, and activityResult
            // calls present() again afterwards.
            if (!activity.getPackageManager().canRequestPackageInstalls()) {
                waitingPermission = true;
                Toast.makeText(activity, "Erlaube Sytelor einmal die Installation von App-Updates.", Toast.LENGTH_LONG).show();
                try {
                    // Falls back to the general security settings when the per-app screen does not
                    // exist.
                    activity.startActivityForResult(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + activity.getPackageName())), INSTALL_PERMISSION);
                } catch (ActivityNotFoundException ignored) {
                    activity.startActivityForResult(new Intent(Settings.ACTION_SECURITY_SETTINGS), INSTALL_PERMISSION);
                }
                return;
            }
            // The content URI uses the authority "<package>.updates"; read access is granted
            // through both the flag and the ClipData.
            Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".updates", ready);
            Intent installer = new Intent(Intent.ACTION_INSTALL_PACKAGE)
                .setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            installer.setClipData(ClipData.newRawUri("Sytelor TV Update", uri));
            // Devices without a handler for ACTION_INSTALL_PACKAGE get the same intent as
            // ACTION_VIEW.
            try { activity.startActivity(installer); }
            catch (ActivityNotFoundException ignored) { installer.setAction(Intent.ACTION_VIEW); activity.startActivity(installer); }
            policy.defer(latest.versionCode);
        } catch (Exception e) {
            waitingPermission = false;
            policy.cancelInstall();
            if (!idle()) return;
            dialog = new AlertDialog.Builder(activity).setTitle("Installation öffnen")
                .setMessage("Öffne TV-Einstellungen → Apps → Sicherheit und Einschränkungen → Unbekannte Quellen und erlaube Sytelor TV. Je nach TV heißt der Menüpunkt Unbekannte Apps installieren. Erlaube Sytelor selbst; die Freigabe für den Dateimanager allein reicht für App-Updates nicht aus.")
                .setPositiveButton("TV-Einstellungen", (d, w) -> {
                    dialog = null;
                    if (latest != null) policy.defer(latest.versionCode);
                    try { activity.startActivity(new Intent(Settings.ACTION_SETTINGS)); }
                    catch (ActivityNotFoundException settingsError) { Toast.makeText(activity, "Öffne die Einstellungen über die Fernbedienung.", Toast.LENGTH_LONG).show(); }
                })
                .setNegativeButton("Später", (d, w) -> { dialog = null; if (latest != null) policy.defer(latest.versionCode); })
                .setOnCancelListener(d -> { dialog = null; if (latest != null) policy.defer(latest.versionCode); })
                .create();
            show();
        }
    }

    /**
     * Checks size, hash and package identity in that order; any mismatch throws, and install()
     * then clears ready and offers a new download.
     */
    private void verifyReady() throws Exception {
        if (ready.length() != latest.size) throw new IOException();
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = new FileInputStream(ready)) { byte[] buffer = new byte[32768]; int read; while ((read = input.read(buffer)) != -1) digest.update(buffer,0,read); }
        if (!hex(digest.digest()).equals(latest.sha256)) throw new IOException();
        verifyPackage(ready, latest);
    }

    /**
     * Returns true only for this manager's request code; the delayed present() then installs if
     * permission is now granted, while a refusal defers the version and reports the state to the
     * page.
     */
    boolean activityResult(int request) {
        if (request != INSTALL_PERMISSION) return false;
        waitingPermission = false;
        boolean allowed;
        try { allowed = activity.getPackageManager().canRequestPackageInstalls(); }
        catch (RuntimeException e) { allowed = false; }
        if (!allowed) {
            policy.cancelInstall();
            if (latest != null) policy.defer(latest.versionCode);
            dispatch("permission", "Erlaube Sytelor TV in den TV-Einstellungen die Installation unbekannter Apps und starte die Updateprüfung erneut.");
        }
        handler.postDelayed(this::present, 800L);
        return true;
    }

    /**
     * Redirects are off, so each request goes only to the given URL; connecting may take up to 15
     * seconds and each read up to 30 seconds.
     */
    private static HttpURLConnection connection(String value) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(value).openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        connection.setRequestProperty("Cache-Control", "no-cache");
        connection.setRequestProperty("User-Agent", "Sytelor-TV-Updater");
        return connection;
    }

    /**
     * The size is checked after each write, so exactly maxBytes is accepted and the first chunk
     * that goes past it fails.
     */
    private static byte[] read(String value, int maxBytes) throws Exception {
        HttpURLConnection connection = connection(value);
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IOException();
            try (InputStream input = connection.getInputStream(); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[4096];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    output.write(buffer, 0, read);
                    if (output.size() > maxBytes) throw new IOException();
                }
                return output.toByteArray();
            }
        } finally { connection.disconnect(); }
    }

    /**
     * Two lowercase hex digits per byte; masking with 0xff prevents sign extension, e.g. byte -1
     * becomes "ff".
     */
    private static String hex(byte[] value) {
        StringBuilder builder = new StringBuilder();
        for (byte next : value) builder.append(String.format(Locale.ROOT, "%02x", next & 0xff));
        return builder.toString();
    }

    /**
     * Maps a reason key to the shown message; any key other than "storage" or "package", such as
     * "integrity", gets the incomplete-download text.
     */
    private static final class UpdateFailure extends IOException {
        UpdateFailure(String reason) {
            super("storage".equals(reason)
                ? "Auf dem TV ist zu wenig freier Speicher. Entferne eine andere ungenutzte App und versuche es erneut. Die Sytelor-Daten bitte behalten."
                : "package".equals(reason)
                ? "Die Updatedatei passt nicht zur installierten Sytelor-Version. Bitte kontaktiere den Support und nenne deine App-Version. Die vorhandene App bitte behalten."
                : "Die Updatedatei wurde nicht vollständig oder unverändert geladen. Bitte lade das Update erneut herunter.");
        }
    }

    /**
     * destroyed is set first so callbacks already posted return early; all pending handler work is
     * then dropped and the download thread is interrupted.
     */
    void destroy() {
        destroyed = true;
        web = null;
        handler.removeCallbacksAndMessages(null);
        hide();
        network.shutdownNow();
    }
}
