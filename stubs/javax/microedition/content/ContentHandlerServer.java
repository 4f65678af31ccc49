// Stand-in for JSR 211 (content handler API), which MicroEmulator lacks: the widget's content
// handler server. The main application's requests queue here and wake the listener.
package javax.microedition.content;

import java.util.Vector;

import com.sonyericsson.ams.ApplicationManager;

public class ContentHandlerServer {
    private final Vector requests = new Vector();
    private RequestListener listener;

    public synchronized Invocation getRequest(boolean wait) {
        // wait is ignored, so an empty queue gives null at once, whereas JSR 211 blocks while wait
        // is true.
        if (requests.isEmpty()) {
            return null;
        }
        Invocation invocation = (Invocation) requests.elementAt(0);
        requests.removeElementAt(0);
        return invocation;
    }

    public boolean finish(Invocation invocation, int status) {
        invocation.status = status;
        return false;
    }

    public RequestListener getListener() {
        return listener;
    }

    public void setListener(RequestListener listener) {
        this.listener = listener;
    }

    /** The main application's side: queues a request and notifies the listener on its own thread. */
    public void request(Invocation invocation) {
        ApplicationManager.getApplicationManager().setMainStarted(true);
        invocation.status = Invocation.ACTIVE;
        synchronized (this) {
            requests.addElement(invocation);
        }
        final RequestListener target = listener;
        if (target != null) {
            new Thread() {
                public void run() {
                    target.invocationRequestNotify(ContentHandlerServer.this);
                }
            }.start();
        }
    }
}
