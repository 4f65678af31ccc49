// Stand-in for the JSR 75 PIM API, which MicroEmulator lacks: a calendar event with a start time
// and a summary.
package javax.microedition.pim;

public class Event {
    public static final int START = 106;
    public static final int SUMMARY = 107;

    final long start;
    private final String summary;

    public Event(long start, String summary) {
        this.start = start;
        this.summary = summary;
    }

    public String getString(int field, int index) {
        // Any other field or index gives null in this stub, unlike JSR 75, which throws.
        return field == SUMMARY && index == 0 ? summary : null;
    }
}
