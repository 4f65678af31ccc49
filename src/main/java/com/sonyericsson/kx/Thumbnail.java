/*
 * Builds a 15 by 15 icon from an avatar, supplied either as encoded bytes or as an Image, and
 * carries display text and several message counters alongside it. loadBytes decodes the bytes and
 * keeps them. setImage keeps the Image only if conversion succeeds. Both go through convertImage,
 * which scales the image, rewrites the alpha of every pixel and draws the result into a new icon.
 */
package com.sonyericsson.kx;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Image;

/**
 * Holds an image with a 15 by 15 semi-transparent icon made from it; time starts as the string
 * "0".
 */
public final class Thumbnail
{
  byte[] avatarData;
  /**
   * Starts true. After a successful conversion it is false when the source was loadBytes and true
   * when it was setImage.
   */
  boolean usingDefault;
  Image avatarImage;
  Image scaled;
  Image icon;
  String name;
  String status;
  String time;
  int messageTotal;
  int firstCount;
  int secondCount;
  int thirdCount;
  int fourthCount;
  int fifthCount;
  int sixthCount;

  public Thumbnail()
  {
    avatarData = null;
    usingDefault = true;

    avatarImage = null;
    scaled = null;
    icon = null;
    name = "";
    status = "";
    time = "0";

    messageTotal = 0;
    firstCount = 0;
    secondCount = 0;
    thirdCount = 0;
    fourthCount = 0;
    fifthCount = 0;
    sixthCount = 0;
  }

  public final boolean loadBytes(byte[] bytes)
  {
    boolean ret = true;

    try
    {
      avatarImage = Image.createImage(bytes, 0, bytes.length);
      // The bytes and decoded image are kept once decoding works, even if the conversion that
      // follows fails.
      this.avatarData = bytes;

      ret = convertImage(avatarImage, false);
    }
    catch (Exception e)
    {
      ret = false;
    }

    return ret;
  }

  public final boolean setImage(Image image)
  {
    boolean result = convertImage(image, true);

    if (result)
    {
      // Unlike loadBytes, setImage keeps the image only on success and leaves avatarData
      // unchanged.
      this.avatarImage = image;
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
        // 225 entries hold the 15 by 15 pixels in the native format, read with a scanline length
        // of 15.
        short argb[] = new short[225];
        dg.getPixels(argb, 0, 15, 0, 0, 15, 15, format);
        int i, j;
        // keep the colour bits and replace the alpha nibble
        for (j = 0; j < 15; j++)
          for (i = 0; i < 15; i++)
          {
            int pixel = j * 15  + i;
            argb[pixel] = (short) ((argb[pixel] & 0x0fff) | 0xa000);
          }

        icon = null;
        icon = DirectUtils.createImage(15, 15, 0);
        dg = DirectUtils.getDirectGraphics(icon.getGraphics());
        // The pixels are drawn back as 16-bit ARGB with four bits per channel, so the value set
        // above lands in the alpha nibble.
        dg.drawPixels(argb, true, 0, 15, 0, 0, 15, 15, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);

        this.usingDefault = original;
      }
      catch (Exception e)
      {
        System.out.println(e.toString());
        ret = false;
      }
    }
    else
    {
      // A null image fails without touching the current icon or usingDefault.
      ret = false;
    }

    return ret;
  }
}
