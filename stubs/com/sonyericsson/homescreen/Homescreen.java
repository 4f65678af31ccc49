// Stand-in for the Sony Ericsson homescreen API (not available off the phone). It keeps the keys
// the widget has claimed with their labels and images, the standby state, and hands a pressed key
// to the key listeners only while the widget has claimed it, on the display's event thread as the
// phone does.
package com.sonyericsson.homescreen;

import java.util.Hashtable;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

public class Homescreen {
    public static final Homescreen instance = new Homescreen();

    /** Claimed keys: key code to its label (a String), its image, or "" for a key with neither. */
    public final Hashtable keys = new Hashtable();
    public final Vector listeners = new Vector();
    public boolean standby = true;
    public boolean standbyInformation;
    Display display;

    public void setKey(int keyCode) {
        keys.put(new Integer(keyCode), "");
    }

    public void setKey(int keyCode, String label) {
        keys.put(new Integer(keyCode), label == null ? "" : (Object) label);
    }

    public void setKey(int keyCode, Image image) {
        keys.put(new Integer(keyCode), image == null ? "" : (Object) image);
    }

    public void resetKey(int keyCode) {
        keys.remove(new Integer(keyCode));
    }

    public void enterStandby() {
        standby = true;
    }

    public void leaveStandby() {
        standby = false;
    }

    public void setStandbyInformation(boolean on) {
        standbyInformation = on;
    }

    public void addKeyListener(KeyListener listener) {
        listeners.addElement(listener);
    }

    /** The host's side: a key pressed on the phone, returning once handled. Whether a widget got it. */
    public boolean press(final int keyCode) throws InterruptedException {
        if (!keys.containsKey(new Integer(keyCode)) || display == null) {
            return false;
        }
        final CountDownLatch handled = new CountDownLatch(1);
        display.callSerially(new Runnable() {
            public void run() {
                try {
                    for (int i = 0; i < listeners.size(); i++) {
                        ((KeyListener) listeners.elementAt(i)).keyPressed(keyCode);
                    }
                } finally {
                    handled.countDown();
                }
            }
        });
        handled.await();
        return true;
    }
}
