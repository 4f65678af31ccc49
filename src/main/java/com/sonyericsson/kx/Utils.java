/*
 * Static helpers: timestamp parsing, nearest-neighbour image scaling and an avatar frame built on
 * it, push-launch detection, system properties with fallbacks, a localized string table loaded
 * from resources, and a search of the calendar for a named event. scaleImage is the shared piece,
 * used by makeAvatar here and by PixelProgress and Thumbnail to fit images to fixed sizes. The
 * avatar background is loaded once and kept in a static field.
 */
package com.sonyericsson.kx;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;

import javax.microedition.io.PushRegistry;
import javax.microedition.lcdui.Image;
import javax.microedition.pim.Event;
import javax.microedition.pim.EventList;
import javax.microedition.pim.PIM;
import javax.microedition.pim.PIMException;

public final class Utils
{
  private static Image background = null;

  public static Calendar parseTimestamp(String timestamp)
  {
    Calendar dateTime = Calendar.getInstance();

    dateTime.getTimeZone();

    long interval = Long.parseLong(timestamp);

    // Seconds become milliseconds with no time-zone shift, unlike DateStamp. A non-numeric string
    // throws NumberFormatException to the caller.
    dateTime.setTime(new Date(interval * 1000));

    return dateTime;
  }

  public static Image makeAvatar(Image raw)
  {
    		// The background is built only once. If the resource fails after the blank image
    		// exists, that blank image is kept. If creating the blank image fails, background
    		// stays null, the draw below throws, null is returned, and the next call tries again.
    		if (Utils.background == null)
    		{
    			try
          {
            Utils.background = DirectUtils.createImage(70, 90, 0xffffff);
            
            Image src = Image.createImage("/iconback.png");
            
            Utils.background.getGraphics().drawImage(src, 0, 0, 0);
          }
    			catch(Exception e)
    			{
    			}
    		}
    		
      Image result = null;
      try
      {
        result = DirectUtils.createImage(70, 90, 0xffffff);
        // The avatar is scaled to 53 by 53 and placed at (8, 7). The background is then drawn on
        // top, so the avatar shows only through the background's transparent areas.
        result.getGraphics().drawImage(Utils.scaleImage(raw, 53, 53), 8, 7, 0);
        
        result.getGraphics().drawImage(Utils.background, 0, 0, 0);
      }
      catch (Exception e)
      {
        result = null;
      }

      return result;
    }

  public static Image scaleImage(Image raw, int width, int height)
  {
    int srcWidth = raw.getWidth();
    int srcHeight = raw.getHeight();

    // When the size already matches, the input image itself is returned, not a copy.
    if ((srcHeight == height) && (srcWidth == width))
      return raw;

    int srcImage[] = new int[srcWidth * srcHeight];
    Image src = null;
    DirectGraphics dg = null;

    try
    {
      // Pixels are read through a Graphics object, which only a mutable image provides, so an
      // immutable image is first copied onto a mutable one.
      if (raw.isMutable())
      {
        dg = DirectUtils.getDirectGraphics(raw.getGraphics());
      }
      else
      {
        src = DirectUtils.createImage(srcWidth, srcHeight, 0);
        src.getGraphics().drawImage(raw, 0, 0, 0);
        dg = DirectUtils.getDirectGraphics(src.getGraphics());
      }
    }
    catch (Exception e)
    {
      System.out.println(e.toString());
      return null;
    }

    int format = dg.getNativePixelFormat();

    dg.getPixels(srcImage, 0, srcWidth, 0, 0, srcWidth, srcHeight, DirectGraphics.TYPE_INT_8888_ARGB);

    Image result = null;
    int[] destImage = new int[width * height];

    // nearest-neighbour sampling with error accumulation for the remainders
    int rowskipCount = ((srcHeight / height) - 1) * srcWidth;

    int rowskipCountAdd = srcHeight % height;

    // Each output pixel steps skipRowCount source pixels and carries a remainder. For 100 source
    // columns into 30, the step is 3 with a remainder of 10. The extra pixel added every third
    // step brings the row's total advance to exactly 100, the start of the next source row.
    int skipRowCount = srcWidth / width;

    int skipRowCountAdd = srcWidth % width;

    int sourceIndex = 0;

    int destIndex = 0;

    int rowerr = 0;

    for (int i = height; i > 0; i--)
    {
      int rowsFilled = 0;

      for (int j = width; j > 0; j--)
      {
        destImage[(destIndex++)] = srcImage[(sourceIndex)];

        sourceIndex += skipRowCount;
        rowsFilled += skipRowCountAdd;
        if (rowsFilled >= width)
        {
          rowsFilled -= width;
          sourceIndex++;
        }

      }

      // rowskipCount skips the source rows between samples, or is negative when enlarging. For 10
      // source rows into 20 it is -10 per row, with an extra +10 every other row, so each source
      // row is used twice.
      sourceIndex += rowskipCount;
      rowerr += rowskipCountAdd;

      if (rowerr >= height)
      {
        rowerr -= height;
        sourceIndex += srcWidth;
      }

    }

    result = DirectUtils.createImage(width, height, 0);
    DirectGraphics dgResult = DirectUtils.getDirectGraphics(result.getGraphics());
    // With transparency processed, transparent source pixels stay transparent in the result.
    dgResult.drawPixels(destImage, true, 0, width, 0, 0, width, height, 0, DirectGraphics.TYPE_INT_8888_ARGB);
    return result;
  }

 
  public static boolean isAutoStart()
  {
    // Only connections with pending input are listed, so a non-empty list is taken as a
    // push-triggered launch.
    String connection[] = PushRegistry.listConnections(true); 

    if ((connection != null) && (connection.length > 0))
    { 
      System.out.println("Auto app Start!" + connection[0]);
      return true;
    }
    else
    {
      System.out.println("Manual app Start!");
      return false; 
    }
  }

