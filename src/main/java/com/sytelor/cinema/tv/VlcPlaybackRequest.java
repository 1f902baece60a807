/*
 * Validates a playback request before it is passed on: create accepts only http or https URLs that
 * have a host and no user info or fragment, replaces a null title with a default, and keeps the
 * start position at zero or above. Any failure, including a null or malformed URL, becomes an
 * IllegalArgumentException with a user-facing message.
 */
package com.sytelor.cinema.tv;

import java.net.URI;

final class VlcPlaybackRequest {
    final String url;
    final String title;
    final long position;
    final boolean fromStart;

    private VlcPlaybackRequest(String url, String title, long position, boolean fromStart) {
        this.url = url;
        this.title = title;
        this.position = position;
        this.fromStart = fromStart;
    }

    static VlcPlaybackRequest create(String rawUrl, String rawTitle, long requestedPosition, boolean playFromStart) {
        try {
            URI uri = new URI(rawUrl);
            String scheme = uri.getScheme();
            boolean allowedScheme = "https".equals(scheme) || "http".equals(scheme);
            if (!allowedScheme || uri.getHost() == null || uri.getUserInfo() != null || uri.getFragment() != null) {
                throw new IllegalArgumentException();
            }
            // fromStart follows the final position, so a requested position of 0 or a negative
            // value such as -5 also counts as playing from the start.
            long start = playFromStart ? 0 : Math.max(0, requestedPosition);
            return new VlcPlaybackRequest(rawUrl, rawTitle == null ? "Sytelor" : rawTitle, start, start == 0);
        } catch (Exception e) {
            throw new IllegalArgumentException("Diese Quelle kann nicht in VLC geöffnet werden.");
        }
    }
}
