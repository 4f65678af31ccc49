// Stand-in for the Sony Ericsson homescreen API (not available off the phone): the MIDlet base
// class of a homescreen widget, handing it the one homescreen of this host.
package com.sonyericsson.homescreen;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public abstract class HomescreenMIDlet extends MIDlet {
    public Homescreen getHomescreen() {
        Homescreen.instance.display = Display.getDisplay(this);
        return Homescreen.instance;
    }
}
