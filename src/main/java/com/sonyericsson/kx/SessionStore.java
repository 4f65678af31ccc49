/*
 * Saves three strings followed by the "JW_MAGIC" marker as the "SESSION" record and reads them
 * back into a TextEntry. The saveSession arguments text, heading and content come back as name,
 * description and url. A null argument is stored as "" and reloads as an empty string. loadSession
 * changes the caller's entry only after parseSession reads all four strings and the marker
 * matches.
 */
package com.sonyericsson.kx;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class SessionStore {
  private static RecordDb store = new RecordDb();
  
  public SessionStore() {
  }
  
  /**
   * Returns false and leaves entry unchanged for a null argument, a missing record or a record
   * that fails to parse.
   */
  public static boolean loadSession(final TextEntry entry) {
    TextEntry entity;
    byte[] data;
    if (entry == null) {
      return false;
    }
    data = store.readData("SESSION");
    if (data == null) {
      return false;
    }
    entity = parseSession(data);
    if (entity == null) {
      return false;
    }
    entry.name = entity.name;
    entry.description = entity.description;
    entry.url = entity.url;
    entry.magic = entity.magic;
    return true;
  }
  
  public static boolean saveSession(final String text, 
                                   final String heading, 
                                   final String content) {
    return store.writeData("SESSION", serializeSession(text, heading, content));
  }
  
  /**
   * Returns null when any read throws, including for null data or a record with fewer than four
   * strings. It also returns null when the fourth string is not the marker.
   */
  public static TextEntry parseSession(final byte[] data) {
    ByteArrayInputStream byteStream = null;
    DataInputStream dataStream = null;
    TextEntry entry;
    
    try {
      entry = new TextEntry();
      byteStream = new ByteArrayInputStream(data);
      dataStream = new DataInputStream(byteStream);
      entry.name = dataStream.readUTF();
      entry.description = dataStream.readUTF();
      entry.url = dataStream.readUTF();
      entry.magic = dataStream.readUTF();
      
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
      return null;
    }   
    
    if (entry.magic == null || entry.magic.compareTo("JW_MAGIC") != 0) {
      return null;
    }
    return entry;
  }
  
  /**
   * Returns null if any write throws; otherwise it returns the four strings in the order
   * parseSession reads them.
   */
  private static byte[] serializeSession(final String text, 
                                         final String heading, 
                                         final String content) {
    ByteArrayOutputStream byteStream = null;
    byte[] data;
    DataOutputStream dataStream = null;
    
    try {
      byteStream = new ByteArrayOutputStream();
      dataStream = new DataOutputStream(byteStream);
      if (text == null) {
        dataStream.writeUTF("");
      } else {
        dataStream.writeUTF(text);
      }
      if (heading == null) {
        dataStream.writeUTF("");
      } else {
        dataStream.writeUTF(heading);
      }
      if (content == null) {
        dataStream.writeUTF("");
      } else {
        dataStream.writeUTF(content);
      }
      dataStream.writeUTF("JW_MAGIC");
      dataStream.flush();
      data = byteStream.toByteArray();
      dataStream.close();
      dataStream = null;
      byteStream.close();
      byteStream = null;
    } catch (final Exception e) {
      try { 
        if (dataStream != null)
          dataStream.close(); 
      } catch (final Exception x) {};
      try { 
        if (byteStream != null)
          byteStream.close(); 
      } catch (final Exception x) {};
      return null;
    }   
    
    return data;
  }
}
