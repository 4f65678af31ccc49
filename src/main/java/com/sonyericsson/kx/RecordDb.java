/*
 * Keeps one byte array per named record store, stored as its first record. readData opens an
 * existing store, reads record 1 and closes it. writeData deletes the store, recreates it and adds
 * the data. The single cache field holds the open store between these private steps, and each
 * public method closes it before returning.
 */
package com.sonyericsson.kx;

import javax.microedition.rms.RecordStore;

public final class RecordDb
{
  private RecordStore cache;

  private boolean closeStore()
  {
    try
    {
      if (this.cache != null)
      {
        cache.closeRecordStore();
        cache = null;
      }
      return true;
    }
    catch (Exception e)
    {
      System.out.println("Close RecordStore error:" + e.toString());
    }
    return false;
  }

  private boolean openStore(String recordName)
  {
    try
    {
      // Passing false reports a missing store as a failure instead of creating it.
      this.cache = RecordStore.openRecordStore(recordName, false);
    }
    catch (Exception e)
    {
      return false;
    }

    if (this.cache == null)
      return false;

    return true;
  }

  private boolean deleteStore(String recordName)
  {
    // Closing first matters because a record store cannot be deleted while it is open. A store
    // that does not exist is ignored, and true is still returned.
    closeStore();
    try
    {
      RecordStore.deleteRecordStore(recordName);
    }
    catch (Exception e)
    {
    }
    return true;
  }

  private boolean createStore(String recordName)
  {
    try
    {
      this.cache = RecordStore.openRecordStore(recordName, true);
    }
    catch (Exception e)
    {
      System.out.println("Create DB:" + recordName + " Error." + e.toString());
      return false;
    }

    if (this.cache == null)
      return false;

    return true;
  }

  public final byte[] readData(String recordName)
  {
    byte[] data = null;

    if (!openStore(recordName))
    {
      return null;
    }

    try
    {
      // Only record 1 is read. If that record is absent, the exception is logged and null is
      // returned.
      data = cache.getRecord(1);
    }
    catch (Exception e)
    {
      System.out.println("Read DB error:" + e.toString());
    }

    closeStore();

    return data;
  }

  public final boolean writeData(String recordName, byte[] data)
  {
    try
    {
      closeStore();
      // Deleting first leaves the recreated store empty, so the count check below takes the
      // addRecord branch, and the first record added gets id 1.
      deleteStore(recordName);

      if (createStore(recordName))
      {
        // The handle from createStore is closed before the store is opened again.
        closeStore();
        openStore(recordName);
      }

      // If createStore failed, cache is null here. The resulting exception is caught, and the
      // method returns false.
      int count = cache.getNumRecords();

      if (count == 0)
      {
        cache.addRecord(data, 0, data.length);
      }
      else
      {
        cache.setRecord(1, data, 0, data.length);
      }
    }
    catch (Exception e)
    {
      System.out.println("Add data into DB error:" + e.toString());

      closeStore();
      return false;
    }

    closeStore();

    return true;
  }
}
