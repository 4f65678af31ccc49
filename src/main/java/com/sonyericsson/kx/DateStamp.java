/*
 * Turns a string of epoch seconds into a Calendar, then reports how many days remain until that
 * moment or prints it as month-day and time. The constructor fixes the moment once, and daysLeft
 * and toString both read that calendar. An unparsable string is logged and leaves the calendar at
 * the current time.
 */
package com.sonyericsson.kx;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public final class DateStamp
{
  private Calendar calendar;
  /**
   * One day in milliseconds, the unit that daysLeft counts in.
   */
  private static long dayMillis = 86400000L;

  public DateStamp(String timestamp)
  {
    calendar = Calendar.getInstance();

    TimeZone zone = calendar.getTimeZone();

    try
    {
      // seconds, shifted by eight hours and back by the local raw offset
      long intervalMillis = 1000L * Long.parseLong(timestamp) + 28800000 - zone.getRawOffset();

      calendar.setTime(new Date(intervalMillis));
    }
    catch (Exception e)
    {
      System.out.println(timestamp + "  " + e.toString());
    }
  }

  public final int daysLeft()
  {
    Calendar now = Calendar.getInstance();

    long intervalMillis = now.getTime().getTime() - calendar.getTime().getTime();

    // A moment passed by less than a day counts as today, and one passed by more returns -1. A
    // future moment rounds up: 36 hours ahead gives 1 + 1 = 2, and 1 hour ahead gives 1.
    if ((intervalMillis >= 0) && (intervalMillis < dayMillis))
    {
      return 0;
    }

    if (intervalMillis >= dayMillis)
    {
      return -1;
    }

    return (int) (1 + -intervalMillis / dayMillis);
  }

  public final String toString()
  {
    // The year is not printed.
    int day = calendar.get(Calendar.DAY_OF_MONTH);
    int month = calendar.get(Calendar.MONTH);
    int year = calendar.get(Calendar.YEAR);
    int hour = calendar.get(Calendar.HOUR_OF_DAY);
    int minute = calendar.get(Calendar.MINUTE);

    StringBuffer sb = new StringBuffer();

    // Calendar months start at zero, so one is added. The month is not zero-padded, giving for
    // example 3-07 09:05.
    sb.append(month + 1);
    sb.append('-');

    if (day < 10)
    {
      sb.append('0');
      sb.append(day);
    }
    else
    {
      sb.append(day);
    }

    sb.append(" ");

    if (hour < 10)
    {
      sb.append('0');
      sb.append(hour);
    }
    else
    {
      sb.append(hour);
    }

    sb.append(':');

    if (minute < 10)
    {
      sb.append('0');
      sb.append(minute);
    }
    else
    {
      sb.append(minute);
    }

    return sb.toString();
  }
}
