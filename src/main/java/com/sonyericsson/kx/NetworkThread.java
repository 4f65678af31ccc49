/*
 * Background downloader that waits on its own monitor until requestRefresh stores credentials and
 * the shared list, icon table and Thumbnail, then signals it. Each wakeup runs one cycle: fetch
 * messages and total their counts into midlet.userData, fetch birthdays and news into a fresh item
 * list, replace the shared list under its lock, prune unused icons and write the cache. Icons are
 * then taken from the table or downloaded and decoded onto the matching list entries, and the
 * cache is written again. An exception ends only the current cycle, and the thread goes back to
 * waiting.
 */
package com.sonyericsson.kx;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class NetworkThread extends Thread {

  private boolean running = true;
  private KxHSMIDlet midlet = null;
  unnamed.ApiClient downloader;
  /**
   * Set by requestRefresh and cleared by run, both under this object's lock, so a request made
   * before run starts waiting is not lost.
   */
  private boolean dataReady = false;
  
  private String user;
  private String password;
  private Records newsList;
  private Hashtable iconCache;
  private Thumbnail settings;
  private Vector itemList = new Vector();
  /**
   * Set when run starts; requestRefresh polls it before signalling.
   */
  boolean active;
  
  public NetworkThread(final String apiUrl, final KxHSMIDlet m) {
    super();
    active = false;
    midlet = m;
    downloader = new unnamed.ApiClient(apiUrl);
    running = true;
    synchronized (this) {
      start();
    }
  }
  
  /**
   * Stores the arguments in plain fields for the next cycle and sets dataReady. A call made while
   * a cycle is running makes the loop start another cycle right after it, without waiting.
   */
  public final void requestRefresh(final String user, final String password, 
                 final Records newsRecords, 
                 final Hashtable icons, 
                 final Thumbnail streamSettings) {
    this.user = user;
    this.password = password;
    this.newsList = newsRecords;
    this.iconCache = icons;
    this.settings = streamSettings;
    // wait up to about 3 seconds for the thread to start running
    int cnt = 100;
    try {
      while (!active && cnt > 0) {
        cnt--;
        Thread.sleep(30);
      }
      System.out.println("trig read....");
      synchronized (this) {
        try {
          dataReady = true;
          notify();
        } catch (final Exception e) {};
      }    
    } catch (final Exception e) {
    }
    
    
  }

  public final void run() {
       
    int result;
    unnamed.BirthdayList birthdays;
    unnamed.NewsList news;
    unnamed.TextLines messages;
    NewsItem entry;
    String url;
    byte[] iconData;
    NewsItem target;
    int count;
    Enumeration iterator;
    
    active = true;
    while (running) {
      try {
        System.out.println("Network thread wait....");
        synchronized (this) {
          // Waits only when no request is pending. Clearing the flag here merges several requests
          // made before this point into one cycle.
          if (!dataReady) {
              wait();
          }
          dataReady = false;
        }
        if (!running) break;
        System.out.println("Network thread awake....");
        // If midlet.updating is already set, this request is dropped rather than queued.
        if (midlet.updating) continue;
        System.out.println("Download...");
        midlet.updating = true;
        messages = new unnamed.TextLines();
        long t = System.currentTimeMillis();
        // ApiClient.fetchMessages：获取消息列表
        if ((result = this.downloader.fetchMessages(user, password, null, messages)) == 0) {
          // A result of 0 gets exactly one retry with the same arguments, and only 1 is treated as
          // success afterwards.
          result = this.downloader.fetchMessages(user, password, null, messages);
        }
        
        if (result == 1) {
          // Unless forceRefresh is set, a REFRESH invocation is sent to the midlet's own class; a
          // forced refresh just clears the flag instead.
          if (!midlet.forceRefresh ) {
            Invoker.sendInvocation(true, "REFRESH", new byte[0], midlet.getClass());
          }else {
            midlet.forceRefresh = false; 
          }
          synchronized(midlet.userData) {
            // The total is rebuilt from zero each cycle; for example, two messages with counts 2
            // and 3 give 5.
            midlet.userData.messageTotal = 0;
  
            for (int i = 0; i < messages.lines.size(); i++) {
              unnamed.Message m = (unnamed.Message)messages.lines.elementAt(i);
              midlet.userData.messageTotal += m.count;
            }
          }
        }
        
        itemList.removeAllElements();
        birthdays = new unnamed.BirthdayList();
        t = System.currentTimeMillis();
        if ((result = this.downloader.fetchBirthdays(user, password, 15, birthdays)) == 0) {
          result = this.downloader.fetchBirthdays(user, password, 15, birthdays);
        }
        if (result == 1) {
          System.out.println(new StringBuffer("Birthday OK:").append(birthdays.items.size()).toString());
          // Only installed entries whose date has not passed and for which Utils.hasBirthday
          // returns false become type 1 items.
          for (int i = 0; i < birthdays.items.size(); i++) {
            unnamed.AppInfo app = (unnamed.AppInfo)birthdays.items.elementAt(i);
            if (!app.installed) {
              System.out.println("PresentSent");
            } else {
              DateStamp birthday = new DateStamp(app.jarUrl);
              System.out.print(birthday.toString());
              if (birthday.daysLeft() < 0) {
                System.out.println("Due");
              } else if (Utils.hasBirthday(Utils.parseTimestamp(app.description), app.vendor)) {
                System.out.println("ReminderSet");
              } else {
                entry = new NewsItem();
                entry.type = 1;
                entry.title = app.vendor;
                entry.dateText = app.jarUrl;
                entry.iconUrl = app.name;
                entry.url = app.version; 
                entry.text = app.jadUrl; 
                itemList.addElement(entry);
              }
            }
          }
        }
        
        // News fills the rest of 15 slots; for example, 4 birthday items leave room for 11 news
        // items.
        count = 15 - itemList.size();
        news = new unnamed.NewsList();
        t = System.currentTimeMillis();
        if ((result = this.downloader.fetchNews(user, password, count, news)) == 0) {
          result = this.downloader.fetchNews(user, password, count, news);
        } 
        // On failure only the list timestamp is reset to 0, and the old entries and icons stay as
        // they are.
        if (result != 1) {
          System.out.println("Read news error");
          synchronized (newsList) {
            newsList.timestamp = 0L;
          }
        } else {
          
          if (news.items.size() > 0) {
            for (int i = 0; i < news.items.size(); i++) {
              unnamed.NewsItem item = (unnamed.NewsItem)news.items.elementAt(i);
              entry = new NewsItem();
              entry.type = 2;
              entry.title = item.name;
              entry.dateText = item.createTime;
              entry.iconUrl = item.logo;
              entry.url = item.uid;
              entry.text = item.intro;
              entry.id = item.type;
              entry.icon = null;
              itemList.addElement(entry);
            }
          }
          synchronized (newsList) {
            // Old entries lose their images before the list is emptied and refilled with this
            // cycle's items.
            for (int i = 0; i < newsList.entries.size(); i++) {
              entry = (NewsItem)newsList.entries.elementAt(i);
              entry.icon = null;
            }
            newsList.entries.removeAllElements();
            // drop cached icons that no current item uses
            iterator = iconCache.keys();
            while (iterator.hasMoreElements()) {
              url = (String)iterator.nextElement();
              int j;
              for (j = 0; j < itemList.size(); ++j) {
                entry = (NewsItem)itemList.elementAt(j);
                if (entry.iconUrl.compareTo(url) == 0) {
                  break;
                }
              }
              if (j == itemList.size()) {
                iconCache.remove(url);
              }
            }
            for (int i = 0; i < itemList.size(); i++) {
              newsList.entries.addElement(itemList.elementAt(i));
            }
            // The timestamp and the midlet's list state are updated in the same locked block as
            // the new entries.
            newsList.timestamp = System.currentTimeMillis();
            midlet.prepareItems();
            midlet.listItemState = 0;
            midlet.sessionReset = true;
            System.out.println(new StringBuffer("Network refreshed:").append(midlet.sessionReset).toString());
          }
          // Writing the cache before the icon downloads saves the new list even if an icon fetch
          // is slow or fails. It is written again once the icons are processed.
          midlet.dispatcher.writeCache(newsList, iconCache, settings);
          for (int i = 0; i < itemList.size(); i++) {
            entry = (NewsItem)itemList.elementAt(i);
            if (iconCache.containsKey(entry.iconUrl)) {
              iconData = (byte[])iconCache.get(entry.iconUrl);
            } else {
              t = System.currentTimeMillis();
              iconData = this.downloader.fetchIcon(entry.iconUrl);
              System.out.println(new StringBuffer("Icon:").append(System.currentTimeMillis() - t).toString());
              // A failed download adds no table entry, so the next cycle tries that URL again.
              if (iconData != null) {
                iconCache.put(entry.iconUrl, iconData);
              }
            }
            synchronized (newsList) {
              // Index i works because newsList.entries was just filled with itemList's objects in
              // the same order.
              target = (NewsItem)newsList.entries.elementAt(i);
              if (iconData == null) {
                System.out.println("icon data:null");
              } else {
                try {
                  // A decode failure is only logged, and the entry keeps a null icon.
                  target.icon = Utils.makeAvatar(Image.createImage(iconData, 0, iconData.length));
                } catch (final Exception e) {
                  System.out.println("Network thread: icon image create error");
                }
              }
            }
          }
          midlet.dispatcher.writeCache(newsList, iconCache, settings);
        }
        // updating is cleared on both the normal and the exception path, so later requests are not
        // dropped.
        midlet.updating = false;
        System.out.println("Download end");
      } catch (final Exception e) {
        System.out.println(new StringBuffer("Read news error:").append(e.toString()).toString());
        midlet.updating = false;
      }
    }
    active = false;
  }
}
