/*
 * Checks that a fresh start of the widget in the emulator leaves it in standby on its main canvas,
 * with its strings loaded, its key listener and a single image key on the homescreen, its listener
 * set on its content handler server, and a log file written to the emulated file system.
 */
package com.sonyericsson.kx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;

import javax.microedition.content.Registry;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.junit.Test;

import com.sonyericsson.homescreen.Homescreen;

public class StartTest {
    @Test
    public void startAppLoadsEverythingAndShowsTheCanvasInStandby() throws Exception {
        KxHSMIDlet widget = WidgetHost.start();
        // The canvas may become current after start returns, so this polls for it within the await
        // limit.
        WidgetHost.await(() -> Display.getDisplay(widget).getCurrent() == widget.mainCanvas);
        assertEquals("Back", widget.strings[3]);
        assertTrue(Homescreen.instance.listeners.contains(widget));
        assertTrue(Homescreen.instance.keys.get(new Integer(2)) instanceof Image);
        assertEquals(1, Homescreen.instance.keys.size());
        assertSame(widget, Registry.getServer(KxHSMIDlet.class.getName()).getListener());
        assertTrue(new File(System.getProperty("user.home"), ".microemulator/filesystem/c:/other/KX_HS.log").exists());
        assertTrue(widget.standby);
        assertEquals(0, widget.appStatus);
    }
}
