/*
 * Keeps the login settings in the "LOGONINFO" record and offers small encoders and decoders built
 * on DataInput and DataOutput streams. saveLogon writes account, password, session flag, refresh
 * interval, notification and autorun flags, then the "JW_MAGIC" marker. loadLogon parses the
 * record into a temporary LoginInfo and copies it into the caller's object only if parsing and the
 * marker check succeed. The other helpers handle separate layouts: a count-prefixed int array, a
 * string followed by -1, and three strings with a length-prefixed byte block.
 */
package com.sonyericsson.kx;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class LogonStore {
  
  private static RecordDb store = new RecordDb();
  
  public LogonStore() {
  }
  
  /**
   * Returns false and leaves info unchanged for a null argument, a missing record or a record that
   * fails to parse. On success all seven fields, magic included, are overwritten.
   */
  public static boolean loadLogon(final LoginInfo info) {
    LoginInfo loginInfo;
    byte[] data = null;
    if (info == null) {
      return false;
    }
    data = store.readData("LOGONINFO");
    if (data == null) {
      return false;
    }
    loginInfo = parseLogon(data);
    if (loginInfo == null) {
      return false;
    }
    info.account = loginInfo.account;
    info.password = loginInfo.password;
    info.useSession = loginInfo.useSession;
    info.refreshInterval = loginInfo.refreshInterval;
    info.showNotifications = loginInfo.showNotifications;
    info.autoRun = loginInfo.autoRun;
    info.magic = loginInfo.magic;
    return true;
  }
  
  /**
   * Fields of info are read before any check, so info must be non-null. Its magic field is not
   * written, because serializeLogon appends the marker itself.
   */
  public static boolean saveLogon(final LoginInfo info) {
    byte[] data;
    data = serializeLogon(info.account, info.password, 
            info.useSession, info.refreshInterval, info.showNotifications, 
            info.autoRun);
    return store.writeData("LOGONINFO", data);
  }
  
  /**
   * Returns null when any read throws, including for null data or a record too short for all seven
   * fields. It also returns null when the last string is not the marker.
   */
  public static LoginInfo parseLogon(final byte[] data) {
    ByteArrayInputStream byteStream = null;
    DataInputStream stream = null;
    LoginInfo info;
    try {
      info = new LoginInfo();
      byteStream = new ByteArrayInputStream(data);
      stream = new DataInputStream(byteStream);
      info.account = stream.readUTF();
      info.password = stream.readUTF();
      info.useSession = stream.readBoolean();
      info.refreshInterval = stream.readInt();
      info.showNotifications = stream.readBoolean();
      info.autoRun = stream.readBoolean();
      info.magic = stream.readUTF();
      stream.close();
      byteStream.close();
      stream = null;
    } catch (final Exception e) {
      try { 
        if (stream != null)
          stream.close(); 
      } catch (final Exception x) {};
      try { 
        if (byteStream != null)
          byteStream.close(); 
      } catch (final Exception x) {};
      return null;
    }   
    if (info.magic == null || info.magic.compareTo("JW_MAGIC") != 0) {
      return null;
    }
    return info;
  }
  
  /**
   * A null account or password is stored as "", so a reload gives empty strings, not null. It
   * returns null if writing fails.
   */
  public static byte[] serializeLogon(final String account, 
                                      final String password, 
                                      final boolean useSession, 
                                      final int refreshInterval, 
                                      final boolean showNotifications, 
                                      final boolean autoRun) {
    ByteArrayOutputStream byteStream = null;
    byte[] data = null;
    DataOutputStream stream = null;
    try {
      byteStream = new ByteArrayOutputStream();
      stream = new DataOutputStream(byteStream);
      if (account == null) {
        stream.writeUTF("");
      } else {
        stream.writeUTF(account);
      }
      if (password == null) {
        stream.writeUTF("");
      } else {
        stream.writeUTF(password);
      }
      // Flags and interval follow the two strings in exactly the order parseLogon reads them.
      stream.writeBoolean(useSession);
      stream.writeInt(refreshInterval);
      stream.writeBoolean(showNotifications);
      stream.writeBoolean(autoRun);
      stream.writeUTF("JW_MAGIC");
      stream.flush();
      data = byteStream.toByteArray();
      stream.close();
      stream = null;
      byteStream.close();
      byteStream = null;
    } catch (final Exception e) {
      try { 
        if (stream != null)
          stream.close(); 
      } catch (final Exception x) {};
      try { 
        if (byteStream != null)
          byteStream.close(); 
      } catch (final Exception x) {};
      return null;
    }   
    
    return data;
  }
  
  /**
   * Reads an int count and then that many ints; for example, count 2 followed by 5 and 7 gives {5,
   * 7}. A count of -1, null data or any read error gives null. Any other negative count throws at
   * the allocation and also gives null.
   */
  public static int[] parseIntArray(final byte[] data) {
    ByteArrayInputStream byteStream = null;
    DataInputStream stream = null;
    if (data == null) {
      return null;
    }
    try {
      int[] values;
      byteStream = new ByteArrayInputStream(data);
      stream = new DataInputStream(byteStream);
      int count = stream.readInt();
      if (count != -1) {
        values = new int[count];
        for (int i = 0; i < count; i++) {
          values[i] = stream.readInt();
        }
      } else {
        values = null;
      }
      byteStream.close();
      stream.close();
      return values;
    } catch (final Exception e) {
      try { 
        if (byteStream != null)
          byteStream.close(); 
      } catch (final Exception x) {};
      try { 
        if (stream != null)
          stream.close(); 
      } catch (final Exception x) {};
      return null;
    } finally {
      try { 
        if (byteStream != null)
          byteStream.close(); 
      } catch (final Exception x) {};
      try { 
        if (stream != null)
          stream.close(); 
      } catch (final Exception x) {};
    }
  }
  
  /**
   * Writes text, with null as "", followed by the int -1, and returns the bytes, or null if a
   * write throws. The finally block closes both streams on either path.
   */
  public static byte[] encodeEmpty(final String text, final byte[] chunk) {
    byte[] value = null;
    ByteArrayOutputStream byteStream = null;
    DataOutputStream stream = null;
    try {
     
      byteStream = new ByteArrayOutputStream();
      stream = new DataOutputStream(byteStream);
      if (text == null) {
        stream.writeUTF("");
      } else {
        stream.writeUTF(text);
      }
      stream.writeInt(-1);
      stream.flush();
      value = byteStream.toByteArray();
    } catch (final Exception e) {
    } finally {
      try { 
        if (stream != null)
          stream.close(); 
      } catch (final Exception x) {};
      try { 
        if (byteStream != null)
          byteStream.close(); 
      } catch (final Exception x) {};
    }
    return value;
  }
  
  /**
   * The layout is name, status and time as UTF strings, then an int length and that many bytes. A
   * length of -1 gives null data. Any read failure returns null.
   */
  public static CacheRecord parseItem(final byte[] storeValue) {
    if (storeValue == null) {
      return null;
    }
    ByteArrayInputStream byteStream = null;
    DataInputStream stream = null;
    try {
      CacheRecord itemRecord = new CacheRecord();
      byteStream = new ByteArrayInputStream(storeValue);
      stream = new DataInputStream(byteStream);
      itemRecord.name = stream.readUTF();
      itemRecord.status = stream.readUTF();
      itemRecord.time = stream.readUTF();
      int length = stream.readInt();
      // For example, a length of 3 allocates three bytes and fills them from what remains; a
      // negative length other than -1 throws and the method returns null.
      if ( length == -1) {
        itemRecord.avatarData = null;
      } else {
        itemRecord.avatarData = new byte[length];
        stream.read(itemRecord.avatarData);
      }
      // Returning from inside the try still runs the finally block, which closes both streams.
      return itemRecord;
    } catch (final Exception e) {
    } finally {
      try { 
        if (byteStream != null)
          byteStream.close(); 
      } catch (final Exception x) {};
      try { 
        if (stream != null)
          stream.close(); 
      } catch (final Exception x) {};
    }
    return null;
  }
}
