/*
 * Sends a content-handler invocation that needs no response and blocks until it leaves one status.
 * The class also serves as a plain value object: PixelProgress reads the level of each Invoker in
 * its frame list.
 */
package com.sonyericsson.kx;

import javax.microedition.content.Invocation;
import javax.microedition.content.Registry;

public class Invoker
{
  public int level;
  public int x;
  public int y;
  
  public static boolean sendInvocation(boolean ok, String url, byte[] data, Class midlet)
  {
    boolean ret = true;

    try
    {
      // The registry is looked up by the given class's name. Any exception here or further down
      // makes the method return false.
      Registry registry = Registry.getRegistry(midlet.getName());
      Invocation invocation = new Invocation();
      invocation.setURL(url);
      invocation.setData(data);

      if (ok)
      {
      	invocation.setType("KX:");
      }
      else
      {
      	invocation.setType("KXHS:");
      }
      
      invocation.setAction("send");
      invocation.setResponseRequired(false);
      registry.invoke(invocation);

      // poll until the invocation leaves status 3
      do
      {
        try
        {
         // Sleeping 50 ms between checks keeps the caller blocked without a tight spin.
         // Interrupted sleeps are ignored.
         Thread.sleep(50); 
        }
        catch (Exception e)
        {
        }

      }while (invocation.getStatus() == 3);
    }
    catch (Exception e)
    {
      ret = false;
      System.out.println("Exception in Invoke:" + e.toString());
    }

    return ret;
  }
  
  public Invoker()
  {
  }

  /**
   * The height argument is not stored.
   */
  public Invoker(int level, int height, int x, int y)
  {
    this.level = level;
    this.x = x;
    this.y = y;
  }
}
