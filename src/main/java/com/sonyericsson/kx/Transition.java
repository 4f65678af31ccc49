/*
 * Times an animation from the moment restart is called. Each render call passes the elapsed
 * milliseconds and the duration to a sprite, and returns true once the duration has passed.
 * duration is set by the caller; if it stays 0, every render reports finished.
 */
package com.sonyericsson.kx;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Transition
{
  private int state;
  long duration;
  private long startTime;

  public final void restart(int mode, Vector frames)
  {
    // restart always sets state 3, so renderTimed draws. The mode and frames arguments are not
    // read.
    state = 3;

    startTime = System.currentTimeMillis();
  }

  public final boolean renderTimed(AnimatedSprite sprite, Graphics g, int direction)
  {
    boolean finished = false;

    // The absolute value keeps t non-negative if the clock moves backwards.
    long t = Math.abs(System.currentTimeMillis() - startTime);

    if (t >= duration)
      finished = true;

    if (state == 0)
    {
    }
    else if (state == 1)
    {
    }
    else if (state == 3)
    {
      sprite.draw(g, t, duration, direction);
    }
    else if (state == 4)
      sprite.draw(g, t, duration, direction);

    return finished;
  }

  public final boolean renderProgress(PixelProgress sprite, Graphics g, int direction)
  {
    boolean finished = false;

    long t = Math.abs(System.currentTimeMillis() - startTime);

    if (t >= duration)
      finished = true;

    sprite.draw(g, t, duration);
    return finished;
  }
}
