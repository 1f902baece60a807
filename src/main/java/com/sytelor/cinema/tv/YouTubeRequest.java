/*
 * Checks and stores one YouTube selection and builds the query, watch and search URLs from it. It
 * also holds the static URL checks that the playback WebViewClient uses to allow requests.
 */
package com.sytelor.cinema.tv;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.List;

final class YouTubeRequest {
    final String video, playlist;
    final int start, index;
    YouTubeRequest(String video, String playlist, int start, int index) {
        // Video must be empty or 11 characters and playlist empty or 12 to 100 characters, all
        // from A–Z, a–z, 0–9, '_' and '-', and at least one must be set. start must be 0 to 604800
        // and index 0 to 9999, and anything else throws.
        if (video == null || playlist == null || (!video.isEmpty() && !video.matches("[A-Za-z0-9_-]{11}"))
                || (!playlist.isEmpty() && !playlist.matches("[A-Za-z0-9_-]{12,100}"))
                || (video.isEmpty() && playlist.isEmpty()) || start < 0 || start > 604_800
                || index < 0 || index > 9999)
            throw new IllegalArgumentException("Invalid YouTube selection");
        this.video = video;
        this.playlist = playlist;
        this.start = start;
        this.index = index;
    }
    /**
     * The checked character set means no value needs escaping, for example
     * "video=abcdefghijk&list=&start=0&index=0".
     */
    String query() { return "video=" + video + "&list=" + playlist + "&start=" + start + "&index=" + index; }
    String watchURL() {
        // A playlist with no video opens the playlist page. Otherwise start 90 with no playlist
        // gives watch?v=…&t=90s, and a start of 0 adds no t parameter.
        if (video.isEmpty()) return "https://www.youtube.com/playlist?list=" + playlist;
        return "https://www.youtube.com/watch?v=" + video + (playlist.isEmpty() ? "" : "&list=" + playlist) +
                (start > 0 ? "&t=" + start + "s" : "");
    }
    static String searchURL(String query) {
        // The length limit applies to the untrimmed text, and only the trimmed text is encoded,
        // with form encoding, so "cat videos" becomes search_query=cat+videos.
        if (query == null || query.trim().isEmpty() || query.length() > 120) throw new IllegalArgumentException();
        try {
            return "https://www.youtube.com/results?search_query=" + URLEncoder.encode(query.trim(), "UTF-8");
        } catch (UnsupportedEncodingException impossible) {
            // UTF-8 support is required of every Java platform, so this is never reached.
            throw new IllegalStateException(impossible);
        }
    }

    private static final List<String> ASSETS = Arrays.asList("/youtube-player.html", "/youtube-core.js", "/youtube-player.js", "/youtube-player.css");
    /**
     * Returns the raw path only for https on the app-id host with no user info and the default or
     * 443 port, and only if the path is listed; the query is ignored. Any parse error gives null.
     */
    static String assetPath(String raw, String appId) {
        try {
            URI uri = new URI(raw);
            if ("https".equals(uri.getScheme()) && appId.equals(uri.getHost()) && uri.getRawUserInfo() == null &&
                    (uri.getPort() == -1 || uri.getPort() == 443) && ASSETS.contains(uri.getRawPath()))
                return uri.getRawPath();
        } catch (Exception ignored) {}
        return null;
    }

    /**
     * Accepts only https URLs on the two listed YouTube hosts, with no user info and the default
     * or 443 port; URLs that cannot be parsed give false.
     */
    static boolean frameURL(String raw) {
        try {
            URI uri = new URI(raw);
            return "https".equals(uri.getScheme()) && uri.getRawUserInfo() == null &&
                (uri.getPort() == -1 || uri.getPort() == 443) &&
                Arrays.asList("www.youtube.com", "www.youtube-nocookie.com").contains(uri.getHost());
        } catch (Exception ignored) { return false; }
    }
}
