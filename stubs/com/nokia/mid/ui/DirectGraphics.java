/*
 * Stand-in for Nokia's com.nokia.mid.ui.DirectGraphics, which no registry serves: only the member
 * the boat drawing calls. DirectUtils gives the working implementation.
 */
package com.nokia.mid.ui;

public interface DirectGraphics {

    /** 16-bit pixels, 4 bits each of alpha, red, green and blue. */
    int TYPE_USHORT_4444_ARGB = 4444;

    /**
     * Draws width x height pixels read from pixels at offset, scanlength apart, at x, y. The
     * manipulation holds a counter-clockwise rotation of 0, 90, 180 or 270 degrees, applied first,
     * and the flags 0x2000 (flip horizontal) and 0x4000 (flip vertical).
     */
    void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y,
            int width, int height, int manipulation, int format);
}
