/*
 * Holds the AppInfo entries that fetchBirthdays fills.
 */
package unnamed;

import java.util.Vector;

public final class BirthdayList {
	public Vector items = new Vector();
}
