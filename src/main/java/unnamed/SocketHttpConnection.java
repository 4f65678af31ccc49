package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.SocketConnection;

public final class SocketHttpConnection implements HttpConnection {
    private SocketConnection socket;
    /**
     * Response headers keyed by the exact name text the server sent, filled by openInputStream;
     * lookups are case-sensitive.
     */
    private Hashtable headers;
    /**
     * Last colon-free line of the response head, normally the status line; getResponseCode parses
     * it.
     */
    private String statusLine;
    private boolean headerScanning;
    private String method;
    /**
     * Raw socket input, set by openOutputStream; while it is null, openInputStream returns null.
     */
    private InputStream inputStream;
    private String url;
    private String xOnlineHost;
    private String contentLength;
    private String contentType;
    private String userAgent;

    public static SocketHttpConnection open(String url) throws IOException {
        SocketHttpConnection sc = new SocketHttpConnection(url);
        String connUrl = hostPortOf(url);
        sc.socket = (SocketConnection) Connector.open(new StringBuffer("socket").append("://").append(connUrl).toString(), Connector.READ_WRITE, true);
        return sc;
    }

    private SocketHttpConnection(String url) {
        this.socket = null;
        this.method = "GET";
        this.headers = new Hashtable();
        this.contentLength = null;
        this.contentType = null;
        this.userAgent = "Mobile Client 1.0";
        this.xOnlineHost = null;
        this.headerScanning = false;
        this.inputStream = null;
        this.url = null;
        this.statusLine = null;

        this.url = url;
    }

    /**
     * Only these four exact-case keys are kept, each overwriting its earlier value, and any other
     * key is dropped; values matter only if set before openOutputStream writes the request head.
     */
    public final void setRequestProperty(String key, String value) {
        if (key.equals("Content-Length")) {
            this.contentLength = value;
        } else if (key.equals("User-Agent")) {
            this.userAgent = value;
        } else if (key.equals("Content-Type")) {
            this.contentType = value;
        } else if (key.equals("X-online-Host")) {
            this.xOnlineHost = value;
        }
    }

    public final void setRequestMethod(String method) {
        this.method = method;
    }

    public final OutputStream openOutputStream() throws IOException {
        String hostPort = hostPortOf(this.url);
        String path = this.url;
        int indexOf = path.indexOf("http://");

        int posFrom = 7;
        if (indexOf != -1) {
            posFrom = path.indexOf('/', 7);
        }

        // A URL with no path after the host asks for the root.
        String file = indexOf == -1 ? null : posFrom == -1 ? "/" : path.substring(posFrom);
        StringBuffer headerStr = new StringBuffer();
        headerStr
                .append(this.method).append(" ")
                .append(file).append(" HTTP/1.1\r\n");
        headerStr
                .append("Host: ").append(hostPort).append("\r\n");
        if (this.xOnlineHost != null) {
            headerStr.append("X-online-Host: ").append(this.xOnlineHost).append("\r\n");
        }

        if (this.contentLength != null) {
            headerStr.append("Content-Length: ").append(this.contentLength).append("\r\n");
        }

        if (this.contentType != null) {
            headerStr.append("Content-Type: ").append(this.contentType).append("\r\n");
        }

        headerStr.append("User-Agent: ").append(this.userAgent).append("\r\n");
        // Connection: close lets the server mark the end of the body by closing the socket.
        headerStr.append("Connection: close\r\n");
        headerStr.append("accept:*/*\r\n");
        headerStr.append("\r\n");
        String request = headerStr.toString();
        OutputStream oStream = this.socket.openOutputStream();
        // Opening the input here is what lets openInputStream read the reply; called earlier, it
        // returns null.
        this.inputStream = this.socket.openInputStream();
        // The head is encoded with the platform default charset, and the stream is returned
        // unflushed and still open so the caller can write a body matching Content-Length.
        oStream.write(request.getBytes());
        return oStream;
    }

