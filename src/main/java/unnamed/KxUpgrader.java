/*
 * Upgrades an installed application over HTTP. performUpgrade builds a query URL from the
 * KXUpgradeURL property (or a built-in base), the installed MIDlet-Version, the device model and
 * the platform string, then resolveRedirect follows HTTP redirects until a .jad or .jar location
 * appears. installFromUrl derives the matching JAD and JAR URLs from that location, downloads both
 * and feeds them to the com.sonyericsson.ams Installer through copyStream. Network mode 0 makes
 * both steps fail, mode 1 connects directly, and any other mode sends requests to
 * HttpFetcher.gateway. Small helpers create, test and delete an "UPGRADE" record store and look up
 * the version or running state of a given MIDlet class.
 */
package unnamed;

import com.sonyericsson.ams.Application;
import com.sonyericsson.ams.ApplicationManager;
import com.sonyericsson.ams.Installer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.HttpConnection;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class KxUpgrader {

    /**
     * Sent as User-Agent on every request, in both direct and gateway modes.
     */
    private static String userAgent = "Profile/MIDP-2.1 Configuration/CLDC-1.1";
    /**
     * Holds the last query URL built by performUpgrade, which the resolve attempts in the same run
     * all reuse.
     */
    private static String upgradeUrl = null;
    private static String savedVersion =null;


    /**
     * Opens the UPGRADE record store with create set, so it exists afterwards, then closes it
     * again; returns false if either the open or the close throws.
     */
    public static boolean createUpgradeStore() {
        RecordStore recStore = null;

        try {
            recStore = RecordStore.openRecordStore("UPGRADE", true);
        } catch (Exception sle) {
            System.out.println("Can't create UPGRADE recordstroe for upgrade!");
            return false;
        }

        try {
            recStore.closeRecordStore();
        } catch (Exception sle) {
            return false;
        }

        return true;
    }

    /**
     * Opening with create set to false throws when the store does not exist, which is how absence
     * is detected; true means it opened and closed without error.
     */
    public static boolean hasUpgradeStore() {
        RecordStore recStore = null;

        try {
            recStore = RecordStore.openRecordStore("UPGRADE", false);
        } catch (Exception sle) {
            return false;
        }

        try {
            recStore.closeRecordStore();
        } catch (Exception sle) {
            return false;
        }
        return true;
    }


    /**
     * Any exception is swallowed, including the one thrown when no UPGRADE store exists, so
     * calling this on a missing store has no effect.
     */
    public static void deleteUpgradeStore() {
        try {
            RecordStore.deleteRecordStore("UPGRADE");
        } catch (Exception sle) {
        }
    }

    //returns the MIDlet-Version of the installed Kx application, or null
    private static String  getInstalledVersion(boolean isMain) {
        // Scans every installed application and returns the version of the first one whose entry
        // point class name matches exactly; later matches are ignored.
        ApplicationManager am = ApplicationManager.getApplicationManager();
        Application[] alist = am.getApplications();
        for (int i = 0; i < alist.length; i++) {
            String targetMIDlet = isMain ? "com.sonyericsson.kx.KxMIDlet" : "com.sonyericsson.kx.KxHSMIDlet";
            Application.EntryPoint[] entries = alist[i].getEntryPoints();
            for (int j = 0; j < entries.length; j++) {
                if (targetMIDlet.equals(entries[j].className)) {
                    System.out.println(targetMIDlet +  "  found, version:" +alist[i].getProperty("MIDlet-Version"));
                    return alist[i].getProperty("MIDlet-Version");
                }
            }
        }

        return null;
    }

    /**
     * Uses the same scan as getInstalledVersion but reports whether the first matching application
     * is running; it returns false when no application has that entry point.
     */
    public static boolean isKxStarted(boolean isMain) {
        ApplicationManager am = ApplicationManager.getApplicationManager();
        Application[] alist = am.getApplications();
        for (int i = 0; i < alist.length; i++) {
            String targetMIDlet = isMain ? "com.sonyericsson.kx.KxMIDlet" : "com.sonyericsson.kx.KxHSMIDlet";
            Application.EntryPoint[] entries = alist[i].getEntryPoints();
            for (int j = 0; j < entries.length; j++) {
                if (targetMIDlet.equals(entries[j].className)) {
                    System.out.print(targetMIDlet +  "  found, start:" +alist[i].isStarted());
                    return alist[i].isStarted();
                }
            }
        }

        return false;
    }

    //perform the upgrade:
    public static  boolean performUpgrade(int upgradeMode, MIDlet midl, int networkMode)  {
        boolean bret = false;
        // This is a constant true, so the version lookup and the kxopt value below always take the
        // main-MIDlet branch.
        final boolean DOWNLOAD_MAIN = true;


        //build upgradeUrl
        StringBuffer buffer = new StringBuffer();
        String url = midl.getAppProperty("KXUpgradeURL");
        // An absent or empty KXUpgradeURL property falls back to the built-in base URL.
        buffer.append( (url != null && url.length()!= 0 )? url :"http://m.vendor.example/app");
        buffer.append('?');

        //append current version
        buffer.append("ver=");
       // If there is no installed version, the URL carries an empty ver= rather than leaving the
       // parameter out.
       if (DOWNLOAD_MAIN)  {
           String ver = getInstalledVersion(true);
           if (ver!=null)
                buffer.append(ver);
        }
        else {
            String ver = getInstalledVersion(false);
            if (ver!=null)
                buffer.append(ver);
        }

       if (DOWNLOAD_MAIN) {
            buffer.append("&kxopt=main");
       }
       else
       {
           buffer.append("&kxopt=hs");
       }

        buffer.append("&model=");
        String model = System.getProperty("microedition.platform");
        int index;
        // Keeps the text before the first '/', so a platform "ABC/R1" yields "ABC"; when there is
        // no '/', or it sits at position 0, the default name is sent.
        buffer.append((model != null && (index = model.indexOf("/")) > 0) ? model.substring(0, index) : "Norika");


        buffer.append("&plt=");
        String platform = System.getProperty("com.sonyericsson.java.platform");
        buffer.append(platform!=null?platform:"JP-8.4.2");


        String newUrl= buffer.toString();
       System.out.println(newUrl);
        upgradeUrl = newUrl;

        // Resolving and installing are each tried up to three times; a failed resolve returns null
        // and a failed install returns false.
        if (upgradeUrl!= null ) {
            newUrl = resolveRedirect(upgradeUrl, networkMode);
            if (newUrl== null) {
                    newUrl = resolveRedirect(upgradeUrl, networkMode);
            }
            if (newUrl== null) {
                newUrl = resolveRedirect(upgradeUrl, networkMode);
            }
            if (newUrl == null) {
                return false;
            }
            bret = installFromUrl(newUrl, networkMode);
            if (!bret) {
                bret = installFromUrl(newUrl, networkMode);
            }
            if (!bret) {
                bret = installFromUrl(newUrl, networkMode);
            }
        }

        return bret;


    }


    /**
     * Returns the first Location value that ends in .jad or .jar, following other redirects
     * recursively. It returns null for mode 0, for a status other than 301, 302 or 307, and for
     * any exception along the way.
     */
    private static String resolveRedirect(String url, int networkMode) {
        if (networkMode==0)
            return null;
        //every mode except 1 goes through the WAP gateway, naming the real host in X-online-Host
        boolean runMode = networkMode != 1;
        String czHost = null;

        String reqUrl;
        if (runMode)  {
            // The real host is kept for X-online-Host, with :80 added when no port is given, so
            // "m.vendor.example" becomes "m.vendor.example:80"; the request itself goes to the
            // gateway with the part of the URL that HttpFetcher.substringAfter returns.
            czHost= HttpFetcher.substringBetween(url,"http://","/");
            if (czHost.indexOf(":") < 0)
                czHost = czHost + ":80";
            reqUrl= new StringBuffer().append("http://" + HttpFetcher.gateway + "/").append(HttpFetcher.substringAfter(url, "/",10) ).toString();
        } else {
            reqUrl = url;
        }
        SocketHttpConnection  hc = null;
        OutputStream out = null;
        InputStream in = null;
        int ret = 0;
        String czlocation = null;

        try {
            hc=  SocketHttpConnection.open(reqUrl);
           // Headers and method must be set here, before any stream is opened, because an
           // HttpConnection accepts them only in its setup state.
           if (runMode) {
                hc.setRequestProperty("User-Agent", userAgent);
                hc.setRequestProperty("X-online-Host", czHost);
                hc.setRequestProperty("Accept", "*/*");
            } else {
               hc.setRequestProperty("User-Agent", userAgent);
           }
            hc.setRequestMethod(HttpConnection.GET);

            // Opening and flushing the output stream, then opening the input stream, moves the
            // connection out of setup before the status code is read.
            out = hc.openOutputStream();
            out.flush();

            in = hc.openInputStream();

            ret = hc.getResponseCode();
            System.out.println("HTTP status code:" +ret);

            //only redirects lead to a download location
            if (ret != 307 && ret != 301 && ret != 302)
                return null;
            closeQuietly(hc, in, out);
            czlocation=hc.getHeaderField("Location");
            if (!czlocation.endsWith(".jad") &&  !czlocation.endsWith(".jar")   )// not a jad/jar yet, follow it
            {
              czlocation = resolveRedirect(czlocation, networkMode); //recursive
            }
        } catch (Exception e) {
             // A null Location, a failed recursive hop and a network error all end here and yield
             // null.
             czlocation = null;
        } finally {
            closeQuietly(hc, in, out);
        }
        return czlocation;
    }

    /**
     * Closes the input, then the output, then the connection, ignoring each exception so that
     * every non-null one still gets a close attempt.
     */
    private static void closeQuietly(HttpConnection hc,  InputStream in, OutputStream out) {
        if (in != null) {
            try {
                in.close();
            } catch (Exception e) {
            }
        }

        if (out != null) {
            try {
                out.close();
            } catch (Exception e) {
            }
        }

        if (hc != null) {
            try {
                hc.close();
            } catch (Exception e) {
            }
        }
    }

    //去路径
    private static String getFileName(String fileName) {
        return fileName.substring(fileName.lastIndexOf('/') + 1);
    }

    /**
     * Always flushes and closes out when done, so the caller's stream is used up here; read errors
     * are swallowed and end the copy early with whatever was already written.
     */
    private static void copyStream(InputStream in, OutputStream out, int nLen) throws IOException {
        int bufferSize = 1024;
        int nReadCnt = 0;
        int nTotal = 0;
        if (nLen == 0)  //can't find the content_length, read the stream until it ends
        {
            try {
                while (true) {
                    // Copies one byte at a time; nLen is reused as the running count for the log
                    // line.
                    nReadCnt = in.read();
                    if (nReadCnt == -1) {
                        break;
                    }
                    nLen++;
                    out.write(nReadCnt);
                }
            }catch (Exception e) {
            }
            System.out.println("nLen="+nLen);
        } else 	{  //read at most nLen bytes
            byte[] buffer = new byte[bufferSize];
            try {
                // Each read asks for the remaining bytes, capped at the buffer size: with nLen
                // 2500 the requests are 1024, 1024, then 452, and the loop stops once nTotal
                // reaches nLen or the stream ends.
                while ((nReadCnt = in.read(buffer, 0, nLen - nTotal > bufferSize ? bufferSize : nLen - nTotal)) != -1) {
                    if (nReadCnt > 0) {
                        out.write(buffer, 0, nReadCnt);
                    }
                    nTotal += nReadCnt;
                    if (nTotal >= nLen) {
                        break;
                    }
                }
            }catch (Exception e) {
            }
            System.out.println("nPos="+nTotal);
        }
        out.flush();
        out.close();
        System.out.println("nLen="+nLen);
    }

    /**
     * Accepts only URLs ending in jad or jar and builds the other file's URL by swapping the last
     * four characters, so ".../app.jad" pairs with ".../app.jar"; returns false for any other URL
     * or for network mode 0.
     */
    private static boolean installFromUrl(String url,  int networkMode){
        SocketHttpConnection     hc = null;
        SocketHttpConnection     hc2 = null;
        InputStream     in1 = null;
        InputStream     in2 = null;
        OutputStream out1 = null;
        OutputStream out2 = null;
        boolean bret = true;

        int ret = 0;

        String jadUrl = null;
        String jarUrl = null;

        if (url ==null)
            return false;
        if (url.endsWith("jad")) {
            jadUrl = url;
            jarUrl = url.substring(0, url.length()-4) + ".jar";
        }
        else if (url.endsWith("jar")) {
            jarUrl = url;
            jadUrl = url.substring(0, url.length()-4) + ".jad";
        } else {
            return false;
        }

        System.out.println(jarUrl);
        System.out.println(jadUrl);
        if (networkMode==0)
            return false;

        //every mode except 1 goes through the WAP gateway, naming the real host in X-online-Host
        boolean runMode = networkMode != 1;
        String czHost = "";

        if (runMode) {
            // The host comes from the JAR URL and is used for both requests, so both files are
            // fetched from that one host.
            czHost= HttpFetcher.substringBetween(jarUrl,"http://","/");
            if (czHost.indexOf(":") < 0)
                czHost = czHost + ":80";
            jadUrl= new StringBuffer().append("http://" + HttpFetcher.gateway + "/").append(HttpFetcher.substringAfter(jadUrl, "/",10) ).toString();
            jarUrl= new StringBuffer().append("http://" + HttpFetcher.gateway + "/").append(HttpFetcher.substringAfter(jarUrl, "/",10) ).toString();
        }


        try {
            hc=  SocketHttpConnection.open(jadUrl);
            if (runMode) {
                hc.setRequestProperty("User-Agent", userAgent);
                hc.setRequestProperty("X-online-Host", czHost);
                hc.setRequestProperty("Accept", "*/*");
            } else {
                hc.setRequestProperty("User-Agent", userAgent);
            }
            hc.setRequestMethod(HttpConnection.GET);

            out1 = hc.openOutputStream();
            out1.flush();
            in1 = hc.openInputStream();

            ret = hc.getResponseCode();
            System.out.println("Open Installer");
            // An installer is obtained even when the JAD request did not return 200.
            Installer insi =  ApplicationManager.getApplicationManager().getInstaller(true);
            System.out.println("Open Installer ok");
            // Only a 200 response is copied into the installer; any other status skips the JAD and
            // goes on to the JAR.
            if (ret == 200) {
                String  contentLength = hc.getHeaderField("Content-Length");
                int  nlen = 0;
                // Two header spellings are tried, and " 2048 " trims to 2048; a missing, empty or
                // non-numeric length leaves nlen at 0, which makes copyStream read to the end of
                // the stream.
                if (contentLength == null) {
                    contentLength =  hc.getHeaderField("Content-length");
                }
                try {
                    if (contentLength != null && contentLength.length() != 0) {
                        nlen = Integer.parseInt(contentLength = contentLength.trim());
                    }
                } catch (Exception e) {
                    System.out.println( "Content-Length:" + contentLength );
                    nlen = 0;
                }
                System.out.println("Feed jad into installer:" +  nlen);
                // The installer gets only the file name, with the path removed by getFileName.
                OutputStream jadOut = insi.addJad(getFileName(jadUrl));
                KxUpgrader.copyStream(in1, jadOut,  nlen);
                System.out.println("Feed jad into installer OK");
            }

            // A second connection fetches the JAR under the same header rules as the JAD.
            hc2=  SocketHttpConnection.open(jarUrl);
            if (runMode) {
                hc2.setRequestProperty("User-Agent", userAgent);
                hc2.setRequestProperty("X-online-Host", czHost);
                hc2.setRequestProperty("Accept", "*/*");
            } else{
                hc2.setRequestProperty("User-Agent", userAgent);
            }

            hc2.setRequestMethod(HttpConnection.GET);
            out2 = hc2.openOutputStream();
            out2.flush();
            in2 = hc2.openInputStream();

            ret = hc2.getResponseCode();
            if (ret == 200) {
                // Length handling here is the same as for the JAD.
                String  contentLength = hc2.getHeaderField("Content-Length");
                int  nlen = 0;
                if (contentLength == null) {
                    contentLength =  hc2.getHeaderField("Content-length");
                }
                try {
                    if (contentLength != null && contentLength.length() != 0) {
                        nlen = Integer.parseInt(contentLength = contentLength.trim());
                    }
                } catch (Exception e) {
                    System.out.println( "Content-Length:" + contentLength );
                    nlen = 0;
                }
                System.out.println("Feed jar into installer:" +  nlen);
                OutputStream jarOut = insi.addJar(getFileName(jarUrl));
                KxUpgrader.copyStream(in2, jarOut, nlen);
                System.out.println("Feed jar into installer OK");
            }
            // Errors from start are caught separately so they can be logged before the result is
            // set to false.
            try {
                 System.out.println("start installer");
                insi.start();
                System.out.println("Installed");
            } catch (Exception e) {
                System.out.println("install app failed:" + e.getMessage());
                System.out.println("install app failed:" + e.toString());
                bret= false;
             }
        } catch (Exception e) {
            // Any other failure while fetching or copying also makes the result false.
            bret= false ;
        } finally {
            // Both connections and their streams are closed here whatever happened, with each
            // close guarded on its own.
            if (out1 != null) {
                try {
                    out1.close();
                } catch (Exception e1) {
                }
            }
            if (in1 != null) {
                try {
                    in1.close();
                } catch (Exception e2) {
                }
            }
            if (hc != null) {
                try {
                    hc.close();
                } catch (Exception e3) {
                }
            }

            if (out2 != null) {
                try {
                    out2.close();
                } catch (Exception e4) {
                }
            }
            if (in2 != null) {
                try {
                    in2.close();
                } catch (Exception e5) {
                }
            }
            if (hc2 != null) {
                try {
                    hc2.close();
                } catch (Exception e6) {
                }
            }
        }

        return bret;
    }

}
