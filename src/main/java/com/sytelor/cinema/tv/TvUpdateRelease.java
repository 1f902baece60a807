package com.sytelor.cinema.tv;

import java.util.Set;

/** One release as the update manifest describes it. */
final class TvUpdateRelease {
    final int versionCode;
    final String versionName;
    final String packageName;
    final String url;
    final String sha256;
    final long size;
    final String notes;

    TvUpdateRelease(int versionCode, String versionName, String packageName, String url, String sha256,
            long size, String notes) {
        this.versionCode = versionCode;
        this.versionName = versionName;
        this.packageName = packageName;
        this.url = url;
        this.sha256 = sha256;
        this.size = size;
        this.notes = notes;
    }

    boolean newerThan(long installedCode) {
        return versionCode > installedCode;
    }

    /**
     * A downloaded archive is this release only when it is the same package with the release's own
     * version code, newer than the installed app, and signed by exactly the installed app's
     * signers. An installed app without known signers trusts nothing.
     */
    boolean trusts(String archivePackage, long archiveCode, long installedCode,
            Set<String> installedSigners, Set<String> archiveSigners) {
        return packageName.equals(archivePackage) && archiveCode == versionCode && newerThan(installedCode)
                && !installedSigners.isEmpty() && installedSigners.equals(archiveSigners);
    }
}
