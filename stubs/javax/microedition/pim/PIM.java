// Stand-in for the JSR 75 PIM API, which MicroEmulator lacks: one calendar event list.
package javax.microedition.pim;

public class PIM {
    public static final int EVENT_LIST = 2;
    private static final PIM instance = new PIM();

    public static PIM getInstance() {
        return instance;
    }

    public String[] listPIMLists(int listType) {
        return listType == EVENT_LIST ? new String[] {"Calendar"} : new String[0];
    }

    /**
     * mode is not checked here, unlike JSR 75, which rejects an invalid mode.
     */
    public EventList openPIMList(int listType, int mode, String name) throws PIMException {
        if (listType != EVENT_LIST || !"Calendar".equals(name)) {
            throw new PIMException("no list " + name);
        }
        return new EventList();
    }
}
