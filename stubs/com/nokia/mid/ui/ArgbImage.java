// Stand-in for the phone's mutable images with alpha (DirectUtils.createImage): MicroEmulator's own
// mutable images are RGB, so this one draws on an ARGB java.awt image of its own.
package com.nokia.mid.ui;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.Arrays;

import javax.microedition.lcdui.Graphics;

import org.microemu.device.j2se.J2SEDisplayGraphics;
import org.microemu.device.j2se.J2SEMutableImage;

class ArgbImage extends J2SEMutableImage {
    private final BufferedImage image;

    ArgbImage(int width, int height, int argb) {
        super(1, 1);
        image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        int[] fill = new int[width * height];
        Arrays.fill(fill, argb);
        image.setRGB(0, 0, width, height, fill, 0, width);
    }

    public Graphics getGraphics() {
        Graphics2D g = image.createGraphics();
        g.setClip(0, 0, getWidth(), getHeight());
        return new J2SEDisplayGraphics(g, this);
    }

    public java.awt.Image getImage() {
        return image;
    }

    public int getWidth() {
        return image.getWidth();
    }

    public int getHeight() {
        return image.getHeight();
    }

    public void getRGB(int[] argb, int offset, int scanlength, int x, int y, int width, int height) {
        image.getRGB(x, y, width, height, argb, offset, scanlength);
    }
}
