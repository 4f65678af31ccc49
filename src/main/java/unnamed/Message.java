/*
 * A mutable holder for one public integer count and nothing more.
 */
package unnamed;

public final class Message {
	public int count;
}