  public static String subscriberNumber()
  {
    String msisdn = System.getProperty("com.sonyericsson.sim.subscribernumber");

    // A missing property yields an empty string instead of null.
    if (msisdn == null)
    {
      msisdn = "";
    }

    return msisdn;
  }

  public static String platformVersion()
  {
    String version = System.getProperty("com.sonyericsson.java.platform");

    // Without the property, a fixed default string is returned.
    if (version == null)
    {
      version = "JP-8.4.2";
    }

    return version;
  }

  public static String[] readStrings(String fileName, Class midlet)
  {
    String[] result = null;

    try
    {
	  	String locale = System.getProperty("microedition.locale");
      System.out.println(locale);
      if (locale == null)
      	locale = "en";
      	
      // Lookup order is the full locale folder, then its first two characters, then the en folder.
      // If none is found, null is returned. A locale shorter than two characters makes substring
      // throw, and the catch turns that into null.
      InputStream input = midlet.getResourceAsStream("/" + locale + "/" + fileName); 
      if (input == null)
      {
      	input = midlet.getResourceAsStream("/" + locale.substring(0, 2)+ "/" + fileName); 
      	
      }
      
      if (input == null)
      {
      	input = midlet.getResourceAsStream("/en/" + fileName);
      }
      	
	  	if (input == null)
	  		return null;
	  		
      DataInputStream dataInput = new DataInputStream(input);

      // The file starts with the entry count written as a UTF string, followed by that many UTF
      // strings. A short or malformed file gives null.
      String number = dataInput.readUTF();

      int count = Integer.parseInt(number);

      result = new String[count];
      for (int i = 0; i < count; i++)
      {
        result[i] = dataInput.readUTF();
      }
      dataInput.close();
      input.close();
    }
    catch (Exception e)
    {
      System.out.println(e.toString());
      result = null;
    }

    return result;
  }

  public static boolean hasBirthday(Calendar today, String name)
  {
    // Only the first event list is opened and searched.
    String[] eventList = PIM.getInstance().listPIMLists(PIM.EVENT_LIST);

    if ((eventList == null) || (eventList.length == 0))
    {
      return false;
    }

    EventList evtlist = null;

    boolean result = false;
    try
    {
      evtlist = (EventList) PIM.getInstance().openPIMList(PIM.EVENT_LIST, 1, eventList[0]);
    }
    catch (PIMException e)
    {
      System.out.println(e.toString());
      return false;
    }

    try
    {
      // The window runs from 12 hours after today's instant, minus 1 ms, to 12 hours 10 minutes
      // after it, plus 1 ms. Only events the list matches in that range are checked.
      long start = today.getTime().getTime() + 12 * 60 * 60 * 1000 - 1;
      long end = today.getTime().getTime() + 12 * 60 * 60 * 1000 + 10 * 60 * 1000 + 1;

      Enumeration e = evtlist.items(0, start, end, true);
      while (e.hasMoreElements())
      {
        Event evt = (Event) e.nextElement();

        if (evtlist.isSupportedField(Event.SUMMARY))
        {
          String title = evt.getString(Event.SUMMARY, 0);

          // A match needs the summary to equal the name followed by a fixed suffix, exactly. The
          // list is closed in finally whether or not a match is found.
          if ((title != null) && (title.equals(name + "的生日")))
          {
            result = true;
            break;
          }
        }
      }
    }
    catch (Exception e)
    {
    }
    finally
    {
      try
      {
        evtlist.close();
      }
      catch (PIMException ex)
      {
      }
    }
    return result;
  }
}
