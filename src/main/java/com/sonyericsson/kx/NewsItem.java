/*
 * Plain entry record; the network thread fills type 1 entries from birthdays and type 2 entries
 * from news.
 */
package com.sonyericsson.kx;

import javax.microedition.lcdui.Image;

public final class NewsItem {
     int type;
     String title;
     String iconUrl;
     String url;
     Image icon = null;
     String dateText;
     String text;
     int id;
     NewsItem prev = null;
     NewsItem next = null;
}
