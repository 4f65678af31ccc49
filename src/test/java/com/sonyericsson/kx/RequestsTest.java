/*
 * Sends each request the main application can make, through WidgetHost.send, to one widget started
 * in startWidget, and checks its fields at once and the saved records by polling, since saving
 * ends later. No order is fixed, so each test sends the config or session it relies on.
 */
package com.sonyericsson.kx;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Hashtable;

import org.junit.BeforeClass;
import org.junit.Test;

import kxhost.MainApp;

/** The main application's requests: CONFIG, SESSION, UPDATE_STATUS, SHOW_MESSAGE. */
public class RequestsTest {
    static KxHSMIDlet widget;

    @BeforeClass
    public static void startWidget() throws Exception {
        widget = WidgetHost.start();
    }

    @Test
    public void configSavesTheLoginAndLogsIn() throws Exception {
        // With the flag true both useSession and autoRun are on, and after logging in the widget
        // is past appStatus 0.
        WidgetHost.send("CONFIG", MainApp.config("alice", "secret", true, 90));
        assertEquals("alice", widget.loginConfig.account);
        assertEquals(90, widget.loginConfig.refreshInterval);
        assertTrue(widget.loginConfig.useSession && widget.loginConfig.autoRun);
        LoginInfo saved = new LoginInfo();
        WidgetHost.await(() -> LogonStore.loadLogon(saved) && saved.account.equals("alice"));
        assertEquals("secret", saved.password);
        assertEquals(90, saved.refreshInterval);
        assertTrue(saved.autoRun);
        assertTrue(widget.appStatus >= 1);
    }

    @Test
    public void corruptLoginDataChangesNothing() throws Exception {
        // A config cut by three bytes and text that is no config are both ignored: account and
        // appStatus keep what the good config set.
        WidgetHost.send("CONFIG", MainApp.config("bob", "pw", false, 30));
        int status = widget.appStatus;
        byte[] cut = MainApp.config("carol", "pw", false, 30);
        WidgetHost.send("CONFIG", java.util.Arrays.copyOf(cut, cut.length - 3));
        WidgetHost.send("CONFIG", "not a login".getBytes());
        assertEquals("bob", widget.loginConfig.account);
        assertEquals(status, widget.appStatus);
    }

    @Test
    public void sessionSavesItStartsTheNetworkAndAnotherUserClearsTheProfile() throws Exception {
        WidgetHost.send("CONFIG", MainApp.config("dave", "pw", false, 600));
        // A session sets appStatus 2 and starts the network thread; its record keeps the uid as
        // name, the verify as description and the server URL.
        WidgetHost.send("SESSION", MainApp.session("3001", "v3001", "http://server.example/"));
        assertEquals(2, widget.appStatus);
        assertTrue(widget.networkEnabled);
        assertNotNull(widget.networkThread);
        TextEntry saved = new TextEntry();
        WidgetHost.await(() -> SessionStore.loadSession(saved) && saved.name.equals("3001"));
        assertEquals("v3001", saved.description);
        assertEquals("http://server.example/", saved.url);

        WidgetHost.send("UPDATE_STATUS", MainApp.profile("Dave", "busy", "1765000000", null));
        synchronized (widget.itemList) {
            NewsItem item = new NewsItem();
            item.title = "old";
            item.iconUrl = "";
            item.text = "";
            widget.itemList.entries.addElement(item);
        }
        widget.userData.messageTotal = 4;
        // A session for another uid empties the list, name, message total and avatar in memory and
        // in the saved cache, as the item and count added just before show.
        WidgetHost.send("SESSION", MainApp.session("3002", "v3002", "http://server.example/"));
        assertEquals("3002", widget.sessionConfig.name);
        assertEquals(0, widget.itemList.entries.size());
        assertEquals("", widget.userData.name);
        assertEquals(0, widget.userData.messageTotal);
        assertNull(widget.userData.avatarData);
        Thumbnail profile = new Thumbnail();
        WidgetHost.await(() -> WidgetHost.savedCache(new Hashtable(), profile).entries.size() == 0
                && profile.name.equals(""));
    }

    @Test
    public void updateStatusSetsAndSavesTheProfile() throws Exception {
        // The avatar bytes are saved unchanged, while the image shown is scaled to 40 pixels wide.
        byte[] avatar = Files.readAllBytes(Paths.get("stubs/data/logo/bob.png"));
        WidgetHost.send("UPDATE_STATUS", MainApp.profile("Erin", "On the train :)", "1765432100", avatar));
        assertEquals("Erin", widget.userData.name);
        assertEquals("On the train :)", widget.userData.status);
        assertEquals("1765432100", widget.userData.time);
        assertFalse(widget.userData.usingDefault);
        assertEquals(40, widget.userData.avatarImage.getWidth());
        Thumbnail profile = new Thumbnail();
        WidgetHost.await(() -> WidgetHost.savedCache(new Hashtable(), profile) != null && profile.name.equals("Erin"));
        assertEquals("On the train :)", profile.status);
        assertEquals("1765432100", profile.time);
        assertArrayEquals(avatar, profile.avatarData);

        // An empty time is not kept; the time becomes the fixed value asserted.
        WidgetHost.send("UPDATE_STATUS", MainApp.profile("Erin", "no time", "", null));
        assertEquals("12345678", widget.userData.time);
    }

    @Test
    public void showMessageSetsTheSixCountsAndTheirTotalOnlyForSix() throws Exception {
        // Counts 1 to 6 give a total of 21; a later message with five counts is ignored, leaving
        // total and first count unchanged.
        WidgetHost.send("SHOW_MESSAGE", MainApp.counts(new int[] {1, 2, 3, 4, 5, 6}));
        assertEquals(21, widget.userData.messageTotal);
        assertEquals(1, widget.userData.firstCount);
        assertEquals(6, widget.userData.sixthCount);
        Thumbnail profile = new Thumbnail();
        WidgetHost.await(() -> WidgetHost.savedCache(new Hashtable(), profile) != null && profile.messageTotal == 21);
        assertEquals(2, profile.secondCount);

        WidgetHost.send("SHOW_MESSAGE", MainApp.counts(new int[] {9, 9, 9, 9, 9}));
        assertEquals(21, widget.userData.messageTotal);
        assertEquals(1, widget.userData.firstCount);
    }
}
