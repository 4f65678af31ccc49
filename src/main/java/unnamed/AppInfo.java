/*
 * Plain mutable holder for an application's descriptor values, install flag and JAD/JAR locations.
 */
package unnamed;

public final class AppInfo {
    public String description;
    public String name;
    public String vendor;
    public String version;
    public String jadUrl;
    public boolean installed;
    public String jarUrl;
}
