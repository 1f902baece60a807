/*
 * Tests the TV self-update against StubServer: the periodic check, the prompt, download and
 * verification, the unknown-sources permission round trip and the install intent. It also checks
 * the refusal of a changed or differently signed APK. The two shadows let the built release APKs
 * be verified under Robolectric, and installedRelease gives the app the release certificate. The
 * release choice a test makes in StubServer is undone after it. The last two tests call
 * TvUpdatePolicy and TvUpdateRelease directly.
 */
package com.sytelor.cinema.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Looper;
import android.os.incremental.IncrementalManager;
import android.provider.Settings;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSigningInfo;

import stubs.StubServer;

/** The TV self-update from the periodic check to the installer, and its refusals. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {UpdateTest.FileBackedApk.class, UpdateTest.ParsedSigners.class})
public class UpdateTest {
    private static final Path RELEASES = Paths.get("target/android/release");

    /** The host's limit: the archive verifier reads the file instead of memory-mapping it. */
    @Implements(IncrementalManager.class)
    public static class FileBackedApk {
        @Implementation protected static boolean isIncrementalFileFd(FileDescriptor fd) { return true; }
    }

    /** The host's limit: signers come from the signing details the framework parsed. */
    @Implements(SigningInfo.class)
    public static class ParsedSigners extends ShadowSigningInfo {
        @RealObject private SigningInfo real;

        @Override @Implementation protected Signature[] getApkContentsSigners() {
            Signature[] own = super.getApkContentsSigners();
            // Signatures set on this shadow come first; only when none were set does it fall back
            // to those the framework parsed from the archive.
            return own != null ? own : real.getSigningDetails().getSignatures();
        }
    }

    // A field initializer, so each test method gets a new activity that already carries the
    // release certificate.
    private final MainActivity activity = installedRelease(Harness.start());

    /** The installed app carries the release key's certificate, as an installed release would. */
    private static MainActivity installedRelease(MainActivity activity) {
        try (FileInputStream input = new FileInputStream("target/android/release-key.p12")) {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            keys.load(input, "changeit".toCharArray());
            Signature[] signer = {new Signature(keys.getCertificate("release").getEncoded())};
            PackageInfo installed = shadowOf(activity.getPackageManager())
                    .getInternalMutablePackageInfo(activity.getPackageName());
            // Both the older signatures field and signingInfo get the certificate, so either way
            // of reading the installed signers sees the release key.
            installed.signatures = signer;
            installed.signingInfo = new SigningInfo();
            ((ShadowSigningInfo) Shadow.extract(installed.signingInfo)).setSignatures(signer);
            return activity;
        } catch (Exception exception) {
            throw new AssertionError(exception);
        }
    }

    // StubServer keeps the described and served APK per JVM, so without this reset one test's
    // choice would reach the next.
    @After public void releaseAsBuilt() {
        StubServer.resetRelease();
    }

    /** Lets the first automatic check run and waits for the update prompt or another dialog. */
    private String periodicCheck() {
        // Nine seconds of looper time must cover the delay before the first automatic check. The
        // regex also ends the wait on a current or error state, which comes without a dialog.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        Harness.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null || Harness.Scripts.all.toString()
                .matches("(?s).*\"state\":\"(current|error)\".*"));
        return Harness.scripts();
    }

    private void press(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        Harness.idle();
    }

    private String title() {
        return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    @Test public void checkDownloadVerifyAndInstallThroughTheFileProvider() {
        // The version name comes from the APK that StubServer describes; its version code, 10203,
        // also names the downloaded file further down.
        assertTrue(periodicCheck().contains("\"state\":\"available\",\"message\":\"TV-App 1.2.3 ist verfügbar.\""));
        assertEquals("Sytelor aktualisieren", title());
        press(DialogInterface.BUTTON_POSITIVE);
        // Without permission to install packages, the app first opens the unknown-sources settings
        // and waits for the result.
        Harness.until(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        assertTrue(Harness.scripts().contains("\"state\":\"ready\""));
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        // The same intent is also recorded as a plain started activity, so it is taken off here
        // before the wait for the installer.
        assertEquals(settings, shadowOf(activity).getNextStartedActivity());
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        shadowOf(activity).receiveResult(settings, android.app.Activity.RESULT_OK, null);
        Harness.until(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent installer = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, installer.getAction());
        // The installer gets a content URI from the app's FileProvider authority, with the file
        // named after the version code.
        assertEquals("content://com.sytelor.cinema.tv.updates/updates/Sytelor-TV-10203.apk", installer.getDataString());
        assertTrue((installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test public void installedReleaseIsCurrent() {
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
                .setLongVersionCode(10203);
        assertTrue(periodicCheck().contains("\"state\":\"current\""));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    // Shared by the refusal tests: accept the prompt, wait for the failure dialog, make sure no
    // installer started, and return the scripts so the caller can check the message.
    private String downloadFails() {
        periodicCheck();
        press(DialogInterface.BUTTON_POSITIVE);
        Harness.until(() -> "Update nicht installiert".equals(title()));
        assertNull(shadowOf(activity).peekNextStartedActivity());
        return Harness.scripts();
    }

    @Test public void changedDownloadIsRefused() throws Exception {
        byte[] apk = Files.readAllBytes(RELEASES.resolve("release.apk"));
        // Flips the lowest bit of the middle byte. The size stays the same, but the SHA-256 in the
        // manifest, which is computed from the unchanged described APK, no longer matches.
        apk[apk.length / 2] ^= 1;
        Path changed = Files.write(Files.createTempFile("changed", ".apk"), apk);
        StubServer.serveRelease(changed);
        assertTrue(downloadFails().contains("nicht vollständig oder unverändert geladen"));
    }

    @Test public void releaseSignedByAnotherKeyIsRefused() {
        // The manifest now describes other.apk and serves it as well, so hash and size match and
        // only the signer check can refuse it.
        StubServer.describeRelease(RELEASES.resolve("other.apk"));
        assertTrue(downloadFails().contains("passt nicht zur installierten Sytelor-Version"));
    }

    @Test public void laterDefersThatVersionUntilAManualCheck() {
        periodicCheck();
        // Later defers this version: a playback start and stop plus two idle seconds must not
        // bring the prompt back, while the manual checkForUpdates does.
        press(DialogInterface.BUTTON_NEGATIVE);
        ShadowAlertDialog.reset();
        Harness.call(activity, "setPlaybackActive", true);
        Harness.call(activity, "setPlaybackActive", false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        Harness.call(activity, "checkForUpdates");
        Harness.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Sytelor aktualisieren", title());
    }

    @Test public void policyPacesChecksAndWithdrawsConsentOnPlayback() {
        TvUpdatePolicy policy = new TvUpdatePolicy();
        assertTrue(policy.beginCheck(0, false));
        assertFalse(policy.beginCheck(1, true));
        policy.finishCheck();
        // After a finished check, the next one may start only once CHECK_INTERVAL_MS has fully
        // passed; one millisecond earlier is refused.
        assertFalse(policy.beginCheck(TvUpdatePolicy.CHECK_INTERVAL_MS - 1, false));
        assertTrue(policy.beginCheck(TvUpdatePolicy.CHECK_INTERVAL_MS, false));
        policy.failedCheck(TvUpdatePolicy.CHECK_INTERVAL_MS);
        assertTrue(policy.beginCheck(TvUpdatePolicy.CHECK_INTERVAL_MS + TvUpdatePolicy.RETRY_INTERVAL_MS, false));
        policy.finishCheck();
        policy.requestInstall();
        assertTrue(policy.canInstall(true, false));
        // While a download runs, install is not allowed and no check starts, not even at
        // Long.MAX_VALUE.
        policy.beginDownload();
        assertFalse(policy.canInstall(true, false));
        assertFalse(policy.beginCheck(Long.MAX_VALUE, true));
        policy.finishDownload();
        assertFalse(policy.canInstall(false, false));
        // Playback withdraws the earlier install request, so canInstall stays false even with its
        // first argument true.
        policy.playbackStarted();
        assertFalse(policy.canInstall(true, false));
        assertTrue(policy.canPresent(10203, true, false));
        // defer hides only that version code: 10203 is refused afterwards, while 10204 can still
        // be presented unless the third argument is true.
        policy.defer(10203);
        assertFalse(policy.canPresent(10203, true, false));
        assertTrue(policy.canPresent(10204, true, false));
        assertFalse(policy.canPresent(10204, true, true));
    }

    @Test public void releaseTrustsOnlyItsOwnNewerSameSignedArchive() {
        // Each false case changes one argument of the accepted call: another package, an archive
        // version other than 10203, an installed version not below it, a different signer set, or
        // two empty signer sets.
        TvUpdateRelease release = new TvUpdateRelease(10203, "1.2.3", "com.sytelor.cinema.tv", "", "", 1, "");
        java.util.Set<String> key = java.util.Collections.singleton("a");
        assertTrue(release.trusts("com.sytelor.cinema.tv", 10203, 10202, key, key));
        assertFalse(release.trusts("com.example", 10203, 10202, key, key));
        assertFalse(release.trusts("com.sytelor.cinema.tv", 10204, 10202, key, key));
        assertFalse(release.trusts("com.sytelor.cinema.tv", 10203, 10203, key, key));
        assertFalse(release.trusts("com.sytelor.cinema.tv", 10203, 10202, key, java.util.Collections.singleton("b")));
        assertFalse(release.trusts("com.sytelor.cinema.tv", 10203, 10202,
                java.util.Collections.emptySet(), java.util.Collections.emptySet()));
    }
}
