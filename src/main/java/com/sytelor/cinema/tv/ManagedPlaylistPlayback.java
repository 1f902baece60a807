package com.sytelor.cinema.tv;

import android.os.SystemClock;

import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.ResolvingDataSource;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Customer access to operator-managed playlist streams. The access service grants each managed
 * URL for a limited time; the player's data requests for managed URLs are checked first when no
 * valid grant exists and then carry the customer's token. Called from the loader thread, worker
 * threads and the main thread, so all state is guarded by this object.
 */
final class ManagedPlaylistPlayback implements ResolvingDataSource.Resolver {
    private static final String HOST = "access-api.example";
    private static final String ACCESS_URL = "https://" + HOST + "/api/access";

    /** A failed access check; status is the service's HTTP status, or 403 for a refusal. */
    static final class AccessException extends IOException {
        final int status;

        AccessException(int status) {
            super(status == 401 ? "Der Kundenzugang ist abgelaufen. Bitte melde dich unter Mein Konto erneut an."
                    : status == 402 ? "Für diesen Kundenzugang ist keine Zahlung aktiv. Bitte prüfe Mein Konto."
                    : status == 403 ? "Dieser Kundenzugang darf diese Playlist nicht abspielen."
                    : status == 404 ? "Diese Playlist ist beim Betreiber nicht mehr vorhanden."
                    : "Der Kundenzugang konnte gerade nicht geprüft werden (HTTP " + status + ").");
            this.status = status;
        }
    }

    private static final class Grant {
        final long renewAt;
        final long expiresAt;

        Grant(long now, long lifetimeMs) {
            // Renewal starts after three quarters of the lifetime, so it can finish before expiry.
            renewAt = now + lifetimeMs * 3 / 4;
            expiresAt = now + lifetimeMs;
        }
    }

    private final String accountToken;
    private final String accountId;
    private final Map<String, Grant> grants = new HashMap<>();
    private boolean closed;

    ManagedPlaylistPlayback(String accountToken, String accountId) {
        this.accountToken = accountToken;
        this.accountId = accountId;
    }

    /** https on the access service's host, default port, no user info, under /api/managed/. */
    static boolean managed(String uri) {
        try {
            URI value = new URI(uri);
            return "https".equals(value.getScheme()) && HOST.equals(value.getHost())
                    && value.getRawUserInfo() == null && (value.getPort() == -1 || value.getPort() == 443)
                    && value.getRawPath() != null && value.getRawPath().startsWith("/api/managed/");
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Asks the access service for uri; blocks, so never on the main thread. A 200 reply with
     * canPlay and this account's id grants uri for expiresIn seconds.
     */
    void check(String uri) throws IOException {
        synchronized (this) {
            if (closed) throw new IOException("closed");
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(ACCESS_URL).openConnection();
        JSONObject reply;
        try {
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(15_000);
            connection.setReadTimeout(15_000);
            connection.setRequestProperty("Authorization", "Bearer " + accountToken);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setDoOutput(true);
            try (OutputStream output = connection.getOutputStream()) {
                output.write(new JSONObject().put("url", uri).toString().getBytes(StandardCharsets.UTF_8));
            }
            int status = connection.getResponseCode();
            if (status != 200) throw new AccessException(status);
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            try (InputStream input = connection.getInputStream()) {
                byte[] chunk = new byte[4096];
                for (int read; (read = input.read(chunk)) != -1; ) {
                    buffer.write(chunk, 0, read);
                    if (buffer.size() > 20_000) throw new IOException();
                }
            }
            reply = new JSONObject(new String(buffer.toByteArray(), StandardCharsets.UTF_8));
        } catch (JSONException exception) {
            throw new IOException(exception);
        } finally {
            connection.disconnect();
        }
        long expiresIn = reply.optLong("expiresIn", 0);
        if (!reply.optBoolean("canPlay") || !accountId.equals(reply.optString("id")) || expiresIn <= 0) {
            throw new AccessException(403);
        }
        synchronized (this) {
            if (!closed) grants.put(uri, new Grant(SystemClock.elapsedRealtime(), expiresIn * 1000));
        }
    }

    /** A grant exists for uri, even a lapsed one. */
    synchronized boolean hasGrant(String uri) {
        return grants.containsKey(uri);
    }

    /** A grant for uri that has not lapsed. */
    synchronized boolean authorized(String uri) {
        Grant grant = grants.get(uri);
        return grant != null && SystemClock.elapsedRealtime() < grant.expiresAt;
    }

    /** No grant yet, or the grant's renewal point has passed. */
    synchronized boolean needsRenewal(String uri) {
        Grant grant = grants.get(uri);
        return grant == null || SystemClock.elapsedRealtime() >= grant.renewAt;
    }

    synchronized void invalidate(String uri) {
        grants.remove(uri);
    }

    synchronized void close() {
        closed = true;
        grants.clear();
    }

    /**
     * Other URIs pass unchanged. A managed URI is checked first unless authorized, then requested
     * with the customer's token.
     */
    @Override
    public DataSpec resolveDataSpec(DataSpec dataSpec) throws IOException {
        String uri = dataSpec.uri.toString();
        if (!managed(uri)) return dataSpec;
        synchronized (this) {
            if (closed) throw new IOException("closed");
        }
        if (!authorized(uri)) check(uri);
        return dataSpec.withAdditionalHeaders(
                Collections.singletonMap("Authorization", "Bearer " + accountToken));
    }
}
