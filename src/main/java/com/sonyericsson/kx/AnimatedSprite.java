/*
 * Draws a sprite whose size and position come from a list of keyframes picked by elapsed time, and
 * also draws up to two linked sprites on each side through the parent and next links. draw stores
 * the direction, lets this sprite and each linked neighbour pick its frame, paints the neighbours
 * in a direction-dependent order and paints this sprite last so it lies on top. A scaled copy of
 * the image is kept and reused while the frame size stays the same.
 */
package com.sonyericsson.kx;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AnimatedSprite extends Node {

    /**
     * Last direction passed to draw; drawLeft and drawRight read it to decide whether the sprite
     * two links away is painted.
     */
    private int direction;
    private Image image;
    private Image scaledImage = null;

    /**
     * With no image the source size is 1x1, so the height computed in selectFrame equals the frame
     * width.
     */
    public AnimatedSprite(Image image, int x, int y, int numFrames, boolean visible) {
        if (image != null) {
            this.imageWidth = image.getWidth();
            this.imageHeight = image.getHeight();
        } else {
            this.imageWidth = 1;
            this.imageHeight = 1;
        }

        this.x = x;
        this.y = y;
        this.image = image;
    }

    /**
     * The list must be set before draw runs, because selectFrame reads its size without a null
     * check.
     */
    public final void setFrames(Vector v) {
        this.frames = v;
    }

    /**
     * The sprite two parent links away is painted only when direction is zero or negative, and
     * before the direct parent, so the nearer neighbour ends up on top.
     */
    private void drawLeft(Graphics g, long elapsed, long duration) {
        AnimatedSprite other;
        if ((this.direction <= 0) && (this.parent != null) && (AnimatedSprite.class.isInstance(this.parent.parent))) {
            other = (AnimatedSprite) this.parent.parent;
            other.drawFrame(g, elapsed);
        }
        if (AnimatedSprite.class.isInstance(this.parent)) {
            other = (AnimatedSprite) this.parent;
            other.drawFrame(g, elapsed);
        }
    }

    /**
     * Mirror of drawLeft along the next links: the outer sprite is painted only when direction is
     * zero or positive.
     */
    private void drawRight(Graphics g, long elapsed, long duration) {
        AnimatedSprite other;
        if ((this.direction >= 0) && (this.next != null) && (AnimatedSprite.class.isInstance(this.next.next))) {
            other = (AnimatedSprite) this.next.next;
            other.drawFrame(g, elapsed);
        }
        if (AnimatedSprite.class.isInstance(this.next)) {
            other = (AnimatedSprite) this.next;
            other.drawFrame(g, elapsed);
        }
    }

    /**
     * Frames are picked for every linked sprite before any painting, because drawFrame reads the
     * width, height, x and y that selectFrame sets.
     */
    public final void draw(Graphics g, long elapsed, long duration, int direction) {
        this.direction = direction;

        this.selectFrame(elapsed, duration);

        AnimatedSprite temp = null;
        if (AnimatedSprite.class.isInstance(this.parent)) {
            temp = (AnimatedSprite) this.parent;
            temp.selectFrame(elapsed, duration);
            if (AnimatedSprite.class.isInstance(temp.parent)) {
                temp = (AnimatedSprite) temp.parent;
                temp.selectFrame(elapsed, duration);
            }
        }
        if (AnimatedSprite.class.isInstance(this.next)) {
            temp = (AnimatedSprite) this.next;
            temp.selectFrame(elapsed, duration);
            if (AnimatedSprite.class.isInstance(temp.next)) {
                temp = (AnimatedSprite) temp.next;
                temp.selectFrame(elapsed, duration);
            }
        }
        // With direction -1 the right side is painted first so the left neighbours overlap it; any
        // other value paints the left side first.
        if (this.direction == -1) {
            this.drawRight(g, elapsed, duration);
            this.drawLeft(g, elapsed, duration);
        } else {
            this.drawLeft(g, elapsed, duration);
            this.drawRight(g, elapsed, duration);
        }
        this.drawFrame(g, elapsed);
    }

    // Picks the frame matching the elapsed part of the animation
    private void selectFrame(long elapsed, long duration) {
        // Maps the elapsed time linearly onto frame indices and clamps at the last frame.
        // Example: 8 frames, elapsed 250 of 1000 gives frame 2. A negative time gives a negative
        // index and fails, and duration must not be zero.
        int frameNumber = (elapsed >= duration) ? (this.frames.size() - 1) : (int) (elapsed * this.frames.size() / duration);
        Invoker frame = (Invoker) this.frames.elementAt(frameNumber);
        this.width = frame.level;
        // Height keeps the source aspect ratio: a frame width of 60 on a 120x80 image gives 60 *
        // 80 / 120 = 40.
        this.height = (frame.level * this.imageHeight) / this.imageWidth;
        this.x = frame.x;
        this.y = frame.y;
    }

    /**
     * Returns without drawing for negative elapsed time, no frames, no image or an x beyond 240.
     * The draw point centres the image on x + 39 and y + 139: with x 70 and width 40 the left edge
     * is 70 - 1 + 40 - 20 = 89.
     */
    private void drawFrame(Graphics g, long elapsed) {
        if (elapsed < 0) {
            return;
        }
        if (this.frames == null) {
            return;
        }
        if (this.frames.size() == 0) {
            return;
        }
        if (this.image == null) {
            return;
        }
        if (this.x > 240) {
            return;
        }

        Image result = this.image;

        // Reuse the cached scaled copy when its size already matches
        if ((result.getHeight() != this.height) || (result.getWidth() != this.width)) {
            if ((this.scaledImage != null) && (this.scaledImage.getWidth() == this.width) && (this.scaledImage.getHeight() == this.height)) {
                result = this.scaledImage;
            } else {
                this.scaledImage = Utils.scaleImage(this.image, this.width, this.height);
                result = this.scaledImage;
            }
        }

        if (result != null) {
            g.drawImage(result, this.x - 1 + 40 - (this.width / 2), this.y - 1 + 140 - (this.height / 2), Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Returns false and falls back to a 1x1 source size for null; otherwise drops the cached
     * scaled copy so the next draw rescales from the new image.
     */
    public final boolean setImage(Image i) {
        boolean success = true;

        if (i == null) {
            this.imageWidth = 1;
            this.imageHeight = 1;
            this.image = null;
            success = false;
        } else {
            this.scaledImage = null;
            this.imageHeight = i.getHeight();
            this.imageWidth = i.getWidth();
            this.image = i;
        }
        return (success);
    }
}
