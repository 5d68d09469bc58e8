/*
 * Drives the app in Robolectric through ScreenHarness, from which app and run() are inherited.
 * Before each test, a loopback HTTP server is bound to the fixed port 8765 and maps request paths
 * onto files under stubs/host; after the test it is stopped. The test resolves the launcher
 * activity from the package manager and renders it. When the start.title property is set, it
 * clicks that row and renders the activity the click started.
 */
package com.elvenix.GeorgesWassouf;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.IntentService;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the program as the Android launcher does: the manifest's launcher activity, its texts
 * printed and a screenshot written to target/start.png. With -Dstart.title=TITLE it taps that
 * row and does the same for the screen that opens (target/screen.png). While it runs, the files
 * under stubs/host stand in for the tracks' host at http://localhost:8765/. Kept out of the plain
 * test run; the README says how to run it.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start extends ScreenHarness<Activity> {
    public Start() {
        super(Activity.class, IntentService.class);
    }

    private HttpServer host;

    @Before
    public void serveTheHost() {
        try {
            // The port is fixed because the tracks' URLs name localhost:8765. Binding fails if
            // another process already holds it.
            host = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8765), 0);
        } catch (IOException taken) {
            System.out.println("port 8765 is taken (" + taken.getMessage() + "): the tracks' host is not served");
            return;
        }
        host.createContext("/", exchange -> {
            // The URI path is resolved under stubs/host; for example, GET /a/t.mp3 reads
            // stubs/host/a/t.mp3.
            File file = new File("stubs/host", exchange.getRequestURI().getPath());
            byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : null;
            // A length of -1 tells HttpServer that the 404 has no body; otherwise the exact file
            // length is sent.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (body != null) {
                    out.write(body);
                }
            }
        });
        host.start();
    }

    @After
    public void stopTheHost() {
        if (host != null) {
            host.stop(0);
        }
    }

    @Test
    public void start() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        // Takes the first activity that answers MAIN/LAUNCHER in this package; get(0) throws if
        // the manifest declares none.
        String name = app.getPackageManager().queryIntentActivities(main, 0).get(0).activityInfo.name;
        // setup() carries the activity through create, start, resume and visible, so its views are
        // laid out before show measures and draws them.
        Activity launcher = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), main).setup().get();
        show(launcher, "target/start.png");
        String title = System.getProperty("start.title");
        // With no title, or an empty one, only the launcher screen is captured.
        if (title == null || title.isEmpty()) {
            return;
        }
        ListView list = (ListView) launcher.findViewById(R.id.list);
        for (int i = 0; i < list.getCount(); i++) {
            // Rows are matched by equals against the adapter's item, so a row matches only when
            // its item is that exact string.
            if (title.equals(list.getItemAtPosition(i))) {
                list.performItemClick(list.getChildAt(i), i, i);
                // Robolectric records the intent the click starts instead of launching it. The
                // intent is built into an activity by hand with the same setup.
                Intent next = shadowOf(launcher).getNextStartedActivity();
                Activity screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
                run();
                show(screen, "target/screen.png");
                return;
            }
        }
        throw new AssertionError("no row titled " + title);
    }

    private static void show(Activity activity, String png) throws Exception {
        View root = activity.getWindow().getDecorView();
        System.out.println("== " + activity.getClass().getSimpleName());
        print(root);
        // The bitmap takes the decor view's laid-out size; createBitmap throws when the width or
        // height is zero.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + png);
    }

    private static void print(View view) {
        // Views that are invisible or gone are skipped with all their children, so only what shows
        // on screen is printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Texts print depth first in child order, roughly the screen's top-to-bottom reading
        // order.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
