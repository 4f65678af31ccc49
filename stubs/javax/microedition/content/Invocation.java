// Stand-in for JSR 211 (content handler API), which MicroEmulator lacks: one request between the
// widget and the suite's main application.
package javax.microedition.content;

public class Invocation {
    public static final int ACTIVE = 2;
    public static final int WAITING = 3;
    public static final int OK = 5;

    private String url;
    private String type;
    private String action;
    private String[] args;
    private byte[] data;
    private boolean responseRequired;
    private String invokingAppName;
    /**
     * Starts at 0 here, while a new JSR 211 Invocation reports INIT.
     */
    int status;

    public Invocation() {
    }

    public Invocation(String url, byte[] data, String invokingAppName) {
        this.url = url;
        this.data = data;
        this.invokingAppName = invokingAppName;
    }

    public String getURL() { return url; }
    public void setURL(String url) { this.url = url; }
    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
    public String getAction() { return action; }
    public void setAction(String action) { this.action = action; }
    public String[] getArgs() { return args; }
    public void setArgs(String[] args) { this.args = args; }
    public byte[] getData() { return data; }
    public void setData(byte[] data) { this.data = data; }
    public boolean getResponseRequired() { return responseRequired; }
    public void setResponseRequired(boolean required) { responseRequired = required; }
    public String getInvokingAppName() { return invokingAppName; }
    public int getStatus() { return status; }
}
