/*
 * Draws a small progress indicator from a 35 by 45 pixel copy of an image. On each draw it
 * rewrites the top four bits of an inner block of pixels with the level of the frame chosen by
 * elapsed time. prepareSource fills the pixel array and records the native format, and setFrames
 * supplies the Invoker frames whose levels are applied. draw returns early until both are present.
 * The constructor passes null to prepareSource, so pixels stay null until a later call supplies a
 * real image.
 */
package com.sonyericsson.kx;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PixelProgress extends Node
{
  private Image scaled;
  private short pixels[];
  private int pixelFormat;
  private int mode;

  public PixelProgress(Image image, int x, int y, int mode)
  {
    this.scaled = null;
    this.imageWidth = 1;
    this.imageHeight = 1;

    this.mode = mode;

    this.x = x;
    // y is set to 40 whatever y argument is passed.
    this.y = 40;

    prepareSource(null);
  }

  public final void setFrames(Vector cels)
  {
    this.frames = cels;
  }

  public final void draw(Graphics g, long t, long duration)
  {
    if (pixels == null)
    {
      return;
    }

    if ((t < 0L) || (frames == null) || (frames.size() == 0))
    {
      return;
    }

    if (x > 240)
      return;

    try
    {
      int frameIndex;
      if (t > duration)
      {
        frameIndex = frames.size() - 1;
      }
      else
      {
        // The frame index scales linearly with elapsed time. With 8 frames and a duration of 400,
        // t = 250 picks 250 * 8 / 400 = 5. Once t passes the duration, the last frame is held.
        frameIndex = (int) (t * frames.size() / duration);
      }

      Invoker cel = (Invoker) frames.elementAt(frameIndex);

      DirectGraphics dg = DirectUtils.getDirectGraphics(g);
      int pixel;
      // replace the alpha nibble with the current frame's level
      if (mode == 0)
      {
        for (int j = 3; j < 35; j++)
        {
          for (int i = 3; i < 25; i++)
          {
            // Rows 3 to 34 and columns 3 to 24 of the 35-wide array are changed. The rest of the
            // array keeps its original bits.
            pixel = j * 35 + i;
            pixels[pixel] &= 4095;
            pixels[pixel] |= ((short) cel.level << 12);
          }
        }
        // Draws 25 columns of the 45 rows, starting at column 0, at a position offset from x and
        // y.
        dg.drawPixels(pixels, true, 0, 35, 39 + x - 17, 139 + y - 22, 25, 45, 0, pixelFormat);
      }
      else
      {
        for (int j = 3; j < 35; j++)
        {
          for (int i = 10; i < 32; i++)
          {
            pixel = j * 35 + i;
            pixels[pixel] &= 4095;
            pixels[pixel] |= ((short) cel.level << 12);
          }
        }
        // In any mode other than 0, drawing starts at column 10 and moves 10 pixels right, so the
        // block updated just above is the part shown.
        dg.drawPixels(pixels, true, 10, 35, 39 + x - 17 + 35 - 25, 139 + y - 22, 25, 45, 0, pixelFormat);
      }
    }
    catch (Exception e)
    {
    }
  }

  public final boolean prepareSource(Image source)
  {
    boolean ret = true;

    if (source == null)
    {
      pixels = null;
      scaled = null;

      return true;
    }

    try
    {
      int w = 35;
      int h = 45;

      this.scaled = null;

      int width = source.getWidth();
      int height = source.getHeight();

      Image target;
      if ((height == h) && (width == w))
      {
        target = source;
      }
      else if ((this.scaled == null) || (this.scaled.getWidth() != w) || (this.scaled.getHeight() != h))
      {
        this.scaled = Utils.scaleImage(source, w, h);

        target = this.scaled;
      }
      else
      {
        target = this.scaled;
      }

      pixels = null;
      DirectGraphics dg = DirectUtils.getDirectGraphics(target.getGraphics());
      // draw reuses this format and array, so they stay valid only until the next prepareSource
      // call replaces them.
      pixelFormat = dg.getNativePixelFormat();
      pixels = new short[w * h];
      dg.getPixels(pixels, 0, w, 0, 0, w, h, pixelFormat);
    }
    catch (Exception e)
    {
      System.out.println(e.toString());
      pixels = null;
      ret = false;
    }

    return ret;
  }
}
