/*
 * Drives the widget through its homescreen keys after a login and refresh done once in
 * startAndRefresh. The tests run in name order on the shared static widget, so the page, profile
 * and session one test leaves behind are what the next sees; the z and zz prefixes push the tests
 * that break the status update or switch account to the end. toPage, move and openSelected each
 * wait for the widget to settle before pressing a key, and openSelected reads the last Invocation
 * the widget sent.
 */
package com.sonyericsson.kx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Hashtable;

import javax.microedition.content.Invocation;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.sonyericsson.homescreen.Homescreen;

import kxhost.MainApp;

/** Keys on the homescreen: the three pages, navigation and standby, the status update. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PagesTest {
    static KxHSMIDlet widget;

    @BeforeClass
    public static void startAndRefresh() throws Exception {
        // Nine news entries: i from 0 to 5 come from uid 4003 and 6 to 8 from 4004, and time rises
        // by one second with i, so news 5 is the newest from 4003.
        StringBuilder news = new StringBuilder();
        for (int i = 0; i < 9; i++) {
            news.append(i == 0 ? "" : ",").append("{\"uid\": \"").append(i < 6 ? "4003" : "4004")
                    .append("\", \"type\": 3, \"intro\": \"news ").append(i).append("\", \"time\": ").append(1765000000 + i).append("}");
        }
        // Account 4001 has friends 4002 and 4003 and a birthday for 4002 two days ahead; account
        // 4010 has the single friend 4004 and is used only by the last test.
        WidgetHost.serve("{\"users\": ["
                + "{\"uid\": \"4001\", \"verify\": \"v4\", \"name\": \"Mia\", \"status\": \"\", \"friends\": [\"4002\", \"4003\"],"
                + " \"birthdays\": [{\"uid\": \"4002\", \"date\": \"" + RefreshTest.day(2) + "\"}]},"
                + "{\"uid\": \"4010\", \"verify\": \"v410\", \"name\": \"Ned\", \"status\": \"\", \"friends\": [\"4004\"]},"
                + "{\"uid\": \"4002\", \"verify\": \"-\", \"name\": \"Olga\", \"status\": \"\", \"logo\": \"bob.png\"},"
                + "{\"uid\": \"4003\", \"verify\": \"-\", \"name\": \"Pete\", \"status\": \"\", \"logo\": \"carol.png\"},"
                + "{\"uid\": \"4004\", \"verify\": \"-\", \"name\": \"Quin\", \"status\": \"\"}],"
                + " \"news\": [" + news + "]}");
        widget = WidgetHost.start();
        WidgetHost.login(widget, "4001", "v4", 3600);
        // Seven entries are the birthday plus the six news of 4003; waiting for updating to clear
        // as well makes sure the refresh is no longer writing the list.
        WidgetHost.await(() -> widget.itemList.entries.size() == 7 && !widget.updating);
    }

    /**
     * getDeclaredField does not search superclasses, so type must be the class that declares the
     * field, which is why the status item is read through two classes.
     */
    static Object field(Object owner, Class type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /**
     * Key 2 leaves standby first. Each key 13 press waits for menuState to change before the next,
     * and the loop ends only when menuState equals page, so a page never reached would hang it.
     */
    static void toPage(int page) throws Exception {
        if (widget.standby) {
            WidgetHost.key(2);
        }
        while (widget.menuState != page) {
            int from = widget.menuState;
            WidgetHost.key(13);
            WidgetHost.await(() -> widget.menuState != from);
        }
    }

    /**
     * The data starts with a string in DataOutput's UTF form; only that first string is read, a
     * uid for SHOW_ items and the status text for UPDATE_STATUS.
     */
    static String sentUid(Invocation invocation) throws Exception {
        return new DataInputStream(new ByteArrayInputStream(invocation.getData())).readUTF();
    }

    /**
     * Waiting for the mark to grow after key 70 makes sure the last Invocation in Registry.sent is
     * the one this key sent; the result joins URL and first string, for example "SHOW_BIRTHDAY
     * 4002".
     */
    static String openSelected() throws Exception {
        WidgetHost.await(() -> widget.listItemState == 7);
        int mark = WidgetHost.mark();
        WidgetHost.key(70);
        WidgetHost.await(() -> WidgetHost.mark() > mark);
        Invocation sent = (Invocation) javax.microedition.content.Registry.sent.lastElement();
        return sent.getURL() + " " + sentUid(sent);
    }

    /**
     * The second wait, for the state to leave 7, shows the key was taken; without it the next call
     * could see the old 7 and press before this move ends.
     */
    static void move(int key) throws Exception {
        WidgetHost.await(() -> widget.listItemState == 7);
        WidgetHost.key(key);
        WidgetHost.await(() -> widget.listItemState != 7);
    }

    @Test
    public void homePageShowsAvatarNameStatusWithEmoticonsAndTime() throws Exception {
        toPage(0);
        WidgetHost.await(() -> widget.mainState == 4);
        assertTrue(widget.userData.usingDefault);

        byte[] avatar = java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("stubs/data/logo/dave.png"));
        // The long name is meant to overflow the 162-pixel width checked with fitChars below, and
        // the smiley makes the status split around an emoticon.
        WidgetHost.send("UPDATE_STATUS", MainApp.profile("Alexandrina Montgomery-Smithson", "Hi :) ok", "1765000000", avatar));
        WidgetHost.await(() -> widget.mainState == 4 && !widget.userData.usingDefault);
        // the avatar shows through the frame, at the centre of the 53x53 picture at (8, 7)
        Object avatar70x90 = field(field(widget, KxHSMIDlet.class, "currentSprite"), AnimatedSprite.class, "image");
        // getRGB reads one pixel into centre at x 34 and y 33, that is 8 plus 26 and 7 plus 26,
        // the middle of the 53 by 53 picture.
        int[] centre = new int[1];
        ((javax.microedition.lcdui.Image) avatar70x90).getRGB(centre, 0, 1, 8 + 26, 7 + 26, 1, 1);
        assertEquals(0xff3c3cc8, centre[0]);
        WidgetHost.await(() -> field(widget, KxHSMIDlet.class, "siBigWhiteText") != null);
        Object status = field(widget, KxHSMIDlet.class, "siBigWhiteText");
        String[] lines = (String[]) field(status, unnamed.ScrollingText.class, "lines");
        int[][] positions = (int[][]) field(status, unnamed.EmoticonTextItem.class, "positions");
        // "Hi :) ok" is cut into segments: "Hi " is plain text, marked -1 in positions, and ":)"
        // has 0 in its first slot; later segments are not checked.
        assertEquals("Hi ", lines[0]);
        assertEquals(-1, positions[0][0]);
        assertEquals(":)", lines[1]);
        assertEquals(0, positions[1][0]);

        // fitChars is private and static, hence invoke with a null target; the long name gets a
        // count below its length, while a three-letter name fits whole and returns 3.
        Method fitChars = KxHSMIDlet.class.getDeclaredMethod("fitChars", String.class, Font.class, int.class);
        fitChars.setAccessible(true);
        assertTrue((Integer) fitChars.invoke(null, widget.userData.name, widget.fontMiddleMenu, 162) < widget.userData.name.length());
        assertEquals(3, fitChars.invoke(null, "Mia", widget.fontMiddleMenu, 162));
    }

    @Test
    public void listKeysMoveThroughTheItemsAndWrapAndTheCentreKeyOpensOne() throws Exception {
        toPage(1);
        assertEquals("SHOW_BIRTHDAY 4002", openSelected());
        move(11);
        assertEquals("SHOW_STATUS 4003", openSelected());
        NewsItem second = (NewsItem) widget.itemList.entries.elementAt(1);
        assertEquals("news 5", second.text);
        // Two presses of key 15 go from index 1 to 0 and then wrap to 6, the last of seven
        // entries, because the first entry's prev is the last; index 6 is news 0, also from 4003.
        move(15);
        move(15);
        WidgetHost.await(() -> widget.listItemState == 7);
        assertEquals(widget.itemList.entries.elementAt(6), ((NewsItem) widget.itemList.entries.elementAt(0)).prev);
        assertEquals("SHOW_STATUS 4003", openSelected());
        assertEquals("news 0", ((NewsItem) widget.itemList.entries.elementAt(6)).text);
    }

    @Test
    public void messagesPageCountsAndTheCentreKeyShowsThem() throws Exception {
        // The six counts 1, 0, 2, 0, 0, 0 add up to the total of 3 checked once the messages page
        // reaches listState 2.
        WidgetHost.send("SHOW_MESSAGE", MainApp.counts(new int[] {1, 0, 2, 0, 0, 0}));
        toPage(2);
        WidgetHost.await(() -> widget.listState == 2);
        assertEquals(3, widget.userData.messageTotal);
        int mark = WidgetHost.mark();
        WidgetHost.key(70);
        assertNotNull(WidgetHost.sentSince(mark, "SHOW_MESSAGE"));
    }

    @Test
    public void navigationSetsSoftKeysAndStandbyComesBackByKeyOrIdleness() throws Exception {
        toPage(0);
        // Soft key labels come from the homescreen's key map: page 0 shows Open and Update on keys
        // 2 and 70, page 1 shows Refresh and View; key 9 steps back, from 0 round to 2.
        assertEquals("Open", Homescreen.instance.keys.get(new Integer(2)));
        assertEquals("Update", Homescreen.instance.keys.get(new Integer(70)));
        WidgetHost.key(13);
        WidgetHost.await(() -> widget.menuState == 1);
        assertEquals("Refresh", Homescreen.instance.keys.get(new Integer(2)));
        assertEquals("View", Homescreen.instance.keys.get(new Integer(70)));
        WidgetHost.key(9);
        WidgetHost.await(() -> widget.menuState == 0);
        WidgetHost.key(9);
        WidgetHost.await(() -> widget.menuState == 2);

        WidgetHost.key(3);
        assertTrue(widget.standby);
        assertEquals(1, Homescreen.instance.keys.size());
        WidgetHost.key(2);
        assertFalse(widget.standby);
        WidgetHost.key(7);
        assertTrue(widget.standby);
        WidgetHost.key(2);
        // Backdating the last key press by 26 seconds makes the widget's idle check see a long
        // pause, so it returns to standby by itself.
        widget.lastKeyTime = System.currentTimeMillis() - 26000;
        WidgetHost.await(() -> widget.standby);

        // With appStatus forced to 0, key 2 sends SHOW instead of leaving standby; the old value
        // is put back because later tests use the same widget.
        int status = widget.appStatus;
        int mark = WidgetHost.mark();
        widget.appStatus = 0;
        WidgetHost.key(2);
        assertNotNull(WidgetHost.sentSince(mark, "SHOW"));
        assertTrue(widget.standby);
        widget.appStatus = status;
    }

    /**
     * Key 70 on page 0 opens the status editor and the homescreen leaves standby while it is up;
     * the command held in cancelCommand is the one that submits the text, and standby returns
     * right after.
     */
    static void sendStatus(String text) throws Exception {
        toPage(0);
        WidgetHost.key(70);
        assertFalse(Homescreen.instance.standby);
        WidgetHost.await(() -> Display.getDisplay(widget).getCurrent() instanceof TextBox);
        TextBox box = (TextBox) Display.getDisplay(widget).getCurrent();
        box.setString(text);
        widget.commandAction((Command) field(widget, KxHSMIDlet.class, "cancelCommand"), box);
        assertTrue(Homescreen.instance.standby);
    }

    @Test
    public void statusUpdatePostsSavesAndTellsTheMainApplication() throws Exception {
        int mark = WidgetHost.mark();
        sendStatus("Off to the sea :)");
        assertEquals("Off to the sea :)", widget.userData.status);
        assertEquals("Off to the sea :)", sentUid(WidgetHost.sentSince(mark, "UPDATE_STATUS")));
        // Once pendingAction is 0 the post has been made; its state is encoded as in
        // HttpFetcher.urlEncode, which keeps only letters, digits and - _ . ~, so a space becomes
        // %20, ':' %3A and ')' %29.
        WidgetHost.await(() -> widget.pendingAction == 0);
        assertTrue(WidgetHost.server.requests.contains(
                "server.example /home/update_status.php?uid=4001&verify=v4&state=Off%20to%20the%20sea%20%3A%29"));
        Thumbnail profile = new Thumbnail();
        WidgetHost.await(() -> WidgetHost.savedCache(new Hashtable(), profile) != null
                && profile.status.equals("Off to the sea :)"));

        // The second edit is submitted with okCommand: the widget returns to its main canvas
        // without pending an exit, and status and time stay as they were.
        String time = widget.userData.time;
        toPage(0);
        WidgetHost.key(70);
        WidgetHost.await(() -> Display.getDisplay(widget).getCurrent() instanceof TextBox);
        TextBox box = (TextBox) Display.getDisplay(widget).getCurrent();
        box.setString("never sent");
        widget.commandAction((Command) field(widget, KxHSMIDlet.class, "okCommand"), box);
        WidgetHost.await(() -> Display.getDisplay(widget).getCurrent() == widget.mainCanvas);
        assertFalse(widget.exitPending);
        assertEquals("Off to the sea :)", widget.userData.status);
        assertEquals(time, widget.userData.time);
    }

    @Test
    public void zFailedStatusUpdateRetriesWithTheCentreKeyAndBackRestoresTheOldStatus() throws Exception {
        // An expired verify makes the server refuse the post, so the widget enters
        // statusUpdateMode, keeps the new text shown and labels key 70 Retry.
        WidgetHost.send("UPDATE_STATUS", MainApp.profile("Mia", "old status", "1765000000", null));
        WidgetHost.send("SESSION", MainApp.session("4001", "expired", "http://server.example/"));
        sendStatus("will fail");
        WidgetHost.await(() -> widget.statusUpdateMode);
        assertEquals("will fail", widget.userData.status);
        assertEquals("Retry", Homescreen.instance.keys.get(new Integer(70)));

        int before = WidgetHost.server.requests.size();
        WidgetHost.key(70);
        WidgetHost.await(() -> widget.statusUpdateMode && WidgetHost.server.requests.size() > before);
        assertTrue(WidgetHost.server.requests.subList(before, WidgetHost.server.requests.size()).stream()
                .anyMatch(r -> r.contains("update_status.php?uid=4001&verify=expired&state=will%20fail")));

        // Key 3 leaves the mode, puts back the old status and its time, and sends the old status
        // to the main application with UPDATE_STATUS.
        int mark = WidgetHost.mark();
        WidgetHost.key(3);
        assertFalse(widget.statusUpdateMode);
        assertEquals("old status", widget.userData.status);
        assertEquals("1765000000", widget.userData.time);
        assertEquals("old status", sentUid(WidgetHost.sentSince(mark, "UPDATE_STATUS")));
    }

    @Test
    public void zzFewerThanFiveItemsStopAtTheEnds() throws Exception {
        WidgetHost.send("SESSION", MainApp.session("4010", "v410", "http://server.example/"));
        WidgetHost.await(() -> widget.itemList.entries.size() == 3 && !widget.updating);
        toPage(1);
        // With three entries the first has no prev, so key 15 on the first item and key 11 on the
        // last leave listItemState at 7; a fixed pause is used since no state change is expected.
        assertNull(((NewsItem) widget.itemList.entries.elementAt(0)).prev);
        WidgetHost.await(() -> widget.listItemState == 7);
        WidgetHost.key(15);
        Thread.sleep(300);
        assertEquals(7, widget.listItemState);
        assertEquals("SHOW_STATUS 4004", openSelected());
        move(11);
        move(11);
        WidgetHost.await(() -> widget.listItemState == 7);
        WidgetHost.key(11);
        Thread.sleep(300);
        assertEquals(7, widget.listItemState);
    }
}
