// Stand-in for the social network's server and the vendor's upgrade server (not reachable from
// here), and for the operator's WAP gateway: a request carrying X-online-Host is served for that
// host. A small HTTP/1.1 server on a socket (one request a connection) holding users, friends' news,
// birthdays and message notices from a JSON data file; it answers the paths ApiClient and KxUpgrader
// ask for.
package kxhost;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public class Server {
    static final String API = "http://server.example";
    static final String UPGRADE = "http://m.vendor.example";

    /** The data the server holds; a test may change it while the server runs. */
    public final JSONObject data;
    private final File folder;
    private ServerSocket socket;
    /** "host path" of every request served, with " via gateway" when X-online-Host named the host. */
    public final List<String> requests = new ArrayList<String>();

    public Server(File dataFile) throws IOException {
        this.data = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), "UTF-8"));
        this.folder = dataFile.getAbsoluteFile().getParentFile();
    }

    public Server start(int port) throws IOException {
        socket = new ServerSocket(port, 16, InetAddress.getByName("127.0.0.1"));
        Thread accept = new Thread() {
            public void run() {
                while (!socket.isClosed()) {
                    try {
                        final Socket client = socket.accept();
                        new Thread() {
                            public void run() {
                                serve(client);
                            }
                        }.start();
                    } catch (IOException e) {
                    }
                }
            }
        };
        accept.setDaemon(true);
        accept.start();
        return this;
    }

    public void stop() throws IOException {
        socket.close();
    }

    // One request a connection, answered with Connection: close
    private void serve(Socket client) {
        try (Socket c = client) {
            InputStream in = new BufferedInputStream(c.getInputStream());
            // The request method is never examined and any request body is left unread, so a POST
            // is answered exactly as a GET for the same target would be; an HTTP/1.1 server would
            // read the body that Content-Length or chunked encoding announces.
            String target = readLine(in).split(" ")[1];
            Map<String, String> headers = new HashMap<String, String>();
            for (String line = readLine(in); line.length() > 0; line = readLine(in)) {
                int colon = line.indexOf(':');
                headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
            }
            String gatewayHost = headers.get("x-online-host");
            String host = (gatewayHost != null ? gatewayHost : headers.getOrDefault("host", "")).replaceAll(":\\d+$", "");
            String path = target.replaceAll("\\?.*", "");
            String line = host + " " + target + (gatewayHost != null ? " via gateway" : "");
            synchronized (requests) {
                requests.add(line);
            }
            System.out.println("[server] " + line);
            // Gzip is chosen whenever the Accept-Encoding value merely contains "gzip", ignoring
            // quality values, so "gzip;q=0" still gets a compressed body; under HTTP, q=0 marks
            // that coding as not acceptable.
            Response response = new Response(headers.getOrDefault("accept-encoding", "").contains("gzip"));
            if (UPGRADE.equals("http://" + host)) {
                serveUpgrade(response, path);
            } else if (path.startsWith("/logo/")) {
                File logo = new File(folder, "logo/" + new File(path).getName());
                response.set(logo.isFile() ? 200 : 404, logo.isFile() ? Files.readAllBytes(logo.toPath()) : new byte[0]);
            } else {
                JSONObject answer = answer(path, query(target.indexOf('?') < 0 ? null : target.substring(target.indexOf('?') + 1)));
                response.set(answer == null ? 404 : 200, answer == null ? new byte[0] : answer.toString().getBytes("UTF-8"));
            }
            response.write(c.getOutputStream());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        for (int b = in.read(); b != -1 && b != '\n'; b = in.read()) {
            if (b != '\r') {
                line.append((char) b);
            }
        }
        return line.toString();
    }

    /** An answer: status, headers, and a body sent with Content-Length or chunked. */
    static class Response {
        final boolean gzip;
        int code = 200;
        byte[] body = new byte[0];
        boolean chunked;
        final Map<String, String> headers = new LinkedHashMap<String, String>();

        Response(boolean gzip) {
            this.gzip = gzip;
        }

        void set(int code, byte[] body) {
            this.code = code;
            this.body = body;
        }

        void write(OutputStream out) throws IOException {
            if (gzip && body.length > 0) {
                ByteArrayOutputStream zipped = new ByteArrayOutputStream();
                try (GZIPOutputStream zip = new GZIPOutputStream(zipped)) {
                    zip.write(body);
                }
                body = zipped.toByteArray();
                headers.put("Content-Encoding", "gzip");
            }
            headers.put(chunked ? "Transfer-Encoding" : "Content-Length", chunked ? "chunked" : Integer.toString(body.length));
            headers.put("Connection", "close");
            StringBuilder head = new StringBuilder("HTTP/1.1 " + code + (code == 200 ? " OK" : code == 302 ? " Found" : " Not Found") + "\r\n");
            for (Map.Entry<String, String> header : headers.entrySet()) {
                head.append(header.getKey()).append(": ").append(header.getValue()).append("\r\n");
            }
            out.write(head.append("\r\n").toString().getBytes("ISO-8859-1"));
            for (int at = 0; chunked && at < body.length; at += 1000) {
                int n = Math.min(1000, body.length - at);
                out.write((Integer.toHexString(n) + "\r\n").getBytes("ISO-8859-1"));
                out.write(body, at, n);
                out.write("\r\n".getBytes("ISO-8859-1"));
            }
            out.write(chunked ? "0\r\n\r\n".getBytes("ISO-8859-1") : body);
            out.flush();
        }
    }

    private synchronized JSONObject answer(String path, Map<String, String> query) {
        if (path.equals("/check/online.php")) {
            return new JSONObject().put("ret", 1);
        }
        String uid = query.get("uid");
        JSONObject user = user(uid);
        JSONObject answer = new JSONObject().put("uid", uid == null ? "" : uid);
        if (user == null || !user.getString("verify").equals(query.get("verify"))) {
            return answer.put("ret", 2).put("n", 0).put("notices", new JSONArray()).put("news", new JSONArray())
                    .put("sysmsgs", new JSONArray());
        }
        int limit = query.containsKey("n") ? Integer.parseInt(query.get("n")) : Integer.MAX_VALUE;
        JSONArray list = new JSONArray();
        String key;
        if (path.equals("/msg/index.php")) {
            key = "notices";
            JSONArray notices = user.optJSONArray("notices");
            for (int i = 0; notices != null && i < notices.length(); i++) {
                list.put(notices.getJSONObject(i));
            }
        } else if (path.equals("/msg/birthday.php")) {
            key = "sysmsgs";
            JSONArray birthdays = user.optJSONArray("birthdays");
            for (int i = 0; birthdays != null && i < birthdays.length() && list.length() < limit; i++) {
                JSONObject birthday = birthdays.getJSONObject(i);
                JSONObject friend = user(birthday.getString("uid"));
                String day = Long.toString(birthdayOf(birthday.getString("date")));
                list.put(new JSONObject().put("smid", Integer.toString(i)).put("fuid", friend.getString("uid"))
                        .put("fname", friend.getString("name")).put("flogo", logoOf(friend)).put("bday", day)
                        .put("description", day).put("presentSent", birthday.optInt("presentSent"))
                        .put("ctime", Long.toString(System.currentTimeMillis() / 1000)));
            }
        } else if (path.equals("/home/get_news.php")) {
            key = "news";
            JSONArray friends = user.optJSONArray("friends");
            JSONArray news = data.getJSONArray("news");
            for (int i = news.length() - 1; i >= 0 && list.length() < limit; i--) {
                JSONObject item = news.getJSONObject(i);
                if (friends != null && friends.toList().contains(item.getString("uid"))) {
                    JSONObject author = user(item.getString("uid"));
                    list.put(new JSONObject().put("fuid", author.getString("uid")).put("fname", author.getString("name"))
                            .put("flogo", logoOf(author)).put("ntype", item.getInt("type"))
                            .put("intro", item.getString("intro")).put("ctime", Long.toString(item.getLong("time"))));
                }
            }
        } else if (path.equals("/home/update_status.php")) {
            String status = query.get("state");
            user.put("status", status);
            data.getJSONArray("news").put(new JSONObject().put("uid", uid).put("type", 3).put("intro", status)
                    .put("time", System.currentTimeMillis() / 1000));
            return answer.put("ret", 1);
        } else {
            return null;
        }
        return answer.put("ret", 1).put("n", list.length()).put(key, list);
    }

    private void serveUpgrade(Response response, String path) throws IOException {
        JSONObject upgrade = data.getJSONObject("upgrade");
        int hops = upgrade.optInt("redirects", 1);
        if (path.equals("/app") || path.startsWith("/hop/")) {
            int hop = path.equals("/app") ? 0 : Integer.parseInt(path.substring(5));
            if (hops == 0) {
                response.set(200, "No upgrade".getBytes("UTF-8"));
                return;
            }
            response.headers.put("Location", UPGRADE + (hop + 1 < hops ? "/hop/" + (hop + 1) : "/dl/KX.jad"));
            response.set(302, new byte[0]);
            return;
        }
        byte[] jar = jar(upgrade.getString("version"));
        if (path.equals("/dl/KX.jad")) {
            response.set(200, ("MIDlet-Name: KX\nMIDlet-Vendor: KX\nMIDlet-Version: " + upgrade.getString("version")
                    + "\nMIDlet-1: KX, /icon.png, com.sonyericsson.kx.KxMIDlet\n"
                    + "MIDlet-2: KX Homescreen, /icon.png, com.sonyericsson.kx.KxHSMIDlet\n"
                    + "MIDlet-Jar-URL: KX.jar\nMIDlet-Jar-Size: " + jar.length + "\n").getBytes("UTF-8"));
        } else {
            response.set(path.equals("/dl/KX.jar") ? 200 : 404, path.equals("/dl/KX.jar") ? jar : new byte[0]);
        }
        response.chunked = upgrade.optBoolean("chunked");
    }

    private static byte[] jar(String version) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("META-INF/MANIFEST.MF"));
            zip.write(("Manifest-Version: 1.0\nMIDlet-Version: " + version + "\n").getBytes("UTF-8"));
        }
        return bytes.toByteArray();
    }

    private JSONObject user(String uid) {
        JSONArray users = data.getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            if (users.getJSONObject(i).getString("uid").equals(uid)) {
                return users.getJSONObject(i);
            }
        }
        return null;
    }

    private static String logoOf(JSONObject user) {
        return user.has("logo") ? API + "/logo/" + user.getString("logo") : "";
    }

    /** Midnight (GMT+8, the server's zone) of "MM-DD" this year or of "YYYY-MM-DD", in seconds. */
    public static long birthdayOf(String date) {
        Calendar day = Calendar.getInstance(TimeZone.getTimeZone("GMT+8"));
        String monthDay = date.substring(date.length() - 5);
        day.set(date.length() > 5 ? Integer.parseInt(date.substring(0, 4)) : day.get(Calendar.YEAR),
                Integer.parseInt(monthDay.substring(0, 2)) - 1, Integer.parseInt(monthDay.substring(3)), 0, 0, 0);
        day.set(Calendar.MILLISECOND, 0);
        return day.getTimeInMillis() / 1000;
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> query = new HashMap<String, String>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return query;
    }
}
