// Stand-in for the suite's main application (com.sonyericsson.kx.KxMIDlet, not in this project):
// its requests to the widget, with their data encoded as the widget's parsers read it.
package kxhost;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.content.Invocation;
import javax.microedition.content.Registry;

import com.sonyericsson.kx.LogonStore;

public class MainApp {
    /** Hands a request to the widget's content handler server; its status turns OK once handled. */
    public static Invocation send(String request, byte[] data) {
        Invocation invocation = new Invocation(request, data, "com.sonyericsson.kx.KxMIDlet");
        invocation.setType("KXHS:");
        Registry.getServer("com.sonyericsson.kx.KxHSMIDlet").request(invocation);
        return invocation;
    }

    /** CONFIG, written with the suite's own LogonStore: the session is used, notifications are on. */
    public static byte[] config(String account, String password, boolean autoRun, int interval) {
        return LogonStore.serializeLogon(account, password, true, interval, true, autoRun);
    }

    /** SESSION: uid, verify and url. */
    public static byte[] session(String uid, String verify, String url) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeUTF(uid);
        out.writeUTF(verify);
        out.writeUTF(url);
        out.writeUTF("JW_MAGIC");
        return bytes.toByteArray();
    }

    /** UPDATE_STATUS: name, status, time, then the avatar's length and bytes (-1 for none). */
    public static byte[] profile(String name, String status, String time, byte[] avatar) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeUTF(name);
        out.writeUTF(status);
        out.writeUTF(time);
        out.writeInt(avatar == null ? -1 : avatar.length);
        if (avatar != null) {
            out.write(avatar);
        }
        return bytes.toByteArray();
    }

    /** SHOW_MESSAGE: the count of values, then the values. */
    public static byte[] counts(int[] values) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(values.length);
        for (int value : values) {
            out.writeInt(value);
        }
        return bytes.toByteArray();
    }
}
