/*
 * Logs in once in refreshOnce and checks what that refresh built: one birthday plus fourteen news,
 * the message total, the kept icons and the saved cache. Tests run in name order on the shared
 * widget; the last two change the session, force more refreshes and finally stop the server, so
 * they must stay after the checks on the first refresh. Two tests use the unnamed classes
 * directly: the gzip inflater and HttpFetcher's gateway probing.
 */
package com.sonyericsson.kx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.TimeZone;

import javax.microedition.pim.Event;
import javax.microedition.pim.EventList;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import kxhost.Server;
import unnamed.GzipInflater;
import unnamed.HttpFetcher;

/** A refresh from the server stand-in: notices, birthdays, news, icons; then its triggers and failures. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RefreshTest {
    static KxHSMIDlet widget;
    static int mark;
    static final String LOGO = "http://server.example/logo/";

    /**
     * Formats the date fromToday days away in GMT+8 as yyyy-MM-dd; the long constant keeps the
     * product from overflowing int, so day(-3) is three days back.
     */
    static String day(int fromToday) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        format.setTimeZone(TimeZone.getTimeZone("GMT+8"));
        return format.format(new Date(System.currentTimeMillis() + fromToday * 86400000L));
    }

    @BeforeClass
    public static void refreshOnce() throws Exception {
        StringBuilder news = new StringBuilder();
        // Twenty news: uid is 2002 plus i mod 5, type is 3 for even i and 1018 for odd, and time
        // rises by 60 per i, so news 19 is from 2006 at 1765001140.
        for (int i = 0; i < 20; i++) {
            news.append(i == 0 ? "" : ",").append("{\"uid\": \"200").append(2 + i % 5).append("\", \"type\": ")
                    .append(i % 2 == 0 ? 3 : 1018).append(", \"intro\": \"news ").append(i).append("\", \"time\": ")
                    .append(1765000000 + i * 60).append("}");
        }
        // Account 2001 has notices 2 and 5, a total of 7, and four birthdays: 2002 in three days,
        // 2004 three days ago, 2005 with a present sent, and 2006 in four days; only 2002's
        // becomes an item.
        WidgetHost.serve("{\"users\": ["
                + "{\"uid\": \"2001\", \"verify\": \"v2\", \"name\": \"Gina\", \"status\": \"\", \"friends\": [\"2002\", \"2003\", \"2004\", \"2005\", \"2006\"],"
                + " \"notices\": [{\"mtype\": 1, \"n\": 2}, {\"mtype\": 3, \"n\": 5}],"
                + " \"birthdays\": [{\"uid\": \"2002\", \"date\": \"" + day(3) + "\"}, {\"uid\": \"2004\", \"date\": \"" + day(-3) + "\"},"
                + " {\"uid\": \"2005\", \"date\": \"" + day(5) + "\", \"presentSent\": 1}, {\"uid\": \"2006\", \"date\": \"" + day(4) + "\"}]},"
                + "{\"uid\": \"2002\", \"verify\": \"-\", \"name\": \"Hana\", \"status\": \"\", \"logo\": \"bob.png\"},"
                + "{\"uid\": \"2003\", \"verify\": \"-\", \"name\": \"Ivan\", \"status\": \"\", \"logo\": \"page.png\"},"
                + "{\"uid\": \"2004\", \"verify\": \"-\", \"name\": \"Jill\", \"status\": \"\", \"logo\": \"carol.png\"},"
                + "{\"uid\": \"2005\", \"verify\": \"-\", \"name\": \"Kurt\", \"status\": \"\"},"
                + "{\"uid\": \"2006\", \"verify\": \"-\", \"name\": \"Lena\", \"status\": \"\", \"logo\": \"dave.png\"}],"
                + " \"news\": [" + news + "]}");
        // A calendar event on 2006's birthday, the reason that birthday gives no item.
        EventList.events.addElement(new Event((Server.birthdayOf(day(4)) + 12 * 3600) * 1000, "Lena的生日"));
        widget = WidgetHost.start();
        // A cached icon that no item uses, expected to be gone after the refresh.
        widget.imageCache.put("http://server.example/logo/gone.png", new byte[] {1, 2, 3});
        mark = WidgetHost.mark();
        WidgetHost.login(widget, "2001", "v2", 3600);
        // A timestamp above 1 marks a finished refresh; the failure test expects it to drop to 1
        // or below.
        WidgetHost.await(() -> widget.itemList.timestamp > 1 && !widget.updating);
    }

    @Test
    public void refreshFillsTheListSavesItAndTellsTheMainApplication() throws Exception {
        // The saved cache reaches fifteen entries some time after the list does, hence the wait.
        assertEquals(15, widget.itemList.entries.size());
        assertEquals(7, widget.userData.messageTotal);
        assertNotNull(WidgetHost.find(mark, "REFRESH"));
        for (int i = 0; i < 15; i++) {
            assertNotNull(((NewsItem) widget.itemList.entries.elementAt(i)).icon);
        }
        WidgetHost.await(() -> WidgetHost.savedCache(new Hashtable(), new Thumbnail()).entries.size() == 15);
    }

    @Test
    public void onlyComingBirthdaysNotGivenAndNotInTheCalendarBecomeItems() {
        NewsItem birthday = (NewsItem) widget.itemList.entries.elementAt(0);
        assertEquals(1, birthday.type);
        assertEquals("Hana", birthday.title);
        assertEquals("2002", birthday.url);
        assertEquals(LOGO + "bob.png", birthday.iconUrl);
        // Allowing 2 to 4 days covers the GMT+8 dates of day against the local clock.
        int days = new DateStamp(birthday.dateText).daysLeft();
        assertTrue("days " + days, days >= 2 && days <= 4);
        for (int i = 1; i < 15; i++) {
            assertEquals(2, ((NewsItem) widget.itemList.entries.elementAt(i)).type);
        }
    }

    @Test
    public void newsFillsTheRestOfFifteenNewestFirst() {
        // One birthday leaves fourteen slots, so news is asked with n=14, newest first from news
        // 19 down to news 6 at the last index.
        assertTrue(WidgetHost.server.requests.contains("server.example /home/get_news.php?uid=2001&verify=v2&n=14"));
        NewsItem first = (NewsItem) widget.itemList.entries.elementAt(1);
        assertEquals("news 19", first.text);
        assertEquals("2006", first.url);
        assertEquals("Lena", first.title);
        assertEquals(1018, first.id);
        assertEquals("1765001140", first.dateText);
        assertEquals("news 6", ((NewsItem) widget.itemList.entries.elementAt(14)).text);
    }

    @Test
    public void onlyImageIconsOfCurrentItemsAreKept() {
        // Even though 2003's news is listed, page.png is not kept, and the planted gone.png is
        // dropped, while the kept icon is 70 pixels wide.
        assertTrue(widget.imageCache.containsKey(LOGO + "bob.png"));
        assertTrue(widget.imageCache.containsKey(LOGO + "dave.png"));
        assertFalse(widget.imageCache.containsKey(LOGO + "page.png"));
        assertFalse(widget.imageCache.containsKey("http://server.example/logo/gone.png"));
        assertEquals(70, ((NewsItem) widget.itemList.entries.elementAt(1)).icon.getWidth());
    }

    @Test
    public void gzipWithACodeLengthRunFromTheLiteralsIntoTheDistancesInflates() {
        // "aaa" in one dynamic block; one run of three zero lengths covers the last length code and both distance codes
        byte[] gz = new BigInteger("1f8b08000000000000ff0dc1a1000000000020d6fc251a082d7307f003000000", 16).toByteArray();
        assertEquals("aaa", new String(GzipInflater.inflate(gz)));
    }

    @Test
    public void directlyUnreachableHostsGoThroughTheGateway() throws Exception {
        // The probe host does not answer directly, so the probe falls back to the gateway and sets
        // mode 2; the widget's own fetcher stays in direct mode 1.
        HttpFetcher fetcher = new HttpFetcher("http://nowhere.example/check/online.php");
        WidgetHost.await(() -> fetcher.getValue() != 0);
        assertEquals(2, fetcher.getValue());
        byte[] answer = fetcher.fetch("http://nowhere.example/msg/index.php?uid=2001&verify=v2");
        assertTrue(new String(answer, "UTF-8").contains("\"notices\""));
        assertTrue(WidgetHost.server.requests.contains("nowhere.example /msg/index.php?uid=2001&verify=v2 via gateway"));
        assertEquals(1, widget.networkThread.downloader.http.getValue());
    }

    @Test
    public void triggersRefreshAndTheLeftSoftKeyForceARefreshAndTheTimerRepeatsIt() throws Exception {
        // A REFRESH from the main application refreshes the list without the widget sending
        // REFRESH back.
        long before = widget.itemList.timestamp;
        int sent = WidgetHost.mark();
        WidgetHost.send("REFRESH", null);
        WidgetHost.await(() -> widget.itemList.timestamp > before && !widget.updating);
        assertNull(WidgetHost.find(sent, "REFRESH"));

        long forced = widget.itemList.timestamp;
        // The first key 2 leaves standby; on page 1 another key 2, labelled Refresh, forces a
        // refresh that is reported with REFRESH.
        WidgetHost.key(2);
        WidgetHost.key(13);
        WidgetHost.await(() -> widget.menuState == 1);
        WidgetHost.key(2);
        WidgetHost.await(() -> widget.itemList.timestamp > forced && !widget.updating);
        assertNotNull(WidgetHost.find(sent, "REFRESH"));

        // A refresh interval of 1 and a new session make the timer refresh again on its own, so
        // the timestamp moves more than 1000 ahead.
        WidgetHost.send("CONFIG", kxhost.MainApp.config("user2001", "pw", false, 1));
        WidgetHost.send("SESSION", kxhost.MainApp.session("2001", "v2", "http://server.example/"));
        long keyed = widget.itemList.timestamp;
        WidgetHost.await(() -> widget.itemList.timestamp > keyed + 1000);
    }

    @Test
    public void whenTheVerifyIsWrongOrNoServerAnswersTheListStaysAndIsMarkedStale() throws Exception {
        NewsItem first = (NewsItem) widget.itemList.entries.elementAt(1);
        // A wrong verify makes the refresh fail: the list keeps the same entry objects and only
        // the timestamp drops to 1 or below.
        WidgetHost.send("SESSION", kxhost.MainApp.session("2001", "wrong", "http://server.example/"));
        WidgetHost.send("REFRESH", null);
        WidgetHost.await(() -> WidgetHost.server.requests.contains("server.example /home/get_news.php?uid=2001&verify=wrong&n=15"));
        WidgetHost.await(() -> widget.itemList.timestamp <= 1);
        assertEquals(15, widget.itemList.entries.size());
        assertEquals(first, widget.itemList.entries.elementAt(1));

        // With the server stopped no answer comes at all; after a one-second pause the list and
        // the stale mark are unchanged.
        WidgetHost.server.stop();
        WidgetHost.send("SESSION", kxhost.MainApp.session("2001", "v2", "http://server.example/"));
        WidgetHost.send("REFRESH", null);
        Thread.sleep(1000);
        assertEquals(first, widget.itemList.entries.elementAt(1));
        assertTrue(widget.itemList.timestamp <= 1);
    }
}
