// Stand-in for the Sony Ericsson application management API (not available off the phone). The
// installed suite is the one the JAD /KxHS.jad describes; its main application (KxMIDlet) is
// started and stopped by the content handler stand-in, as the widget asks it to.
package com.sonyericsson.ams;

import java.io.InputStream;
import java.util.Hashtable;

public class ApplicationManager {
    private static ApplicationManager manager;

    private final Application suite;
    /** The installer last handed out. */
    public Installer installer;

    private ApplicationManager(Application suite) {
        this.suite = suite;
    }

    public static synchronized ApplicationManager getApplicationManager() {
        if (manager == null) {
            Hashtable properties = new Hashtable();
            try {
                InputStream in = ApplicationManager.class.getResourceAsStream("/KxHS.jad");
                properties = Application.parseJad(in);
                in.close();
            } catch (Exception e) {
                System.out.println("No suite JAD: " + e);
            }
            manager = new ApplicationManager(new Application(properties));
        }
        return manager;
    }

    public Application[] getApplications() {
        return new Application[] {suite};
    }

    public Installer getInstaller(boolean silent) {
        installer = new Installer(suite);
        return installer;
    }

    public void setMainStarted(boolean started) {
        suite.started = started;
    }
}
