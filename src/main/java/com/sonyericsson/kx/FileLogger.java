/*
 * Keeps a file URL and, on the first setState call, opens that file for writing and holds the
 * connection and its output stream. Later setState calls return at once, so opening is attempted
 * only once per instance, even when that attempt failed.
 */
package com.sonyericsson.kx;

import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

/**
 * Opens a log file, truncating it if it exists or creating it otherwise.
 */
public final class FileLogger {

    private String path;
    private OutputStream output;
    private FileConnection connection;
    /**
     * Set only after the output stream is obtained, and cleared by closeFile.
     */
    private boolean open;
    /**
     * Zero until setState first runs, then 2 for the rest of the object's life.
     */
    private int state = 0;

    /**
     * Constructs a new FileLogger.
     * 
     * @param s
     *            file URL of the log.
     */
    public FileLogger(String s) {
        this.path = s;
    }

    /**
     * Switches to the file state and opens the log file once; the argument
     * is ignored.
     */
    public final void setState(int mode) {
        if (this.state == 2) {
            return;
        }
        if (this.state == 2) {
            if (this.isOpen()) {
                closeFile();
            }
        }
        this.state = 2;

        if (this.state == 2) {
            this.openFile();
        }
    }

    /**
     * On any exception it prints the error and releases whatever was opened, so open stays false
     * and the method returns false.
     */
    private synchronized boolean openFile() {
        try {
            this.connection = (FileConnection) Connector.open(this.path,
                    Connector.READ_WRITE, false);

            if (this.connection.exists()) {
                this.connection.truncate(0);
            } else {
                this.connection.create();
            }
            this.output = this.connection.openOutputStream();

            this.open = true;

        } catch (Exception ex) {
            System.out.println("Log file open error:" + ex);
            this.closeFile();
        }
        return this.open;
    }

    private synchronized boolean isOpen() {
        return this.open;
    }

    /**
     * Each flush or close failure is swallowed so the remaining resources are still released; the
     * fields are nulled so a repeat call closes nothing twice.
     */
    private void closeFile() {
        if (this.output != null) {
            try {
                this.output.flush();
            } catch (Exception ex) {
            }
            try {
                this.output.close();
            } catch (Exception ex) {
            }
            this.output = null;
        }
        if (this.connection != null) {
            try {
                this.connection.close();
            } catch (Exception ex) {
            }
            this.connection = null;
        }
        this.open = false;
    }
}
