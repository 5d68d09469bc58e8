/*
 * Base for the screen tests, which keeps the whole run on the test thread. The main looper is
 * idled by hand, and started services are popped from the application's shadow and handed over
 * synchronously. The local host answers on its own threads, but a latch can hold its answers back.
 * Every screen step calls run() afterwards, so posted work and started intents are done before any
 * assert.
 */
package com.elvenix.GeorgesWassouf;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * What the screen tests share: AudioService built and bound, a screen opened from the launcher's
 * row, run() handing started service intents to AudioService or to the services the test runs
 * (each intent to a fresh IntentService, as onHandleIntent), a localhost host for status pages and
 * playlists, and the taps a person makes. Closes the screens (their receivers leave the
 * LocalBroadcastManager, which outlives a test), AudioService and the host afterwards.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ScreenHarness<A extends Activity> {
    /**
     * The permission grantStorage() grants and reports back to the screen.
     */
    static final String STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";
    /**
     * SetRingtoneService extras are this prefix plus a name, as setsSound() reads them.
     */
    static final String SOUND = "com.elvenix.GeorgesWassouf.SetRingtoneService.";

    protected final Application app = RuntimeEnvironment.getApplication();
    private final Class<A> type;
    /**
     * Matched with isAssignableFrom, so a supertype listed here covers every service extending it.
     */
    private final Class<?>[] runs;
    /** The length of every track MediaPlayer opens. */
    protected int duration = 10000;
    protected AudioService service;
    protected ActivityController<A> controller;
    protected A screen;
    private final List<ActivityController<?>> opened = new ArrayList<>();
    /** Started intents of the services this test does not run. */
    protected final List<Intent> started = new ArrayList<>();
    /** The actions, last word only, handed to the services the test runs besides AudioService. */
    protected final List<String> asked = new ArrayList<>();
    /**
     * Grows across the test so each onStartCommand on the shared AudioService gets a new id.
     */
    private int startId;
    /**
     * Made by the first serve() and kept; later calls only add paths to it.
     */
    private HttpServer server;
    /** Status pages and the like answer once this opens. */
    private volatile CountDownLatch hold = new CountDownLatch(0);
    /** How many times the host was asked. */
    protected final AtomicInteger requests = new AtomicInteger();

    /** The screen the launcher opens, and the services (or their supertypes) whose intents run. */
    protected ScreenHarness(Class<A> type, Class<?>... runs) {
        this.type = type;
        this.runs = runs;
    }

    @Before
    public void bindAudioService() {
        // The lambda reads duration on each open, so a test may change duration before a track
        // loads and the player reports the new length.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(duration, 0));
        service = Robolectric.buildService(AudioService.class).create().get();
        // Binding to AudioService hands out this instance's binder, so the screens talk to the
        // same service the asserts inspect.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(null));
    }

    @After
    public void closeScreensAndServices() {
        // Released first, so no request handler is left waiting on the latch when the host stops.
        release();
        if (server != null) {
            server.stop(0);
        }
        for (ActivityController<?> each : opened) {
            each.close();
        }
        // Called directly, because the service was built without keeping its controller.
        service.onDestroy();
    }

    /** Taps the screen's row in the launcher and builds what the tap starts; runs nothing yet. */
    protected void launch(Class<? extends A> screenType) {
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The row is the screen's place in MainActivity.SCREENS; the position also serves as the
        // item id.
        int row = Arrays.asList(MainActivity.SCREENS).indexOf(screenType);
        ((ListView) launcher.findViewById(R.id.list)).performItemClick(null, row, row);
        @SuppressWarnings("unchecked")
        ActivityController<A> built = (ActivityController<A>) Robolectric.buildActivity(screenType,
                shadowOf(launcher).getNextStartedActivity()).setup();
        controller = built;
        opened.add(controller);
        screen = controller.get();
    }

    /** Opens the screen from the launcher and runs what it asks for. */
    protected void open(Class<? extends A> screenType) {
        launch(screenType);
        run();
    }

    protected void open() {
        open(type);
    }

    /** Closes the screen and opens it again from the launcher. */
    protected void reopen() {
        // The old screen is taken down through destroy before a new one opens from the launcher.
        controller.pause().stop().destroy();
        open();
    }

    /** Turns the device: the screen is made again from its saved state. */
    protected void rotate() {
        // recreate() saves state, destroys the screen and makes a new instance, so screen must be
        // read again.
        controller.recreate();
        screen = controller.get();
        run();
    }

    /** The screen goes to the background ... */
    protected void stop() {
        controller.pause().stop();
        run();
    }

    /** ... and comes back. */
    protected void restart() {
        controller.restart().resume();
        run();
    }

    /** Up in the action bar goes back to the launcher and closes the screen. */
    protected void goesUpToTheLauncher() {
        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    /** A tapped row plays: the bar shows its title, Pause and the length, the row is marked, time runs. */
    protected void tapPlays(int index, String title, int millis, String elapsed) {
        row(index).performClick();
        run();
        assertTrue(service.isPlaying());
        assertEquals(title, text(R.id.track_title));
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        // "0:10" is the default duration of 10000 ms as the bar shows it.
        assertEquals("0:10", text(R.id.time_total));
        assertTrue(row(index).isActivated());
        // Moves the main looper's clock, running the time updates that fall due in that span.
        idleFor(millis);
        assertEquals(elapsed, text(R.id.time_current));
    }

    /** Paused, the bar offers Play and the elapsed time blinks. */
    protected void blinksWhilePaused() {
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        View elapsed = screen.findViewById(R.id.time_current);
        int before = elapsed.getVisibility();
        idleFor(500);
        assertTrue(before != elapsed.getVisibility());
    }

    /** Play, Pause, Play, Next and Previous drive AudioService from the track first; the seek bar seeks. */
    protected void buttonsDriveThePlayer(String first, String next, int seekTo, String time) {
        // Each click is followed by run(), so the intents the buttons start reach AudioService
        // before the check.
        click(R.id.play);
        assertEquals(first, service.getCurrentItem().title);
        click(R.id.pause);
        assertTrue(service.isPaused());
        click(R.id.play);
        assertTrue(service.isPlaying());
        click(R.id.next);
        assertEquals(next, text(R.id.track_title));
        click(R.id.prev);
        assertEquals(first, service.getCurrentItem().title);
        seek(seekTo);
        assertEquals(seekTo, service.getPosition());
        assertEquals(time, text(R.id.time_current));
    }

    /** Setting a sound first asks, by dialogs, to allow changing system settings, then for storage. */
    protected void allowedByDialogs() {
        ok("To set a sound, allow the app to change system settings.");
        allowSettings();
        ok("To set a sound, the app saves the track to storage and needs your permission to do so.");
    }

    /** Runs posted work and hands the started intents to their services, until all is done. */
    protected void run() {
        // Idles first so that work the last step posted can start services. Each delivery may
        // start more, so the loop goes on until the application has none left to pop.
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            deliver(intent);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Hands one started intent to its service, or keeps it in started when the test does not run it. */
    @SuppressWarnings("unchecked")
    protected void deliver(Intent intent) {
        Class<?> target;
        try {
            target = Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            // An unknown class fails the test as an AssertionError rather than as a checked
            // exception every caller would have to declare.
            throw new AssertionError(e);
        }
        if (target == AudioService.class) {
            // Started intents go to the bound instance, not a new one, so playback state carries
            // across the test.
            service.onStartCommand(intent, 0, ++startId);
            return;
        }
        for (Class<?> run : runs) {
            // The first matching entry wins; the last dotted word of the action goes to asked,
            // "null" when the intent has no action.
            if (run.isAssignableFrom(target)) {
                String action = String.valueOf(intent.getAction());
                asked.add(action.substring(action.lastIndexOf('.') + 1));
                // A new IntentService per intent, whose onHandleIntent runs here on the test
                // thread; whatever it starts is popped on the next pass of run().
                Robolectric.buildIntentService((Class<? extends IntentService>) target, intent).create().handleIntent();
                return;
            }
        }
        started.add(intent);
    }

    protected void idleFor(int millis) {
        // Runs what falls due within the span, advancing the main looper's clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    protected void click(int id) {
        screen.findViewById(id).performClick();
        run();
    }

    /** Picks the item of the options menu. */
    protected void menu(int id) {
        shadowOf(screen).clickMenuItem(id);
        run();
    }

    protected Menu options() {
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
    }

    /** Whether the options menu, made again, shows the item checked. */
    protected boolean checked(int id) {
        // The menu is rebuilt on the looper, so the looper is idled before the item is read.
        screen.invalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        return options().findItem(id).isChecked();
    }

    /** The text the screen last handed to a share. */
    protected String shared() {
        // Pops the next started activity; an earlier unrelated start would be read first and fail
        // the action check.
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** Drags the seek bar to the position. */
    protected void seek(int millis) {
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // Calls the listener as a drag would, with fromUser true; setProgress would report false.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, millis, true);
        run();
    }

    /** The shuffle or repeat mode the screens keep. */
    protected String mode(String key) {
        // The screens keep the modes in the preferences named after AudioActivity; null when
        // unset.
        return app.getSharedPreferences("com.elvenix.GeorgesWassouf.AudioActivity", Context.MODE_PRIVATE).getString(key, null);
    }

    /** The track list, as laid out on the screen. */
    protected RecyclerView list() {
        // Idled first so pending layout has run and the rows exist.
        shadowOf(Looper.getMainLooper()).idle();
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    /** The row, scrolled to as a person would. */
    protected View row(int index) {
        list().scrollToPosition(index);
        // list() idles again after scrolling so the row gets laid out;
        // findViewHolderForAdapterPosition gives null for a row not laid out.
        return list().findViewHolderForAdapterPosition(index).itemView;
    }

    protected AudioItem item(int index) {
        return (AudioItem) ((PlaylistAdapter) list().getAdapter()).getItem(index);
    }

    protected String text(int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Long-presses the row and chooses the item titled so (none: closes the menu); gives the items offered. */
    protected List<String> choose(int index, String item) {
        assertTrue(row(index).performLongClick());
        // The long press must open an AlertDialog; items are compared by their string form.
        android.app.AlertDialog menu = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = menu.getListView();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < items.getCount(); i++) {
            titles.add(String.valueOf(items.getItemAtPosition(i)));
        }
        if (item == null) {
            menu.dismiss();
        } else {
            assertTrue(item + " is not in " + titles, titles.contains(item));
            items.performItemClick(null, titles.indexOf(item), 0);
        }
        // run() follows either choice, so what the item started is delivered.
        run();
        return titles;
    }

    /** Lets the track info lookup (if any) finish and gives the dialog that shows what it found. */
    protected View lookedUp(AsyncTask<?, ?, ?> lookup) throws Exception {
        // Released first so the host answers the lookup; get waits at most 20 s for the task, then
        // run() delivers what it posted to the main looper.
        release();
        if (lookup != null) {
            lookup.get(20, SECONDS);
        }
        run();
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    /** Presses OK in the dialog that says the message. */
    protected void ok(String message) {
        // The latest dialog must be a support AlertDialog that shows exactly this message.
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(message, text(dialog.getWindow().getDecorView(), android.R.id.message));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run();
    }

    /** Whether the app may change system settings (an AppOpsManager mode). */
    protected void writeSettings(int mode) {
        // Sets the write-settings operation for this process's uid and the app's package.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), mode);
    }

    /** The screen has sent the person to the system settings; they allow it and come back. */
    protected void allowSettings() {
        // The screen must have started the write-settings screen for a result. The result comes
        // back with that same intent, so the screen gets it under its own request code.
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
    }

    /** The person grants the storage permission the screen last asked for. */
    protected void grantStorage() {
        shadowOf(app).grantPermissions(STORAGE);
        // Answers the request code of the screen's last request, as the system would after its
        // dialog.
        screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode,
                new String[] {STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
        run();
    }

    /** The next SetRingtoneService intent the screen started sets the track of the folder as that sound. */
    protected void setsSound(String title, String folder, int ringtoneType) {
        // Takes the oldest intent kept in started, so calls check the sound intents in the order
        // the screen started them.
        Intent set = started.remove(0);
        assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
        assertEquals(title, ((AudioItem) set.getParcelableExtra(SOUND + "AUDIO_ITEM")).title);
        assertEquals(folder, set.getStringExtra(SOUND + "AUDIO_FOLDER"));
        assertEquals(ringtoneType, set.getIntExtra(SOUND + "RINGTONE_TYPE", 0));
    }

    /**
     * Serves the page (404 while it is null) at the path on a localhost host, on the port (0: any
     * free one; a taken one is waited for), answering only while nothing is held; gives the host.
     */
    protected String serve(int port, String path, Supplier<String> page) throws Exception {
        // Creates the host once. A BindException on a taken port retries every 100 ms, up to 300
        // times (about 30 s), then rethrows. Once the host exists, the port argument is not used
        // again.
        for (int wait = 0; server == null; wait++) {
            try {
                server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            } catch (BindException taken) {
                if (wait == 300) {
                    throw taken;
                }
                Thread.sleep(100);
            }
            if (server != null) {
                server.start();
            }
        }
        server.createContext(path, exchange -> {
            // Each request is counted, then waits on whatever latch hold has at that moment, for
            // at most 20 s; after a timeout it answers anyway.
            requests.incrementAndGet();
            try {
                hold.await(20, SECONDS);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            // The page is asked for on each request, so a test can change what is served; null
            // answers 404 with length -1, meaning no body.
            String text = page.get();
            byte[] body = text == null ? new byte[0] : text.getBytes("UTF-8");
            exchange.sendResponseHeaders(text == null ? 404 : 200, text == null ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        // The bound port, which differs from the argument when that was 0.
        return "http://localhost:" + server.getAddress().getPort();
    }

    /** The host holds its answers until release(). */
    protected void hold() {
        // The field is volatile, so handler threads, which read it per request, see the new closed
        // latch.
        hold = new CountDownLatch(1);
    }

    protected void release() {
        // Opens the latch; on an already open one it does nothing.
        hold.countDown();
    }
}
