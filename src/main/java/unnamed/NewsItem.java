/*
 * One news entry that fetchNews parses from an element of the 'news' array.
 */
package unnamed;

public final class NewsItem {
	public String uid;
	public String name;
	public String logo;
	public int type;
	public String intro;
	public String createTime;
}
