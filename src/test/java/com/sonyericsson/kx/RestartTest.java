/*
 * Logs in, lets a refresh build two items, sends a profile and counts, then sends STOP: the widget
 * must end and have written its list and profile. A restart from the stored records must bring
 * back login, session, both linked items with their icon bytes, the profile and the counts.
 */
package com.sonyericsson.kx;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Hashtable;

import org.junit.Test;
import org.microemu.MIDletBridge;

import kxhost.MainApp;

/** STOP writes the cache and ends the widget; a new start gets everything back from the records. */
public class RestartTest {
    @Test
    public void stopSavesAndRestartLoadsListIconsProfileAndCounts() throws Exception {
        // Account 5001 has the one friend 5002, with two news items and the logo bob.png, whose
        // bytes must come back from the cache.
        WidgetHost.serve("{\"users\": [{\"uid\": \"5001\", \"verify\": \"v5\", \"name\": \"Fay\", \"status\": \"\","
                + " \"friends\": [\"5002\"]}, {\"uid\": \"5002\", \"verify\": \"x\", \"name\": \"Gus\", \"status\": \"\","
                + " \"logo\": \"bob.png\"}], \"news\": [{\"uid\": \"5002\", \"type\": 3, \"intro\": \"Hi\", \"time\": 1765000000},"
                + " {\"uid\": \"5002\", \"type\": 2, \"intro\": \"Photos\", \"time\": 1765000100}]}");
        KxHSMIDlet widget = WidgetHost.start();
        WidgetHost.login(widget, "5001", "v5", 3600);
        WidgetHost.await(() -> widget.itemList.entries.size() == 2 && !widget.updating);
        byte[] avatar = Files.readAllBytes(Paths.get("stubs/data/logo/carol.png"));
        WidgetHost.send("UPDATE_STATUS", MainApp.profile("Fay", "Home :)", "1765000200", avatar));
        // Counts 0, 1, 0, 2, 0, 3 give a total of 6, with 3 as the sixth.
        WidgetHost.send("SHOW_MESSAGE", MainApp.counts(new int[] {0, 1, 0, 2, 0, 3}));

        WidgetHost.send("STOP", null);
        assertNotSame(widget, MIDletBridge.getCurrentMIDlet());
        Thumbnail profile = new Thumbnail();
        assertEquals(2, WidgetHost.savedCache(new Hashtable(), profile).entries.size());
        assertEquals(6, profile.messageTotal);

        // Login, session and appStatus 2 come straight back from the records.
        KxHSMIDlet again = WidgetHost.restart();
        assertNotSame(widget, again);
        assertEquals("user5001", again.loginConfig.account);
        assertEquals("5001", again.sessionConfig.name);
        assertEquals(2, again.appStatus);
        WidgetHost.await(() -> again.itemList.entries.size() == 2 && again.userData.name.equals("Fay"));
        // Photos, at 1765000100, is newer than Hi and comes first, and the second item's prev
        // links back to it.
        NewsItem first = (NewsItem) again.itemList.entries.elementAt(0);
        assertEquals("Photos", first.text);
        assertEquals("Gus", first.title);
        assertNotNull(first.icon);
        assertEquals(first, ((NewsItem) again.itemList.entries.elementAt(1)).prev);
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/data/logo/bob.png")), (byte[]) again.imageCache.get(first.iconUrl));
        assertEquals("Home :)", again.userData.status);
        assertEquals("1765000200", again.userData.time);
        assertArrayEquals(avatar, again.userData.avatarData);
        assertEquals(6, again.userData.messageTotal);
        assertEquals(3, again.userData.sixthCount);
    }
}
