/*
 * Classifies URL strings for the live WebView. Every predicate first parses with https, which
 * accepts only https URLs with a host, no user info and port 443 or none, and then compares host,
 * raw path, query and fragment with fixed values. Raw components are compared, so a
 * percent-encoded path never matches a listed one.
 */
package com.sytelor.cinema.tv;

import java.net.URI;
import java.util.Arrays;

final class FreeLiveRequest {
    static final String PAGE = "https://live.appassets.androidplatform.net/free-live.html?native=1";
    static final String ORIGIN = "https://live.appassets.androidplatform.net";

    private static URI https(String value) {
        try {
            URI u = new URI(value);
            if (!"https".equals(u.getScheme()) || u.getHost() == null || u.getRawUserInfo() != null) {
                return null;
            }
            int port = u.getPort();
            return port == -1 || port == 443 ? u : null;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * True only for the two listed paths on the listed hosts, with no query and no fragment.
     */
    static boolean entryURL(String value) {
        URI u = https(value);
        return u != null
            && u.getRawQuery() == null
            && u.getRawFragment() == null
            && Arrays.asList(
                "appassets.androidplatform.net",
                "portal.example",
                "preview.example").contains(u.getHost())
            && Arrays.asList("/free-live", "/free-live.html").contains(u.getRawPath());
    }

    /**
     * Returns the path with its leading slash, or null. The query is not checked, so PAGE with
     * ?native=1 maps to /free-live.html.
     */
    static String assetPath(String value) {
        URI u = https(value);
        if (u == null || !"live.appassets.androidplatform.net".equals(u.getHost())) return null;
        String path = u.getRawPath();
        return Arrays.asList(
            "/free-live.html",
            "/free-live.css",
            "/free-live.js",
            "/sytelor-icon.png").contains(path) ? path : null;
    }

    /**
     * The bare root of the live host, with no query or fragment.
     */
    static boolean homeURL(String value) {
        URI u = https(value);
        return u != null
            && "live.appassets.androidplatform.net".equals(u.getHost())
            && "/".equals(u.getRawPath())
            && u.getRawQuery() == null
            && u.getRawFragment() == null;
    }

    /**
     * && binds tighter than ||, so exactly two links pass: the live page with no fragment, or the
     * terms page with that one fragment. Neither may carry a query.
     */
    static boolean externalURL(String value) {
        URI u = https(value);
        return u != null && u.getRawQuery() == null && (
            "de.euronews.com".equals(u.getHost())
                && "/live".equals(u.getRawPath())
                && u.getRawFragment() == null ||
            "www.euronews.com".equals(u.getHost())
                && "/terms-and-conditions/".equals(u.getRawPath())
                && "privacypolicy".equals(u.getRawFragment())
        );
    }

    /**
     * Any https URL that https accepts, on any host, or about:blank.
     */
    static boolean frameURL(String value) {
        return "about:blank".equals(value) || https(value) != null;
    }
}
