package com.sonyericsson.kx;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Single background thread that runs record store work queued by other threads, so storage access
 * never blocks the caller.
 */
public final class CacheWorker extends Thread
{
    private boolean running = true;
    private boolean started = false;
    /**
     * Entries are consumed in order; a Records entry is always followed by its icon table,
     * thumbnail and an operation string, four in all.
     */
    Vector queue;
    private KxHSMIDlet midlet;

    public CacheWorker(KxHSMIDlet midlet)
    {
        queue = new Vector();

        this.midlet = midlet;

        running = true;

        // The thread starts from the constructor, so the queue must already exist before start()
        // is called.
        start();
    }

    public final void readCache(Records records, Hashtable iconCache, Thumbnail thumbnail)
    {
        int retry = 10;

        // give the worker thread up to about a second to start
        try
        {
            // Stops waiting after ten 100 ms sleeps even if run() has not set started; the worker
            // still finds the queued read, as it waits only on an empty queue.
            while (started == false)
            {
                if (retry > 0)
                    retry--;
                else
                    break;

                sleep(100);
            }
        }
        catch (Exception e)
        {
        }

        // Locking on records throws NullPointerException when records is null, so the null test
        // inside never sees null.
        synchronized (records)
        {
            if (records != null)
            {
                for (int i = 0; i < records.entries.size(); i++)
                    records.entries.elementAt(i);
                // The read clears the existing entries before queueing, so the loader fills an
                // empty list.
                records.entries.removeAllElements();
            }
        }

        // Queueing under the monitor of this keeps the four entries together against the worker's
        // drain and a concurrent writeCache; the worker waits on the same object.
        synchronized (this)
        {
            queue.addElement(records);
            queue.addElement(iconCache);
            queue.addElement(thumbnail);
            queue.addElement("1");

            this.notify();
        }
    }

    public final void writeCache(Records records, Hashtable iconCache, Thumbnail thumbnail)
    {
        // Queueing and notifying under one lock keeps the four entries together against the
        // worker's removals.
        synchronized (this)
        {
            queue.addElement(records);
            queue.addElement(iconCache);
            queue.addElement(thumbnail);
            queue.addElement("0");

            this.notify();
        }
    }

    public final void run()
    {
        // Flag polled by readCache to know the worker is about to wait.
        started = true;

        running = true;
        while (running)
        {
            try
            {
                System.out.println("RecordStore thread wait...");

                synchronized (this)
                {
                    // Waits only while the queue is empty, so work queued after the last drain is
                    // not left behind until another notify.
                    if (queue.size() == 0)
                        wait();
                }

                if (!running)
                    break;

                System.out.println("RecordStore thread awake...");
                synchronized (this)
                {
                    // Holding the lock while draining keeps producers from adding half a group
                    // mid-read.
                    while (queue.size() > 0)
                    {
                        Object obj = queue.elementAt(0);

                        if (obj instanceof LoginInfo)
                        {
                            System.out.println("Write login ...");

                            LoginInfo user = (LoginInfo) obj;
                            boolean result = LogonStore.saveLogon(user);

                            System.out.println("Write login: " + result);

                            queue.removeElementAt(0);
                        }
                        else if (obj instanceof TextEntry)
                        {
                            System.out.println("Write session ...");

                            TextEntry entry = (TextEntry) obj;
                            boolean result = SessionStore.saveSession(entry.name, entry.description, entry.url);

                            System.out.println("Write session: " + result);

                            queue.removeElementAt(0);
                        }
                        else if (obj instanceof Records)
                        {
                            System.out.println("Access cache ...");
                            Records cache = (Records) obj;
                            // Locks the cache so the caller cannot touch its entries while it is
                            // loaded or saved.
                            synchronized (cache)
                            {
                                queue.removeElementAt(0);

                                Hashtable iconCache = (Hashtable) queue.elementAt(0);
                                queue.removeElementAt(0);

                                Thumbnail thumbnail = (Thumbnail) queue.elementAt(0);
                                queue.removeElementAt(0);

                                // "0" requests a write, anything else a read
                                String operation = (String) queue.elementAt(0);
                                queue.removeElementAt(0);

                                if (obj != null)
                                {
                                    if (operation.compareTo("0") == 0)
                                    {
                                        System.out.println("Write cache ...");
                                        boolean ret = CacheStore.saveCache(cache, iconCache, thumbnail);
                                        System.out.println("Write cache:" + ret);
                                    }
                                    else
                                    {
                                        System.out.println("Read cache ...");
                                        CacheStore.midlet = midlet;
                                        boolean ret = CacheStore.loadCache(cache, iconCache, thumbnail);
                                        System.out.println("Read cache:" + ret);

                                        // After a read the midlet is told to rebuild its list from
                                        // the loaded data.
                                        midlet.listItemState = 0;
                                        midlet.sessionReset = true;
                                    }
                                }
                            }
                        }
                        else
                        {
                            // Unknown entries are dropped so the drain loop always makes progress.
                            queue.removeElementAt(0);
                        }
                    }
                }
            }
            catch (Exception e)
            {
            }
        }

        started = false;
    }
}