    public final synchronized InputStream openInputStream() throws IOException {
        if (this.inputStream == null) {
            return null;
        } else {
            InputStream inputStream = this.inputStream;
            StringBuffer value = new StringBuffer();
            String name = null;
            // 1 while reading a header name or the status line, 0 while reading a header value
            int check = 1;
            // counts line-end bytes: CR adds 1, LF adds 16; 34 marks the empty line ending the headers
            int lineEnd = 0;
            int ix;

            // Trace for "Content-Length: 5\r\n": name characters collect until the colon, then the
            // value does; CR stores the header and sets lineEnd to 1, LF makes it 17 and returns
            // to name mode.
            while ((ix = inputStream.read()) != -1) {
                if (check == 0) {
                    if (ix == '\r') {
                        if (lineEnd == 0) {
                            String text = value.toString();
                            if (text != null) {
                                text = text.trim();
                            }

                            if (name != null) {
                                name = name.trim();
                            }

                            if (text != null && name != null && name.length() > 0) {
                                // A repeated header name keeps its first value, and later ones are
                                // discarded.
                                if (!this.headers.containsKey(name)) {
                                    this.headers.put(name, text);
                                }

                                value = new StringBuffer();
                            }
                        }

                        lineEnd++;
                    } else if (ix == '\n') {
                        lineEnd += 16;
                        check = 1;
                    } else {
                        lineEnd = 0;
                        value.append((char) ix);
                    }
                } else if (ix == ':') {
                    name = value.toString();
                    check = 0;
                    value = new StringBuffer();
                    lineEnd = 0;
                } else if (ix == '\r') {
                    // A CR straight after a header line's LF (lineEnd 17) may begin the blank
                    // line; any other CR in name mode is skipped.
                    if (lineEnd == 17) {
                        lineEnd++;
                    }
                } else if (ix != '\n') {
                    lineEnd = 0;
                    value.append((char) ix);
                } else {
                    // For the blank line, CR moves 17 to 18 and this LF moves 18 to 34, so reading
                    // stops with the stream at the first body byte.
                    if (lineEnd == 18) {
                        lineEnd += 16;
                    }

                    if (lineEnd == 34) {
                        break;
                    }

                    // Any colon-free line ending here replaces statusLine; for example "HTTP/1.1
                    // 200 OK" is stored without its CR.
                    this.statusLine = value.toString();
                    value = new StringBuffer();
                }
            }

            // Both the header name and its value must match exactly, so only "Transfer-Encoding:
            // chunked" wraps the stream.
            String type = this.getHeaderField("Transfer-Encoding");
            if (type != null && type.compareTo("chunked") == 0) {
                inputStream = new ChunkedInputStream(inputStream, 1);
            }

            return inputStream;
        }
    }

    /**
     * Both resources are nulled after closing and close errors are swallowed, so a second call
     * does nothing.
     */
    public final synchronized void close() {
        try {
            if (this.inputStream != null) {
                this.inputStream.close();
            }
        } catch (Exception ignored) {
        }

        this.inputStream = null;
        if (this.socket == null) {
            return;
        }

        try {
            this.socket.close();
        } catch (Exception ignored) {
        }

        this.socket = null;
    }

    public final String getHeaderField(String str) {
        // Returns null for an absent name, since the table never holds null values.
        return this.headers.containsKey(str) ? (String) this.headers.get(str) : null;
    }

    public final String getHeaderFieldKey(int n) {
        return null;
    }

    private static String hostPortOf(String url) {
        int indexOf = url.indexOf("http://");

        if (indexOf == -1) {
            return null;
        }

        int pathFrom = url.indexOf('/', 7);
        String str = url.substring(7, pathFrom == -1 ? url.length() : pathFrom);
        return (str.indexOf(":") > 0 ? str : new StringBuffer(String.valueOf(str)).append(":80").toString());
    }

    public final String getURL() {
        return null;
    }

    public final String getProtocol() {
        return null;
    }

    public final String getHost() {
        return null;
    }

    public final String getFile() {
        return null;
    }

    public final String getRef() {
        return null;
    }

    public final String getQuery() {
        return null;
    }

    public final int getPort() {
        return 0;
    }

    public final String getRequestMethod() {
        return null;
    }

    public final String getRequestProperty(String key) {
        return null;
    }

    /**
     * Trace: "HTTP/1.1 200 OK" has spaces at 8 and 12, so the text " 200" is trimmed and parsed to
     * 200. A line without a second space, such as "HTTP/1.1 200", gives 0.
     */
    public final int getResponseCode() {
        if (this.statusLine != null && this.statusLine.length() > 0 && this.statusLine.startsWith("HTTP")) {
            int spaceFirst = this.statusLine.indexOf(" ");
            if (spaceFirst > 0) {
                int spaceSecond = this.statusLine.indexOf(" ", spaceFirst + 1);
                if (spaceSecond > 0) {
                    String val = this.statusLine.substring(spaceFirst, spaceSecond);
                    // Prints the code text to standard output on every call.
                    System.out.println(new StringBuffer("response:").append(val).toString());

                    try {
                        return Integer.parseInt(val.trim());
                    } catch (Exception ignored) {
                        return 0;
                    }
                } else {
                    return 0;
                }
            } else {
                return 0;
            }
        } else {
            return 0;
        }
    }

    public final String getResponseMessage() {
        return null;
    }

    /**
     * Parsed as an int, so a missing, non-numeric or out-of-int-range Content-Length all give -1.
     */
    public final long getLength() {
        if (!this.headers.containsKey("Content-Length")) {
            return -1;
        }

        String val = (String) this.headers.get("Content-Length");

        try {
            return Integer.parseInt(val);
        } catch (Exception ignored) {
            return -1;
        }
    }

    public final long getExpiration() {
        return 0;
    }

    public final long getDate() {
        return 0;
    }

    public final long getLastModified() {
        return 0;
    }

    /**
     * Returns null regardless of n; headers can be read only by name through
     * getHeaderField(String).
     */
    public final String getHeaderField(int n) {
        return null;
    }

    public final int getHeaderFieldInt(String str, int n) {
        return 0;
    }

    public final long getHeaderFieldDate(String str, long n) {
        return 0;
    }

    public final DataInputStream openDataInputStream() {
        return null;
    }

    public final DataOutputStream openDataOutputStream() {
        return null;
    }

    public final String getType() {
        return null;
    }

    public final String getEncoding() {
        return null;
    }
}
