// Stand-in for the JSR 75 PIM API, which MicroEmulator lacks: the phone's calendar, kept in memory.
package javax.microedition.pim;

import java.util.Enumeration;
import java.util.Vector;

public class EventList {
    /** The calendar's events; the host (console or test) adds to it. */
    public static final Vector events = new Vector();

    /**
     * searchType and initialEventOnly are ignored, so only an event's start is matched against the
     * range, unlike JSR 75.
     */
    public Enumeration items(int searchType, long startDate, long endDate, boolean initialEventOnly) {
        Vector found = new Vector();
        synchronized (events) {
            for (int i = 0; i < events.size(); i++) {
                Event event = (Event) events.elementAt(i);
                if (event.start >= startDate && event.start <= endDate) {
                    found.addElement(event);
                }
            }
        }
        return found.elements();
    }

    public boolean isSupportedField(int field) {
        return field == Event.START || field == Event.SUMMARY;
    }

    public void close() throws PIMException {
    }
}
