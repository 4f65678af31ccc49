/*
 * Holds a public untyped Vector of items, created empty with each instance.
 */
package unnamed;

import java.util.Vector;

public final class NewsList {
	public Vector items = new Vector();
}
