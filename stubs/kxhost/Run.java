// The host of a run (the phone's part): starts the server stand-in on its data file, reads console
// lines from standard input, then opens MicroEmulator with the remaining arguments.
//   key <code>                          a homescreen key (2 left soft, 3 right soft, 7 clear, 9 up,
//                                        13 down, 15 left, 11 right, 70 centre)
//   CONFIG <account> <password> <autorun 0|1> <interval s>
//   SESSION <uid> <verify> <url>
//   UPDATE_STATUS <name> <status> <time> [avatar.png]
//   SHOW_MESSAGE a b c d e f
//   REFRESH | STOP | UPGRADE | START    other requests of the main application
//   event <seconds> <summary>           a calendar event
package kxhost;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import javax.microedition.pim.Event;
import javax.microedition.pim.EventList;

import com.sonyericsson.homescreen.Homescreen;

public class Run {
    public static void main(String[] args) throws Exception {
        new Server(new File(args[0])).start(80);
        new File(System.getProperty("user.home"), ".microemulator/filesystem/c:/other").mkdirs();
        Thread console = new Thread() {
            public void run() {
                try {
                    BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
                    String line;
                    while ((line = in.readLine()) != null) {
                        try {
                            command(line.trim().split("\\s+"));
                        } catch (Exception e) {
                            System.out.println("[console] " + e);
                        }
                    }
                } catch (Exception e) {
                    System.out.println("[console] " + e);
                }
            }
        };
        console.setDaemon(true);
        console.start();
        org.microemu.app.Main.main(Arrays.copyOfRange(args, 1, args.length));
    }

    static void command(String[] w) throws Exception {
        if (w[0].equals("key")) {
            System.out.println("[homescreen] key " + w[1] + (Homescreen.instance.press(Integer.parseInt(w[1])) ? "" : " not claimed"));
        } else if (w[0].equals("event")) {
            EventList.events.addElement(new Event(Long.parseLong(w[1]) * 1000, String.join(" ", Arrays.copyOfRange(w, 2, w.length))));
        } else if (w[0].equals("CONFIG")) {
            MainApp.send(w[0], MainApp.config(w[1], w[2], w[3].equals("1"), Integer.parseInt(w[4])));
        } else if (w[0].equals("SESSION")) {
            MainApp.send(w[0], MainApp.session(w[1], w[2], w[3]));
        } else if (w[0].equals("UPDATE_STATUS")) {
            MainApp.send(w[0], MainApp.profile(w[1], w[2], w[3], w.length > 4 ? Files.readAllBytes(Paths.get(w[4])) : null));
        } else if (w[0].equals("SHOW_MESSAGE")) {
            int[] counts = new int[w.length - 1];
            for (int i = 1; i < w.length; i++) {
                counts[i - 1] = Integer.parseInt(w[i]);
            }
            MainApp.send(w[0], MainApp.counts(counts));
        } else if (w[0].length() > 0) {
            MainApp.send(w[0], null);
        }
    }
}
