/*
 * Builds GET URLs on one base URL, fetches them through HttpFetcher and parses the JSON replies
 * into lists the caller passes in. The base URL is a static field that every constructor sets, so
 * creating a second client changes the URL for every existing instance too. The list methods share
 * one pattern: a null or empty reply returns 0; otherwise the target list is cleared, refilled
 * from a JSON array, and the server's 'ret' value is returned. Any exception while parsing is
 * logged and yields 0. fetchIcon instead returns raw image bytes after checking their signature.
 */
package unnamed;

public final class ApiClient {
	public HttpFetcher http;
	private static String baseUrl;

	public ApiClient(String url) {
		baseUrl = url;
		http = new HttpFetcher(baseUrl + "/check/online.php");
	}

	public final int fetchMessages(String uid, String verify, String n, TextLines result) {
		byte[] response = http.fetch(baseUrl + "/msg/index.php" + "?" + "uid=" + uid + "&verify=" + verify);
		if (response == null || response.length == 0) return 0;
		try {
			JsonObject json = new JsonObject(new String(response));
			json.getInt("n");
			// The list is cleared only after a non-empty reply arrives, so an empty reply keeps
			// the old contents; an exception after this point leaves it partly rebuilt.
			result.lines.removeAllElements();
			JsonArray messages = json.getArray("notices");
			for (int i = 0; i < messages.length(); i++) {
				Message msg = new Message();
				JsonObject item = messages.getObject(i);
				item.getInt("mtype");
				// Only the per-item 'n' count is kept on each Message.
				msg.count = item.getInt("n");
				result.lines.addElement(msg);
			}
			int ret = json.getInt("ret");
			System.out.println("ret:" + ret);
			json.getString("uid");
			if (ret != 1) return ret;
			return ret;
		} catch (Exception pe) {
			System.out.println("Parse message result error:" + pe.toString());
			pe.printStackTrace();
			return 0;
		}
	}

	public final int updateStatus(String uid, String verify, String status) {
		// The status text is URL-encoded so that spaces or '&' in it cannot split the query
		// string.
		byte[] response = http.fetch(baseUrl + "/home/update_status.php" + "?" + "uid=" + uid + "&verify=" + verify + "&state=" + HttpFetcher.urlEncode(status));
		if (response == null || response.length == 0) return 0;
		try {
			JsonObject json = new JsonObject(new String(response));
			int ret = json.getInt("ret");
			System.out.println("ret:" + ret);
			json.getString("uid");
			if (ret == 1) return ret;
			return ret;
		} catch (Exception pe) {
			System.out.println("Parse updaterstatus result error:" + pe.toString());
			pe.printStackTrace();
			return 0;
		}
	}

	public final int fetchNews(String uid, String verify, int n, NewsList result) {
		byte[] response = http.fetch(baseUrl + "/home/get_news.php" + "?" + "uid=" + uid + "&verify=" + verify + "&n=" + n);
		if (response == null || response.length == 0) return 0;
		try {
			JsonObject json = new JsonObject(new String(response));
			json.getInt("n");
			result.items.removeAllElements();
			JsonArray news = json.getArray("news");
			for (int i = 0; i < news.length(); i++) {
				NewsItem item = new NewsItem();
				JsonObject obj = news.getObject(i);
				item.uid = obj.getString("fuid");
				item.name = obj.getString("fname");
				item.logo = obj.getString("flogo");
				item.type = obj.getInt("ntype");
				item.intro = obj.getString("intro");
				item.createTime = obj.getString("ctime");
				result.items.addElement(item);
			}
			int ret = json.getInt("ret");
			System.out.println("ret:" + ret);
			json.getString("uid");
			if (ret != 1) return ret;
			return ret;
		} catch (Exception pe) {
			System.out.println("Parse news result error:" + pe.toString());
			pe.printStackTrace();
			return 0;
		}
	}

	public final byte[] fetchIcon(String url) {
		// A null URL, or one shorter than 7 characters, returns null without any request.
		if (url == null || url.length() < 7) return null;
		byte[] data = http.fetch(url);
		byte[] data2 = data;
		// isImage is also false for null, so a failed first fetch triggers the single retry as
		// well.
		if (!isImage(data)) {
			System.out.println("WML received... Retry...");
			data2 = http.fetch(url);
			// a second answer that is no image either is not an icon
			if (!isImage(data2)) data2 = null;
		} else if (data2 == null) {
			System.out.println("Get icon null...");
		}
		return data2;
	}

	/**
	 * Accepts the GIF, JPEG and PNG signatures in the leading bytes; null or fewer than 4 bytes is
	 * rejected.
	 */
	private static boolean isImage(byte[] checkData) {
		boolean isImage = false;
		if (checkData != null && checkData.length >= 4) {
			if (checkData[0] == 'G' && checkData[1] == 'I' && checkData[2] == 'F') {
				isImage = true;
			} else if (checkData[0] == (byte) 0xFF && checkData[1] == (byte) 0xD8) {
				isImage = true;
			} else if (checkData[0] == (byte) 0x89 && checkData[1] == 'P' && checkData[2] == 'N' && checkData[3] == 'G') {
				isImage = true;
			}
		}
		return isImage;
	}

	public final int fetchBirthdays(String uid, String verify, int n, BirthdayList result) {
		byte[] response = http.fetch(baseUrl + "/msg/birthday.php" + "?uid=" + uid + "&verify=" + verify + "&n=" + n);
		if (response == null || response.length == 0) return 0;
		try {
			JsonObject json = new JsonObject(new String(response));
			json.getInt("n");
			result.items.removeAllElements();
			JsonArray msgs = json.getArray("sysmsgs");
			for (int i = 0; i < msgs.length(); i++) {
				AppInfo app = new AppInfo();
				JsonObject obj = msgs.getObject(i);
				// Birthday fields go into AppInfo slots whose names don't match: flogo into name,
				// fuid into version, fname into vendor, bday into jarUrl and ctime into jadUrl.
				// installed is true when presentSent is 0, so readers of BirthdayList must use
				// this mapping.
				app.name = obj.getString("flogo");
				obj.getString("smid");
				app.version = obj.getString("fuid");
				app.vendor = obj.getString("fname");
				app.jarUrl = obj.getString("bday");
				app.description = obj.getString("description");
				app.installed = obj.getInt("presentSent") == 0;
				app.jadUrl = obj.getString("ctime");
				result.items.addElement(app);
			}
			int ret = json.getInt("ret");
			System.out.println("ret:" + ret);
			json.getString("uid");
			if (ret != 1) return ret;
			return ret;
		} catch (Exception pe) {
			System.out.println("Parse inbox result error:" + pe.toString());
			pe.printStackTrace();
			return 0;
		}
	}
}
