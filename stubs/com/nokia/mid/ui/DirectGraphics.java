// Stand-in for the Nokia UI API (com.nokia.mid.ui), which MicroEmulator lacks, over MIDP 2.0:
// pixels are read from the image that MicroEmulator's Graphics draws on and drawn with drawRGB.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

import org.microemu.device.DisplayGraphics;

public class DirectGraphics {
    public static final int TYPE_USHORT_4444_ARGB = 4444;
    public static final int TYPE_INT_8888_ARGB = 8888;

    private final Graphics g;

    DirectGraphics(Graphics g) {
        this.g = g;
    }

    /**
     * Always 4444 here, while the Nokia API reports the device's own native format.
     */
    public int getNativePixelFormat() {
        return TYPE_USHORT_4444_ARGB;
    }

    public void getPixels(int[] pixels, int offset, int scanlength, int x, int y, int width, int height, int format) {
        ((DisplayGraphics) g).getImage().getRGB(pixels, offset, scanlength, x, y, width, height);
    }

    public void getPixels(short[] pixels, int offset, int scanlength, int x, int y, int width, int height, int format) {
        int[] argb = new int[width * height];
        getPixels(argb, 0, width, x, y, width, height, TYPE_INT_8888_ARGB);
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int p = argb[row * width + col];
                pixels[offset + row * scanlength + col] = (short) (((p >>> 28) << 12) | (((p >> 20) & 15) << 8)
                        | (((p >> 12) & 15) << 4) | ((p >> 4) & 15));
            }
        }
    }

    /**
     * manipulation and format are ignored here; the Nokia API applies the flips and rotations that
     * manipulation names before drawing.
     */
    public void drawPixels(int[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width,
            int height, int manipulation, int format) {
        g.drawRGB(pixels, offset, scanlength, x, y, width, height, transparency);
    }

    public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width,
            int height, int manipulation, int format) {
        int[] argb = new int[width * height];
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int p = pixels[offset + row * scanlength + col] & 0xffff;
                argb[row * width + col] = ((p >> 12) * 0x11) << 24 | (((p >> 8) & 15) * 0x11) << 16
                        | (((p >> 4) & 15) * 0x11) << 8 | (p & 15) * 0x11;
            }
        }
        g.drawRGB(argb, 0, width, x, y, width, height, transparency);
    }
}
