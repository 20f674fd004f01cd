/*
 * Stand-in for Nokia's com.nokia.mid.ui.DirectUtils, which no registry serves: it hands out a
 * DirectGraphics that draws 4444 ARGB pixels as a MIDP 2.0 RGB image. (MicroEmulator's
 * Graphics.drawRGB neither clips nor blends alpha, so an image is drawn instead.)
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectUtils {

    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            // This stub ignores format and reads every pixel as 4444 ARGB; Nokia's class also
            // accepts other formats.
            public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength,
                    int x, int y, int width, int height, int manipulation, int format) {
                int turns = (manipulation & 0x1FFF) / 90 % 4;
                int w = turns % 2 == 0 ? width : height;
                int h = turns % 2 == 0 ? height : width;
                int[] argb = new int[w * h];
                for (int sy = 0; sy < height; sy++) {
                    for (int sx = 0; sx < width; sx++) {
                        int p = pixels[offset + sy * scanlength + sx];
                        int c = ((p >> 12 & 15) * 17 << 24) | ((p >> 8 & 15) * 17 << 16)
                                | ((p >> 4 & 15) * 17 << 8) | (p & 15) * 17;
                        // Each counter-clockwise quarter turn takes (px, py) of a cw-wide image
                        // to (py, cw - 1 - px).
                        int px = sx, py = sy, cw = width;
                        for (int t = 0; t < turns; t++) {
                            int nx = py;
                            py = cw - 1 - px;
                            px = nx;
                            cw = w + h - cw;
                        }
                        if ((manipulation & 0x2000) != 0) {
                            px = w - 1 - px;
                        }
                        if ((manipulation & 0x4000) != 0) {
                            py = h - 1 - py;
                        }
                        argb[py * w + px] = transparency ? c : c | 0xFF000000;
                    }
                }
                g.drawImage(Image.createRGBImage(argb, w, h, transparency), x, y, Graphics.TOP | Graphics.LEFT);
            }
        };
    }
}
