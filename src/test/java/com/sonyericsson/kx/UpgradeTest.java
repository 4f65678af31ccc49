package com.sonyericsson.kx;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.sonyericsson.ams.ApplicationManager;
import com.sonyericsson.ams.Installer;

import kxhost.MainApp;
import unnamed.ChunkedInputStream;
import unnamed.KxUpgrader;
import unnamed.SocketHttpConnection;

/** UPGRADE: the main application is stopped, the redirects are followed, the JAD and JAR installed. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class UpgradeTest {
    /**
     * Shared by every test and started once, so appStatus carries over from one test to the next.
     */
    static KxHSMIDlet widget;

    @BeforeClass
    public static void start() throws Exception {
        WidgetHost.serve("{\"users\": [], \"news\": [], \"upgrade\": {\"version\": \"1.2.0\", \"redirects\": 3}}");
        widget = WidgetHost.start();
        // This CONFIG gives the widget the account that the successful upgrade later expects to
        // see in the CONFIG the widget sends back.
        WidgetHost.send("CONFIG", MainApp.config("alice", "pw", false, 600));
    }

    /**
     * The single suite the stub manager holds; Installer.start overwrites this property only when
     * an install succeeds.
     */
    static String version() {
        return ApplicationManager.getApplicationManager().getApplications()[0].getProperty("MIDlet-Version");
    }

    /**
     * A view of the server's log from mark on, so only requests made after the caller took the
     * size are seen.
     */
    static List<String> requestsSince(int mark) {
        return WidgetHost.server.requests.subList(mark, WidgetHost.server.requests.size());
    }

    @Test
    public void aFailedUpgradeReturnsAndIsTriedAgainWithTheNextRequest() throws Exception {
        // Redirects at 0 makes the upgrade fail, as the redirects test also shows; the widget must
        // keep its upgrade store and appStatus 3 so the next request tries again.
        WidgetHost.server.data.getJSONObject("upgrade").put("redirects", 0);
        WidgetHost.send("UPGRADE", null);
        assertTrue(KxUpgrader.hasUpgradeStore());
        assertEquals(3, widget.appStatus);
        // Restores the setting for the tests that run after this one.
        WidgetHost.server.data.getJSONObject("upgrade").put("redirects", 3);
    }

    @Test
    public void anUpgradeStopsTheMainApplicationInstallsAndSendsTheLoginBack() throws Exception {
        // mark counts invocations the widget sent to the main application; served counts HTTP
        // requests the server received.
        int mark = WidgetHost.mark();
        int served = WidgetHost.server.requests.size();
        WidgetHost.send("UPGRADE", null);
        // The Registry stub marks the main application stopped on STOP and started again on
        // CONFIG, which the isStarted check at the end relies on.
        assertNotNull(WidgetHost.find(mark, "STOP"));
        assertEquals("1.2.0", version());
        Installer installer = ApplicationManager.getApplicationManager().installer;
        assertTrue(new String(installer.getJad(), "UTF-8").contains("MIDlet-Version: 1.2.0"));
        // A JAR is a ZIP archive, so it starts with the bytes PK.
        assertEquals("PK", new String(installer.getJar(), 0, 2, "UTF-8"));
        // ver=1.0.0 is the version installed before this test, since the failed attempt installed
        // nothing.
        assertTrue(requestsSince(served).contains("m.vendor.example /app?ver=1.0.0&kxopt=main&model=Norika&plt=JP-8.4.2"));
        assertFalse(KxUpgrader.hasUpgradeStore());
        assertEquals(1, widget.appStatus);
        LoginInfo login = LogonStore.parseLogon(WidgetHost.find(mark, "CONFIG").getData());
        assertEquals("alice", login.account);
        assertTrue(ApplicationManager.getApplicationManager().getApplications()[0].isStarted());
    }

    @Test
    public void redirectsAreFollowedToTheJadAndAnAnswerWithoutOneFails() throws Exception {
        WidgetHost.server.data.getJSONObject("upgrade").put("redirects", 3);
        int served = WidgetHost.server.requests.size();
        // subList(1, 5) skips the first request, so with redirects at 3 the four entries are two
        // hops, the JAD and the JAR.
        assertTrue(KxUpgrader.performUpgrade(1, widget, 1));
        assertEquals("[m.vendor.example /hop/1, m.vendor.example /hop/2, m.vendor.example /dl/KX.jad, m.vendor.example /dl/KX.jar]",
                requestsSince(served).subList(1, 5).toString());

        String installed = version();
        // These settings are left in place for the next test, which sets its own; the failed
        // attempt must leave the installed version as it was.
        WidgetHost.server.data.getJSONObject("upgrade").put("redirects", 0).put("version", "9.9.9");
        assertFalse(KxUpgrader.performUpgrade(1, widget, 1));
        assertEquals(installed, version());
    }

    @Test
    public void aConnectionToAUrlWithoutAPathAsksForTheRoot() throws Exception {
        int served = WidgetHost.server.requests.size();
        // The URL has no path after the host, so the server logs the request as /.
        SocketHttpConnection hc = SocketHttpConnection.open("http://m.vendor.example");
        hc.openOutputStream();
        hc.openInputStream();
        assertEquals(404, hc.getResponseCode());
        hc.close();
        assertEquals("[m.vendor.example /]", requestsSince(served).toString());
    }

    @Test
    public void withoutContentLengthTheChunkedBodiesAreReadToTheEnd() throws Exception {
        // chunked makes the server answer without a Content-Length; the version changes so the
        // install is visible.
        WidgetHost.server.data.getJSONObject("upgrade").put("chunked", true).put("version", "1.3.0").put("redirects", 1);
        assertTrue(KxUpgrader.performUpgrade(1, widget, 1));
        assertEquals("1.3.0", version());
        byte[] jar = ApplicationManager.getApplicationManager().installer.getJar();
        // The JAD's MIDlet-Jar-Size must equal the bytes received, which Installer.start also
        // checks, so a short chunked read would fail the install.
        assertTrue(new String(ApplicationManager.getApplicationManager().installer.getJad(), "UTF-8")
                .contains("MIDlet-Jar-Size: " + jar.length));
        // One 3-byte chunk and the closing 0 chunk: the first read gives the 3 bytes abc, the next
        // gives -1 for the end.
        InputStream body = new ChunkedInputStream(new ByteArrayInputStream("3\r\nabc\r\n0\r\n\r\n".getBytes("UTF-8")), 1);
        assertEquals(3, body.read(new byte[8], 0, 8));
        assertEquals(-1, body.read(new byte[8], 0, 8));
        WidgetHost.server.data.getJSONObject("upgrade").put("chunked", false);
    }

    @Test
    public void gatewayModeAsksTheGatewayNamingTheRealHost() throws Exception {
        // With redirects at 2, the four requests counted below are the first one, one hop, the JAD
        // and the JAR.
        WidgetHost.server.data.getJSONObject("upgrade").put("version", "1.4.0").put("redirects", 2);
        int served = WidgetHost.server.requests.size();
        assertTrue(KxUpgrader.performUpgrade(1, widget, 2));
        assertEquals("1.4.0", version());
        // Every request must be sent through the gateway while its log entry still names the real
        // host.
        for (String request : requestsSince(served)) {
            assertTrue(request, request.startsWith("m.vendor.example /") && request.endsWith(" via gateway"));
        }
        assertEquals(4, requestsSince(served).size());
    }
}
