// Stand-in for the Sony Ericsson application management API (not available off the phone): one
// installed application with its JAD properties and MIDlet entry points.
package com.sonyericsson.ams;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Vector;

public class Application {
    public static class EntryPoint {
        public String className;
    }

    private final Hashtable properties;
    private final EntryPoint[] entryPoints;
    boolean started;

    Application(Hashtable properties) {
        this.properties = properties;
        Vector points = new Vector();
        for (int i = 1; properties.containsKey("MIDlet-" + i); i++) {
            String entry = (String) properties.get("MIDlet-" + i);
            EntryPoint point = new EntryPoint();
            point.className = entry.substring(entry.lastIndexOf(',') + 1).trim();
            points.addElement(point);
        }
        entryPoints = new EntryPoint[points.size()];
        points.copyInto(entryPoints);
    }

    public EntryPoint[] getEntryPoints() {
        return entryPoints;
    }

    public String getProperty(String key) {
        return (String) properties.get(key);
    }

    public boolean isStarted() {
        return started;
    }

    void setProperty(String key, String value) {
        properties.put(key, value);
    }

    /** Reads "Name: value" lines of a JAD. */
    static Hashtable parseJad(InputStream in) throws IOException {
        Hashtable properties = new Hashtable();
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        String line;
        while ((line = reader.readLine()) != null) {
            int colon = line.indexOf(':');
            if (colon > 0) {
                properties.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
            }
        }
        return properties;
    }
}
