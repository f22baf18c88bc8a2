/*
 * The start command: the device and the script stand-in, nothing more. It starts the program in
 * Robolectric with the stand-ins (the VM stand-in, the server stand-in), boots the launcher
 * activity with an intent from the command line, plays the script's part by calling native ids
 * with their arguments on the running application (from a thread without a Looper, as the
 * script's application thread is), lets the app run a few seconds, and prints
 * what the app did. Run it as the README says; system properties:
 *   start.url      a URL to open (VIEW intent with that data)
 *   start.action   the intent's action (default: MAIN, or VIEW with a URL)
 *   start.calls    native calls, separated by ';', each "id arg arg..." ("quoted" = string)
 *                  or "download URL [http]" (the script starts a download: page server or HTTP)
 *   start.input    a file of native calls, one per line ('#' starts a comment)
 *   start.serve    a folder the server stand-in serves (one subfolder per host)
 *   start.seconds  how long the app runs after the calls (default 3)
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import com.opera.mini.CoreStandIn;
import com.opera.mini.ServerConfig;
import com.opera.mini.android.AppLauncher;

@RunWith(RobolectricTestRunner.class)
public class Start {
    private static final Pattern TOKEN = Pattern.compile("\"([^\"]*)\"|(\\S+)");
    private static int downloads;

    @Test
    public void run() throws Exception {
        String url = System.getProperty("start.url");
        String action = System.getProperty("start.action",
                url != null ? Intent.ACTION_VIEW : Intent.ACTION_MAIN);
        String serve = System.getProperty("start.serve");
        File served = serve != null ? new File(serve) : Files.createTempDirectory("served").toFile();
        ServerStandIn server = new ServerStandIn(served);
        PageServerStandIn pageServer = new PageServerStandIn();
        try {
            Intent intent = new Intent(action);
            if (url != null) {
                intent.setData(Uri.parse(url));
            } else if (Intent.ACTION_MAIN.equals(action)) {
                intent.addCategory(Intent.CATEGORY_LAUNCHER);
            }
            System.out.println("start: " + intent);
            AppLauncher.launch(intent);
            // the page server's address, read from the settings at start, pointed at its stand-in
            ServerConfig.serverUrl = pageServer.url();
            System.out.println("page server: " + ServerConfig.serverUrl);
            for (String call : calls()) {
                play(call);
            }
            long end = System.currentTimeMillis() + 1000L * Integer.getInteger("start.seconds", 3);
            while (System.currentTimeMillis() < end) {
                ShadowLooper.idleMainLooper();
                Thread.sleep(100);
            }
            report(server, pageServer);
        } finally {
            server.stop();
            pageServer.close();
        }
    }

    private static List<String> calls() throws Exception {
        List<String> calls = new ArrayList<>();
        String inline = System.getProperty("start.calls");
        if (inline != null) {
            for (String call : inline.split(";")) {
                calls.add(call);
            }
        }
        String input = System.getProperty("start.input");
        if (input != null) {
            calls.addAll(Files.readAllLines(new File(input).toPath(), StandardCharsets.UTF_8));
        }
        return calls;
    }

    private static void play(String call) {
        int hash = call.indexOf('#');
        String line = (hash >= 0 ? call.substring(0, hash) : call).trim();
        if (line.isEmpty()) {
            return;
        }
        List<Object> values = new ArrayList<>();
        Matcher m = TOKEN.matcher(line);
        while (m.find()) {
            if (m.group(1) != null) {
                values.add(m.group(1));
            } else {
                try {
                    values.add(Integer.valueOf(m.group(2)));
                } catch (NumberFormatException e) {
                    values.add(m.group(2));
                }
            }
        }
        if ("download".equals(values.get(0))) {
            // the script starts a download: through the page server, or "http" directly
            String url = (String) values.get(1);
            File target = new File(RuntimeEnvironment.getApplication().getFilesDir(),
                    url.substring(url.lastIndexOf('/') + 1));
            CoreStandIn.download(++downloads, url, target.getPath(), values.contains("http"));
            System.out.println("download " + downloads + " " + url + " -> " + target);
            return;
        }
        int id = (Integer) values.remove(0);
        try {
            List<Object> results = AppLauncher.callNative(id, values.toArray());
            List<String> shown = new ArrayList<>();
            for (Object r : results) {
                shown.add(ShadowBreamVM.describe(r));
            }
            System.out.println("native " + line + " -> " + shown);
        } catch (RuntimeException e) {
            System.out.println("native " + line + " -> " + e);
        }
    }

    private static void report(ServerStandIn server, PageServerStandIn pageServer) {
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("== the script's log (entries, events, commands with their values)");
        for (ShadowBreamVM.Call c : ShadowBreamVM.calls()) {
            System.out.println("  " + c);
        }
        System.out.println("== toasts");
        if (ShadowToast.shownToastCount() > 0) {
            System.out.println("  " + ShadowToast.shownToastCount() + " shown, the last: "
                    + ShadowToast.getTextOfLatestToast());
        }
        System.out.println("== notifications");
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            System.out.println("  " + n.extras.getCharSequence(Notification.EXTRA_TITLE) + ": "
                    + n.extras.getCharSequence(Notification.EXTRA_TEXT) + " " + n.tickerText);
        }
        System.out.println("== started activities, services and broadcasts");
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
            System.out.println("  activity " + i);
        }
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            System.out.println("  service " + i);
        }
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            System.out.println("  broadcast " + i);
        }
        System.out.println("== files written");
        list(new File(app.getApplicationInfo().dataDir), app.getApplicationInfo().dataDir.length());
        System.out.println("== requests the server stand-in answered");
        for (ServerStandIn.Request r : server.requests()) {
            System.out.println("  " + r);
        }
        System.out.println("== requests the page-server stand-in received (int slots, strings at 1000 + slot)");
        for (java.util.Map<Integer, Object> r : pageServer.requests) {
            System.out.println("  " + r);
        }
    }

    private static void list(File f, int prefix) {
        File[] children = f.listFiles();
        if (children == null) {
            System.out.println("  " + f.getPath().substring(prefix) + " (" + f.length() + " bytes)");
            return;
        }
        for (File c : children) {
            list(c, prefix);
        }
    }
}
