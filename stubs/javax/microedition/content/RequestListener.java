// Stand-in for JSR 211 (content handler API), which MicroEmulator lacks.
package javax.microedition.content;

public interface RequestListener {
    void invocationRequestNotify(ContentHandlerServer server);
}
