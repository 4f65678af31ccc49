package com.sonyericsson.kx;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Image;

/**
 * Holds an image with a 15 by 15 semi-transparent icon made from it; status starts as the string
 * "0".
 */
public final class Thumbnail
{
  byte[] bytes;
  boolean original;
  Image image;
  Image scaled;
  Image icon;
  String name;
  String url;
  String status;
  int pad;
  int gap;
  int rotation;
  int left;
  int top;
  int right;
  int bottom;

  public Thumbnail()
  {
    bytes = null;
    original = true;

    image = null;
    scaled = null;
    icon = null;
    name = "";
    url = "";
    status = "0";

    pad = 0;
    gap = 0;
    rotation = 0;
    left = 0;
    top = 0;
    right = 0;
    bottom = 0;
  }

  /**
   * Returns false if bytes cannot be decoded; image and bytes are then left as they were before
   * the failure point.
   */
  public final boolean loadBytes(byte[] bytes)
  {
    boolean ret = true;

    try
    {
      image = Image.createImage(bytes, 0, bytes.length);
      this.bytes = bytes;

      ret = convertImage(image, false);
    }
    catch (Exception e)
    {
      ret = false;
    }

    return ret;
  }

  /**
   * The image is stored only when the icon was built; on failure the old image stays.
   */
  public final boolean setImage(Image image)
  {
    boolean result = convertImage(image, true);

    if (result)
    {
      this.image = image;
    }

    return result;
  }

  private boolean convertImage(Image raw, boolean original)
  {
    boolean ret = true;

    if (raw != null)
    {
      try
      {
        scaled = null;

        scaled = Utils.scaleImage(raw, 15, 15);

        DirectGraphics dg = DirectUtils.getDirectGraphics(scaled.getGraphics());

        int format = dg.getNativePixelFormat();
        // 225 entries hold the 15 by 15 icon.
        short argb[] = new short[225];
        dg.getPixels(argb, 0, 15, 0, 0, 15, 15, format);
        int i, j;
        // keep the colour bits and replace the alpha nibble
        for (j = 0; j < 15; j++)
          for (i = 0; i < 15; i++)
          {
            int pixel = j * 15  + i;
            // Assumes the native format packs alpha in the top four bits, as the 4444 ARGB draw
            // below reads it; for example 0x0F80 becomes 0xAF80.
            argb[pixel] = (short) ((argb[pixel] & 0x0fff) | 0xa000);
          }

        icon = null;
        icon = DirectUtils.createImage(15, 15, 0);
        dg = DirectUtils.getDirectGraphics(icon.getGraphics());
        dg.drawPixels(argb, true, 0, 15, 0, 0, 15, 15, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);

        // Marks whether the icon came from a supplied Image (true) or decoded bytes (false).
        this.original = original;
      }
      catch (Exception e)
      {
        System.out.println(e.toString());
        ret = false;
      }
    }
    else
    {
      ret = false;
    }

    return ret;
  }
}
