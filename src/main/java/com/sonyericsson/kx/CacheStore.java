/*
 * Stores the news entries, their icon bytes and the Thumbnail profile fields as one "CACHE" record
 * in RecordDb and reads them back. saveCache and loadCache must keep one field order: entry count
 * and list timestamp, seven fields per entry, icon count with URL, length and bytes for each, then
 * the Thumbnail flag, optional image, three strings and seven ints, ending with the "JW_MAGIC"
 * marker. Both methods hold the itemRecords lock while they touch its entries.
 */
package com.sonyericsson.kx;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

public final class CacheStore {
  
  /**
   * Every read and write in this class goes through this store under the record name "CACHE".
   */
  private static RecordDb store = new RecordDb();
  /**
   * When non-null, loadCache calls its prepareItems after the entries and icons are read and
   * before the Thumbnail fields.
   */
  static KxHSMIDlet midlet = null;
  
  public CacheStore() {
  }
  
  /**
   * Returns true only when every field is read and the trailing marker matches. A null list, a
   * missing record, a read error or a wrong marker gives false. A null icon table or Thumbnail
   * throws inside the try and also gives false. The list and icon table are cleared before
   * reading, so a failed read can leave them partly filled.
   */
  public static boolean loadCache(final Records itemRecords, final Hashtable iconCache, final Thumbnail streamSettings) {
    byte[] data;
    if (itemRecords == null) {
      return false;
    }
    data = store.readData("CACHE");
    if (data == null) {
      return false;
    }
    ByteArrayInputStream byteStream = null;
    DataInputStream dataStream = null;
    String endMarker;
    try {
      byteStream = new ByteArrayInputStream(data);
      dataStream = new DataInputStream(byteStream);
      int i;
      synchronized (itemRecords) {
        
        for (i = 0; i < itemRecords.entries.size(); i++) {
          NewsItem e = (NewsItem)itemRecords.entries.elementAt(i);
          e = null;
        }
        itemRecords.entries.removeAllElements();
      }
      synchronized (iconCache) {
        iconCache.clear();
      }
      synchronized (itemRecords) {
        // The count says how many seven-field entries follow, and the timestamp is restored into
        // the list as it was saved.
        int count = dataStream.readInt();
        itemRecords.timestamp = dataStream.readLong();
        for (i = 0; i < count; i++) {
          NewsItem entry = new NewsItem();
          // Fields are read in the order saveCache writes them: type, title, iconUrl, url,
          // dateText, text, id.
          entry.type = dataStream.readInt(); 
          entry.title = dataStream.readUTF();
          entry.iconUrl = dataStream.readUTF();
          entry.url = dataStream.readUTF();
          entry.dateText = dataStream.readUTF();
          entry.text = dataStream.readUTF();
          entry.id = dataStream.readInt();
          itemRecords.entries.addElement(entry);
        }
        
        int iconCount = dataStream.readInt();
        for (i = 0; i < iconCount; i++) {
          final String iconUrl = dataStream.readUTF();
          final int nbytes = dataStream.readInt();
          // A length of 0 means no bytes follow and no table entry is made; saveCache writes 0 for
          // a null value.
          if (nbytes > 0) {
            byte[] iconData = new byte[nbytes];
            dataStream.read(iconData);
            iconCache.put(iconUrl, iconData);
          }
        }
        for (i = 0; i < itemRecords.entries.size(); i++) {
          NewsItem j = (NewsItem)itemRecords.entries.elementAt(i);
          final String k = j.iconUrl;
          boolean m = iconCache.containsKey(k);
        }
        if (midlet != null) {
          midlet.prepareItems();
        }
        // When usingDefault is set, no image length or bytes follow in the stream.
        streamSettings.usingDefault = dataStream.readBoolean();
        if (!streamSettings.usingDefault) {
          final int nimageBytes = dataStream.readInt();
          // A zero length reads no bytes and loadBytes is not called.
          if (nimageBytes > 0) {
            final byte[] imageBytes = new byte[nimageBytes];
            dataStream.read(imageBytes);
            streamSettings.loadBytes(imageBytes);
          }
        } else {
          // With the default image flag set, any earlier avatar bytes are cleared.
          streamSettings.avatarData = null;
        }
        streamSettings.name = dataStream.readUTF();
        streamSettings.status = dataStream.readUTF();
        streamSettings.time = dataStream.readUTF();
        streamSettings.messageTotal = dataStream.readInt();
        streamSettings.firstCount = dataStream.readInt();
        streamSettings.secondCount = dataStream.readInt();
        streamSettings.thirdCount = dataStream.readInt();
        streamSettings.fourthCount = dataStream.readInt();
        streamSettings.fifthCount = dataStream.readInt();
        streamSettings.sixthCount = dataStream.readInt();
        // A record shorter than this layout throws at an earlier read and returns false through
        // the catch; the marker itself is checked after the streams close.
        endMarker = dataStream.readUTF();
      }
      dataStream.close();
      byteStream.close();
      dataStream = null;
    } catch (final Exception e) {
      try { 
        if (dataStream != null)
          dataStream.close(); 
      } catch (final Exception x) {};
      try { 
        if (byteStream != null)
          byteStream.close(); 
      } catch (final Exception x) {};
      return false;
    }   
    if (endMarker != null && endMarker.compareTo("JW_MAGIC") == 0) {
      return true;
    }
    return false;
  }

  
  /**
   * Builds the whole record in memory and writes it under "CACHE", returning false if any write or
   * the store call throws. A null title, iconUrl or url is saved as "" and a null dateText as "0",
   * so a reload gives those values rather than null.
   */
  public static boolean saveCache(final Records itemRecords, final Hashtable iconCache, final Thumbnail streamSettings) {
    ByteArrayOutputStream byteStream = null;
    byte[] data;
    DataOutputStream dataStream = null;
    try {
      byteStream = new ByteArrayOutputStream();
      dataStream = new DataOutputStream(byteStream);
      int count;
      synchronized (itemRecords) {
        if (itemRecords == null) {
          count = 0;
          dataStream.writeInt(count);
        } else {
          count = itemRecords.entries.size();
          dataStream.writeInt(count);
        }
        dataStream.writeLong(itemRecords.timestamp);
        for (int i = 0; i < count; i++) {
          NewsItem entry = (NewsItem)itemRecords.entries.elementAt(i);
          dataStream.writeInt(entry.type); //NewsItemType
          if (entry.title == null) {
            dataStream.writeUTF("");
          } else {
            dataStream.writeUTF(entry.title);
          }
          if (entry.iconUrl == null) {
            dataStream.writeUTF("");
          } else {
            dataStream.writeUTF(entry.iconUrl);
          }
          if (entry.url == null) {
            dataStream.writeUTF("");
          } else {
            dataStream.writeUTF(entry.url);
          }
          if (entry.dateText == null) {
            dataStream.writeUTF("0");
          } else {
            dataStream.writeUTF(entry.dateText);
          }
          
          // text has no null substitute, so a null text makes writeUTF throw and the save returns
          // false.
          dataStream.writeUTF(entry.text);
          dataStream.writeInt(entry.id);
        }
        // The icon count is written first, then each key with its byte length and bytes; the count
        // and the entries must agree for loadCache to stay aligned.
        dataStream.writeInt(iconCache.size());
        Enumeration keys = iconCache.keys();
        while (keys.hasMoreElements()) {
          String key = (String)keys.nextElement();
          byte[] entry = (byte[])iconCache.get(key);
          dataStream.writeUTF(key);
          if (entry == null) {
            dataStream.writeInt(0);
          } else {
            dataStream.writeInt(entry.length);
            dataStream.write(entry);
          }
        }
        dataStream.writeBoolean(streamSettings.usingDefault);
        // When usingDefault is false, avatarData must be non-null, or the save fails.
        if (!streamSettings.usingDefault) {
          dataStream.writeInt(streamSettings.avatarData.length);
          dataStream.write(streamSettings.avatarData);
        }
        // name, status and time must be non-null for the same reason as text.
        dataStream.writeUTF(streamSettings.name);
        dataStream.writeUTF(streamSettings.status);
        dataStream.writeUTF(streamSettings.time);
        dataStream.writeInt(streamSettings.messageTotal);
        dataStream.writeInt(streamSettings.firstCount);
        dataStream.writeInt(streamSettings.secondCount);
        dataStream.writeInt(streamSettings.thirdCount);
        dataStream.writeInt(streamSettings.fourthCount);
        dataStream.writeInt(streamSettings.fifthCount);
        dataStream.writeInt(streamSettings.sixthCount);
        dataStream.writeUTF("JW_MAGIC");
      }
      // Flushing before toByteArray puts every buffered byte into the record.
      dataStream.flush();
      data = byteStream.toByteArray();
      store.writeData("CACHE", data); 
      dataStream.close();
      dataStream = null;
      byteStream.close();
    } catch (final Exception e) {
      try { 
        if (dataStream != null)
          dataStream.close(); 
      } catch (final Exception x) {};
      try { 
        if (byteStream != null)
          byteStream.close(); 
      } catch (final Exception x) {};
      return false;
    }   
    return true;
  }
}
