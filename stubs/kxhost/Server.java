// Stand-in for the social network's server and the vendor's upgrade server (not reachable from
// here), and for the operator's WAP gateway: a request carrying X-online-Host is served for that
// host. It holds users, friends' news, birthdays and message notices from a JSON data file and
// answers the paths ApiClient and KxUpgrader ask for.
package kxhost;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class Server {
    static final String API = "http://server.example";
    static final String UPGRADE = "http://m.vendor.example";

    private final JSONObject data;
    private final File folder;
    private HttpServer http;
    /** "host path" of every request served, with " via gateway" when X-online-Host named the host. */
    public final List<String> requests = new ArrayList<String>();

    public Server(File dataFile) throws IOException {
        this.data = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), "UTF-8"));
        this.folder = dataFile.getAbsoluteFile().getParentFile();
    }

    public Server start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 16);
        http.createContext("/", this::serve);
        http.start();
        return this;
    }

    public void stop() {
        http.stop(0);
    }

    private void serve(HttpExchange exchange) throws IOException {
        String gatewayHost = exchange.getRequestHeaders().getFirst("X-online-Host");
        String host = gatewayHost != null ? gatewayHost : exchange.getRequestHeaders().getFirst("Host");
        host = host == null ? "" : host.replaceAll(":\\d+$", "");
        String path = exchange.getRequestURI().getPath();
        String line = host + " " + exchange.getRequestURI() + (gatewayHost != null ? " via gateway" : "");
        synchronized (requests) {
            requests.add(line);
        }
        System.out.println("[server] " + line);
        try {
            if (UPGRADE.equals("http://" + host)) {
                serveUpgrade(exchange, path);
            } else if (path.startsWith("/logo/")) {
                File logo = new File(folder, "logo/" + new File(path).getName());
                reply(exchange, logo.isFile() ? 200 : 404, logo.isFile() ? Files.readAllBytes(logo.toPath()) : new byte[0]);
            } else {
                JSONObject answer = answer(path, query(exchange.getRequestURI().getRawQuery()));
                reply(exchange, answer == null ? 404 : 200, answer == null ? new byte[0] : answer.toString().getBytes("UTF-8"));
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply(exchange, 500, new byte[0]);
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

    private void serveUpgrade(HttpExchange exchange, String path) throws IOException {
        JSONObject upgrade = data.getJSONObject("upgrade");
        int hops = upgrade.optInt("redirects", 1);
        if (path.equals("/app") || path.startsWith("/hop/")) {
            int hop = path.equals("/app") ? 0 : Integer.parseInt(path.substring(5));
            if (hops == 0) {
                reply(exchange, 200, "No upgrade".getBytes("UTF-8"));
                return;
            }
            exchange.getResponseHeaders().set("Location", UPGRADE + (hop + 1 < hops ? "/hop/" + (hop + 1) : "/dl/KX.jad"));
            reply(exchange, 302, new byte[0]);
            return;
        }
        byte[] jar = jar(upgrade.getString("version"));
        byte[] body = jar;
        if (path.equals("/dl/KX.jad")) {
            body = ("MIDlet-Name: KX\nMIDlet-Vendor: KX\nMIDlet-Version: " + upgrade.getString("version")
                    + "\nMIDlet-1: KX, /icon.png, com.sonyericsson.kx.KxMIDlet\n"
                    + "MIDlet-2: KX Homescreen, /icon.png, com.sonyericsson.kx.KxHSMIDlet\n"
                    + "MIDlet-Jar-URL: KX.jar\nMIDlet-Jar-Size: " + jar.length + "\n").getBytes("UTF-8");
        } else if (!path.equals("/dl/KX.jar")) {
            reply(exchange, 404, new byte[0]);
            return;
        }
        exchange.sendResponseHeaders(200, upgrade.optBoolean("chunked") ? 0 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static byte[] jar(String version) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("META-INF/MANIFEST.MF"));
            zip.write(("Manifest-Version: 1.0\nMIDlet-Version: " + version + "\n").getBytes("UTF-8"));
        }
        return bytes.toByteArray();
    }

    private void reply(HttpExchange exchange, int code, byte[] body) throws IOException {
        String accept = exchange.getRequestHeaders().getFirst("Accept-Encoding");
        if (body.length > 0 && accept != null && accept.contains("gzip")) {
            ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            try (GZIPOutputStream gzip = new GZIPOutputStream(zipped)) {
                gzip.write(body);
            }
            body = zipped.toByteArray();
            exchange.getResponseHeaders().set("Content-Encoding", "gzip");
        }
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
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
