/*
 * Holds a vector of entries with a timestamp starting at zero.
 */
package com.sonyericsson.kx;

import java.util.Vector;

public final class Records {
    Vector entries;
    long timestamp;
    
    public Records() {
        this.entries = new Vector();
        this.timestamp = 0L;
    }
}
