/*
 * Starts the widget as if the host launched it for a pending push connection, by registering a
 * push registry whose listConnections always reports one SMS connection. The test then waits until
 * the widget is no longer the current MIDlet and checks it ended with appStatus 0.
 */
package com.sonyericsson.kx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.io.PushRegistryDelegate;
import org.microemu.microedition.io.PushRegistryImpl;

public class PushStartTest {
    @Test
    public void startedByPushWithAutoRunOffTheWidgetEnds() throws Exception {
        // The host launches the widget for a pending push connection
        ImplFactory.register(PushRegistryDelegate.class, new PushRegistryImpl() {
            // Returns the same single connection for either value of available.
            public String[] listConnections(boolean available) {
                return new String[] {"sms://:5432"};
            }
        });
        KxHSMIDlet widget = WidgetHost.start();
        WidgetHost.await(() -> MIDletBridge.getCurrentMIDlet() != widget);
        assertEquals(0, widget.appStatus);
    }
}
