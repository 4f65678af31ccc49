// Stand-in for the Sony Ericsson application management API (not available off the phone): keeps
// the JAD and JAR it is fed; start() installs them over the suite, or fails on a missing or broken
// part.
package com.sonyericsson.ams;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.zip.ZipInputStream;

public class Installer {
    private final Application target;
    private ByteArrayOutputStream jad;
    private ByteArrayOutputStream jar;

    Installer(Application target) {
        this.target = target;
    }

    public OutputStream addJad(String name) {
        jad = new ByteArrayOutputStream();
        return jad;
    }

    public OutputStream addJar(String name) {
        jar = new ByteArrayOutputStream();
        return jar;
    }

    public byte[] getJad() {
        return jad == null ? null : jad.toByteArray();
    }

    public byte[] getJar() {
        return jar == null ? null : jar.toByteArray();
    }

    public void start() throws IOException {
        if (jad == null || jar == null || jar.size() == 0) {
            throw new IOException("JAD or JAR missing");
        }
        Hashtable properties = Application.parseJad(new ByteArrayInputStream(jad.toByteArray()));
        String version = (String) properties.get("MIDlet-Version");
        String size = (String) properties.get("MIDlet-Jar-Size");
        if (version == null) {
            throw new IOException("JAD names no MIDlet-Version");
        }
        if (size != null && Integer.parseInt(size) != jar.size()) {
            throw new IOException("JAR size " + jar.size() + " is not the " + size + " the JAD names");
        }
        ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(jar.toByteArray()));
        if (zip.getNextEntry() == null) {
            throw new IOException("JAR is broken");
        }
        target.setProperty("MIDlet-Version", version);
    }
}
