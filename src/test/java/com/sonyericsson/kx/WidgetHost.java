/*
 * Runs the widget in headless MicroEmulator for the tests and gives them a small API over it and
 * the stubs. serve writes the server's JSON data and logo folder, then starts the server. start
 * and restart launch the widget and wait until it has finished starting. send plays a request from
 * the main application, and mark, find and sentSince look up what the widget sent back. Server,
 * homescreen, registry and emulator are static and shared by all tests in the JVM, so tests find
 * their own effects by counting entries before acting. Each wait polls every 20 ms and fails after
 * 15 seconds.
 */
package com.sonyericsson.kx;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.Callable;

import javax.microedition.content.Invocation;
import javax.microedition.content.Registry;

import com.sonyericsson.homescreen.Homescreen;

import kxhost.MainApp;
import kxhost.Server;

/** Starts the widget in MicroEmulator (headless) as the phone would, with the server stand-in. */
class WidgetHost {
    static Server server;

    static Server serve(String json) throws Exception {
        // nanoTime keeps each call's data file apart from earlier ones in the same folder.
        File data = new File("target/test-data/" + System.nanoTime() + ".json");
        data.getParentFile().mkdirs();
        Files.write(data.toPath(), json.getBytes("UTF-8"));
        File logos = new File(data.getParentFile(), "logo");
        logos.mkdirs();
        for (File logo : new File("stubs/data/logo").listFiles()) {
            Files.copy(logo.toPath(), new File(logos, logo.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        // A page.png that holds markup rather than an image, placed beside the real logos copied
        // above.
        Files.write(new File(logos, "page.png").toPath(), "<wml>not an image</wml>".getBytes("UTF-8"));
        server = new Server(data).start(80);
        return server;
    }

    static KxHSMIDlet start() throws Exception {
        // The emulated file system lives under the home folder, and StartTest looks for the
        // widget's log in c:/other.
        new File(System.getProperty("user.home"), ".microemulator/filesystem/c:/other").mkdirs();
        // Counted before launch so started can tell the new widget's listener from those of
        // widgets started earlier in the same JVM.
        int before = Homescreen.instance.listeners.size();
        org.microemu.app.Headless.main(new String[] {"--appclassloader", "system", "--device",
                "org/microemu/device/large/device.xml", "--impl", "org.microemu.cldc.file.FileSystem",
                "com.sonyericsson.kx.KxHSMIDlet"});
        return started(before);
    }

    /** Starts the widget again in the same emulator, on the same record stores. */
    static KxHSMIDlet restart() throws Exception {
        int before = Homescreen.instance.listeners.size();
        ((org.microemu.app.Common) org.microemu.MIDletBridge.getMicroEmulator()).initMIDlet(true);
        return started(before);
    }

    // The widget whose startApp registered the key listener after the first before
    private static KxHSMIDlet started(int before) throws Exception {
        // Waits first for startApp to add the key listener, then for mainCanvas, so callers get a
        // widget that has finished starting.
        await(() -> Homescreen.instance.listeners.size() > before);
        KxHSMIDlet widget = (KxHSMIDlet) Homescreen.instance.listeners.lastElement();
        await(() -> widget.mainCanvas != null);
        return widget;
    }

    /** A request of the main application, returned once the widget has handled it. */
    static Invocation send(String request, byte[] data) throws Exception {
        // The widget handles the request on another thread and sets its status when it finishes,
        // so this waits for OK before returning.
        Invocation invocation = MainApp.send(request, data);
        await(() -> invocation.getStatus() == Invocation.OK);
        return invocation;
    }

    static void login(KxHSMIDlet widget, String uid, String verify, int interval) throws Exception {
        send("CONFIG", MainApp.config("user" + uid, "pw", false, interval));
        send("SESSION", MainApp.session(uid, verify, "http://server.example/"));
        // Returns only once the widget has reached appStatus 2 after CONFIG and SESSION.
        await(() -> widget.appStatus == 2);
    }

    /** The CACHE record as CacheStore reads it back: list, icons and profile. */
    static Records savedCache(java.util.Hashtable icons, Thumbnail profile) {
        Records list = new Records();
        // Fills a fresh Records, plus the caller's icons table and profile, from what CacheStore
        // saved.
        CacheStore.loadCache(list, icons, profile);
        return list;
    }

    static void key(int code) throws InterruptedException {
        // The stub ignores a key the widget has not claimed and reports false, which is dropped
        // here.
        Homescreen.instance.press(code);
    }

    /** The invocations sent to the main application from now on. */
    static int mark() {
        // Registry.sent only grows, so its size marks where later invocations start.
        return Registry.sent.size();
    }

    static Invocation sentSince(int mark, String url) throws Exception {
        await(() -> find(mark, url) != null);
        return find(mark, url);
    }

    static Invocation find(int mark, String url) {
        // Searches from mark, oldest first, so the earliest invocation with that URL wins; null if
        // there is none.
        for (int i = mark; i < Registry.sent.size(); i++) {
            Invocation invocation = (Invocation) Registry.sent.elementAt(i);
            if (url.equals(invocation.getURL())) {
                return invocation;
            }
        }
        return null;
    }

    static void await(Callable<Boolean> condition) throws Exception {
        // The timeout is checked with assertTrue, so a stuck condition fails the test with "timed
        // out" instead of hanging.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }
}
