package com.sonyericsson.kx;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Sprite whose size and position come from a list of frame records, chained with neighbours
 * through parent and next links.
 */
public final class AnimatedSprite extends Node {

    private int direction;
    private Image image;
    private Image scaledImage = null;

    /**
     * Image width and height are stored as the aspect ratio used for scaling; with no image both
     * are 1, so the later division never divides by zero.
     */
    public AnimatedSprite(Image image, int x, int y, int numFrames, boolean visible) {
        if (image != null) {
            this.padding = image.getWidth();
            this.spacing = image.getHeight();
        } else {
            this.padding = 0x01;
            this.spacing = 0x01;
        }

        this.x = x;
        this.y = y;
        this.image = image;
    }

    /**
     * The vector must hold Invoker records; selectFrame reads them by index and fails on an empty
     * list.
     */
    public final void setFrames(Vector v) {
        this.children = null;
        this.children = v;
    }

    /**
     * Draws the sprites before this one in the chain, the farther one only when direction is zero
     * or negative, so nearer sprites paint over farther ones.
     */
    private void drawLeft(Graphics g, long yOffset, long imageLength) {
        AnimatedSprite other;
        if ((this.direction <= 0) && (this.parent != null) && (AnimatedSprite.class.isInstance(this.parent.parent))) {
            other = (AnimatedSprite) this.parent.parent;
            other.drawFrame(g, yOffset);
        }
        if (AnimatedSprite.class.isInstance(this.parent)) {
            other = (AnimatedSprite) this.parent;
            other.drawFrame(g, yOffset);
        }
    }

    /**
     * Mirror of drawLeft for the following sprites; the farther one is drawn only when direction
     * is zero or positive.
     */
    private void drawRight(Graphics g, long yOffset, long imageLength) {
        AnimatedSprite other;
        if ((this.direction >= 0) && (this.next != null) && (AnimatedSprite.class.isInstance(this.next.next))) {
            other = (AnimatedSprite) this.next.next;
            other.drawFrame(g, yOffset);
        }
        if (AnimatedSprite.class.isInstance(this.next)) {
            other = (AnimatedSprite) this.next;
            other.drawFrame(g, yOffset);
        }
    }

    /**
     * All neighbours pick their frames before any drawing, so each one is drawn at the position
     * for this same moment.
     */
    public final void draw(Graphics g, long yOffset, long imageLength, int direction) {
        this.direction = direction;

        this.selectFrame(yOffset, imageLength);

        AnimatedSprite temp = null;
        if (AnimatedSprite.class.isInstance(this.parent)) {
            temp = (AnimatedSprite) this.parent;
            temp.selectFrame(yOffset, imageLength);
            if (AnimatedSprite.class.isInstance(temp.parent)) {
                temp = (AnimatedSprite) temp.parent;
                temp.selectFrame(yOffset, imageLength);
            }
        }
        if (AnimatedSprite.class.isInstance(this.next)) {
            temp = (AnimatedSprite) this.next;
            temp.selectFrame(yOffset, imageLength);
            if (AnimatedSprite.class.isInstance(temp.next)) {
                temp = (AnimatedSprite) temp.next;
                temp.selectFrame(yOffset, imageLength);
            }
        }
        // Direction -1 draws the right side first so the left side ends on top; otherwise the
        // right side is on top. This sprite is drawn last and lies above both.
        if (this.direction == -1) {
            this.drawRight(g, yOffset, imageLength);
            this.drawLeft(g, yOffset, imageLength);
        } else {
            this.drawLeft(g, yOffset, imageLength);
            this.drawRight(g, yOffset, imageLength);
        }
        this.drawFrame(g, yOffset);
    }

    // Picks the frame matching the elapsed part of the animation
    private void selectFrame(long yOffset, long imageLength) {
        // Maps the elapsed offset linearly onto frame indices and clamps at the last frame.
        // Example: 8 frames, yOffset 250 of 1000 gives frame 2. A negative offset gives a negative
        // index and fails, and imageLength must not be zero.
        int frameNumber = (yOffset >= imageLength) ? (this.children.size() - 1) : (int) (yOffset * this.children.size() / imageLength);
        Invoker frame = (Invoker) this.children.elementAt(frameNumber);
        this.width = frame.level;
        // Height keeps the image aspect ratio: a 40x20 image at frame width 30 gives height 15.
        this.height = (frame.level * this.spacing) / this.padding;
        this.x = frame.count;
        this.y = frame.offset;
    }

    private void drawFrame(Graphics g, long yOffset) {
        if (yOffset < 0) {
            return;
        }
        if (this.children == null) {
            return;
        }
        if (this.children.size() == 0) {
            return;
        }
        if (this.image == null) {
            return;
        }
        // Sprites starting past x 240 are skipped.
        if (this.x > 240) {
            return;
        }

        Image source = this.image;
        int temp2 = this.width;
        int temp3 = this.height;

        int temp4 = temp2;

        Image out = null;
        Image temp = source;

        AnimatedSprite node = this;
        Image result = temp;

        int width = result.getWidth();
        int height = result.getHeight();

        // Reuse the cached scaled copy when its size already matches
        if ((height != temp3) || (width != temp4)) {
            if ((node.scaledImage != null) && (node.scaledImage.getWidth() == temp4) && (node.scaledImage.getHeight() == temp3)) {
                result = node.scaledImage;
            } else {
                node.scaledImage = null;
                node.scaledImage = Utils.scaleImage(temp, temp4, temp3);
                result = node.scaledImage;
            }
        }

        out = result;
        if (out != null) {
            // Centres the sprite on its frame position, offset by 40,140 on screen.
            g.drawImage(out, this.x - 1 + 40 - (this.width / 2), this.y - 1 + 140 - (this.height / 2), Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Returns false and resets the ratio to 1:1 for a null image; a new image drops the cached
     * scaled copy so it is not reused at the old size.
     */
    public final boolean setImage(Image i) {
        boolean success = true;

        if (i == null) {
            this.padding = 0x01;
            this.spacing = 0x01;
            this.image = null;
            success = false;
        } else {
            this.scaledImage = null;
            this.spacing = i.getHeight();
            this.padding = i.getWidth();
            this.image = null;
            this.image = i;
        }
        return (success);
    }
}
