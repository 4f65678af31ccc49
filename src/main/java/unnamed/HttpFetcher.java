package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Fetches over HTTP, directly or through the WAP gateway, asking for gzip bodies. The network mode
 * is probed on the check URL as soon as the fetcher is made.
 */
public final class HttpFetcher implements Runnable {
	// The operator's WAP gateway, host:port; the kx.gateway setting points it elsewhere.
	static final String gateway = System.getProperty("kx.gateway", "10.0.0.172:80");

	private String checkUrl;
	private int mode = 0;

	public HttpFetcher(String checkUrl) {
		this.checkUrl = checkUrl;
		// The probe thread starts here, so getValue() stays 0 and fetch() goes direct until a
		// check request answers.
		new Thread(this).start();
	}

	// Probes direct first, then the gateway, until one of them answers
	public final void run() {
		// Ends only when the check URL answers; while neither way answers it retries every 5
		// seconds and the thread never ends.
		while (mode == 0) {
			if (request(checkUrl, 1) != null) {
				mode = 1;
			} else if (request(checkUrl, 2) != null) {
				mode = 2;
			} else {
				try {
					Thread.sleep(5000L);
				} catch (Exception e) {
				}
			}
		}
		System.out.println("Network mode:" + mode);
	}

	/**
	 * The network mode: 0 not known yet, 1 direct, 2 through the WAP gateway.
	 */
	public final int getValue() {
		return mode;
	}

	/**
	 * Returns the body of a 200 answer, inflated when it came gzipped, or null on any failure.
	 */
	public final byte[] fetch(String url) {
		// Mode 0 (not known yet) is fetched the same way as mode 1, directly.
		return request(url, mode == 2 ? 2 : 1);
	}

	private byte[] request(String url, int via) {
		HttpConnection hc = null;
		InputStream in = null;
		try {
			if (via == 2) {
				hc = (HttpConnection) Connector.open("http://" + gateway + "/" + substringAfter(url, "/", 7));
				// The gateway learns the real host from this header, "host" for the example above.
				hc.setRequestProperty("X-online-Host", substringBetween(url, "http://", "/"));
			} else {
				hc = (HttpConnection) Connector.open(url);
			}
			hc.setRequestProperty("Accept-Encoding", "gzip");
			// Any other code counts as failure and the body is never read.
			if (hc.getResponseCode() != HttpConnection.HTTP_OK) {
				return null;
			}
			in = hc.openInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			byte[] data = out.toByteArray();
			// Bodies not labelled gzip are returned as read.
			if ("gzip".equals(hc.getEncoding())) {
				data = GzipInflater.inflate(data);
			}
			return data;
		} catch (Exception e) {
			System.out.println("Fetch " + url + " error:" + e.toString());
			return null;
		} finally {
			// Close errors are swallowed so they cannot replace the value already returned.
			try {
				if (in != null) in.close();
				if (hc != null) hc.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Percent-encodes the UTF-8 bytes, keeping only ASCII letters, digits and -_.~. A space
	 * becomes "%20", not "+", and ":)" becomes "%3A%29".
	 */
	public static String urlEncode(String s) {
		StringBuffer sb = new StringBuffer();
		try {
			byte[] bytes = s.getBytes("UTF-8");
			for (int i = 0; i < bytes.length; i++) {
				// The mask keeps bytes from 0x80 up positive so they index the hex table, e.g. "é"
				// gives "%C3%A9".
				int b = bytes[i] & 0xFF;
				if ((b >= 'a' && b <= 'z') || (b >= 'A' && b <= 'Z') || (b >= '0' && b <= '9')
						|| b == '-' || b == '_' || b == '.' || b == '~') {
					sb.append((char) b);
				} else {
					sb.append('%').append("0123456789ABCDEF".charAt(b >> 4)).append("0123456789ABCDEF".charAt(b & 15));
				}
			}
		} catch (Exception e) {
		}
		return sb.toString();
	}

	/**
	 * The text between the first from and the next to after it (the rest when to does not follow),
	 * or null when from is missing.
	 */
	public static String substringBetween(String s, String from, String to) {
		int start = s.indexOf(from);
		if (start < 0) return null;
		start += from.length();
		int end = s.indexOf(to, start);
		return end < 0 ? s.substring(start) : s.substring(start, end);
	}

	/**
	 * The text after the first sep at or after fromIndex, or "" when there is none.
	 */
	public static String substringAfter(String s, String sep, int fromIndex) {
		int index = s.indexOf(sep, fromIndex);
		return index < 0 ? "" : s.substring(index + sep.length());
	}
}
