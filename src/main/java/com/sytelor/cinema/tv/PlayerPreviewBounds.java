/*
 * Scales a CSS rectangle to device pixels, rejecting bad input and keeping the result on screen.
 */
package com.sytelor.cinema.tv;

/**
 * Converts a CSS preview rectangle into device pixel coordinates.
 */
public final class PlayerPreviewBounds {

    private PlayerPreviewBounds() {}

    public static int[] fromCss(double x, double y, double width, double height,
            double cssWidth, double cssHeight,
            int devicePixelWidth, int devicePixelHeight) {
        double[] values = {x, y, width, height, cssWidth, cssHeight};
        for (double value : values) {
            if (!Double.isFinite(value))
                throw new IllegalArgumentException("Invalid preview rectangle");
        }
        // Rectangles under 16 CSS px in either dimension are rejected.
        if (width < 16 || height < 16 || cssWidth <= 0 || cssHeight <= 0
                || devicePixelWidth <= 0 || devicePixelHeight <= 0)
            throw new IllegalArgumentException("Empty preview rectangle");
        double sx = devicePixelWidth / cssWidth;
        double sy = devicePixelHeight / cssHeight;
        // A 960 CSS px wide page on 1920 px gives sx 2, so x 100 with width 200 becomes left 200,
        // width 400.
        int left = clamp(Math.round(x * sx), 0, devicePixelWidth - 1);
        int top = clamp(Math.round(y * sy), 0, devicePixelHeight - 1);
        // Right is at least left + 1 and at most the screen edge, so the width is never zero.
        int right = clamp(Math.round((x + width) * sx), left + 1, devicePixelWidth);
        int bottom = clamp(Math.round((y + height) * sy), top + 1, devicePixelHeight);
        // Returns {left, top, width, height}.
        return new int[]{left, top, right - left, bottom - top};
    }

    private static int clamp(long value, int minimum, int maximum) {
        return (int) Math.max(minimum, Math.min(maximum, value));
    }
}
