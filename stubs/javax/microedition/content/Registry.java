// Stand-in for JSR 211 (content handler API), which MicroEmulator lacks. It plays the suite's main
// application: every invocation the widget sends is printed and kept in sent; STOP stops the main
// application and CONFIG starts it again.
package javax.microedition.content;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Hashtable;
import java.util.Vector;

import com.sonyericsson.ams.ApplicationManager;

public class Registry {
    private static final Hashtable servers = new Hashtable();
    private static final Registry registry = new Registry();

    /** Every invocation the widget has sent, oldest first. */
    public static final Vector sent = new Vector();

    public static synchronized ContentHandlerServer getServer(String className) {
        ContentHandlerServer server = (ContentHandlerServer) servers.get(className);
        if (server == null) {
            server = new ContentHandlerServer();
            servers.put(className, server);
        }
        return server;
    }

    public static Registry getRegistry(String className) {
        return registry;
    }

    public boolean invoke(Invocation invocation) {
        invocation.status = Invocation.WAITING;
        String url = invocation.getURL();
        System.out.println("[main app] " + invocation.getType() + " " + url + describe(invocation.getData()));
        if ("STOP".equals(url)) {
            ApplicationManager.getApplicationManager().setMainStarted(false);
        } else if ("CONFIG".equals(url)) {
            ApplicationManager.getApplicationManager().setMainStarted(true);
        }
        sent.addElement(invocation);
        // Marked OK at once, whereas in JSR 211 invoke returns with the request still pending for
        // its handler.
        invocation.status = Invocation.OK;
        return false;
    }

    // The leading text of the data, as the widget writes it with writeUTF
    private static String describe(byte[] data) {
        if (data == null || data.length < 2) {
            return "";
        }
        try {
            return " " + new DataInputStream(new ByteArrayInputStream(data)).readUTF();
        } catch (Exception e) {
            return " (" + data.length + " bytes)";
        }
    }
}
