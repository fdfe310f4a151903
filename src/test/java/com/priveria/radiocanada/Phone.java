package com.priveria.radiocanada;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.github.amlcurran.showcaseview.ShowcaseView;
import com.priveria.radiocanada.database.DBController;
import com.priveria.radiocanada.player.PlayerService;
import com.squareup.picasso.PicassoProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import webapi.ApiServer;

/**
 * The phone around the app, for the tests and the start: the web API stand-in on api_domain's
 * port, and the system's part of what the app asks for (its providers, the activities and the
 * service it starts, the binding to that service) and no more.
 */
public class Phone {
    /**
     * Read relative to the working directory; data() copies this folder and shipped() reads from
     * it.
     */
    public static final File DATA = new File("stubs/api/data");
    /**
     * Static: one server per process, since every server listens on the same port and api() stops
     * the old one first.
     */
    private static ApiServer api;

    public final Application app = RuntimeEnvironment.getApplication();
    public ActivityController<SplashActivity> splash;
    public ActivityController<MainActivity> main;
    public final ServiceController<PlayerService> player = Robolectric.buildService(PlayerService.class);
    /**
     * True between an onCreate and its onDestroy, so repeated starts create the service only once.
     */
    private boolean playerCreated = false;
    /**
     * Counts up from 1 with each start the phone delivers.
     */
    private int startId = 0;
    /** Intents of other apps that the app started (store, browser, chooser, home screen). */
    public final List<Intent> others = new ArrayList<>();

    public Phone() {
        try {
            // One process, one DBController: a new one for each new phone.
            Field instance = DBController.class.getDeclaredField("instance");
            instance.setAccessible(true);
            // A static field: the target is null, and null clears it, so the next phone gets a new
            // instance.
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        // Picasso's provider under the app's package name plus .com.squareup.picasso, as the app
        // would have it registered.
        Robolectric.setupContentProvider(PicassoProvider.class, app.getPackageName() + ".com.squareup.picasso");
        // Binding hands out the binder of the same service that idle() starts, so screens and
        // tests all see one PlayerService.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PlayerService.class), player.get().onBind(null));
    }

    /** Serves the web API from a data folder (null: no server). */
    public static ApiServer api(File data) throws IOException {
        // Stopped before another is made, since two servers cannot both take port 8765.
        if (api != null)
            api.stop();
        api = null;
        if (data != null) {
            api = new ApiServer(8765, data);
            api.start();
        }
        return api;
    }

    /** A copy of the shipped data, with one file replaced. */
    public static File data(String file, String content) throws IOException {
        File dir = Files.createTempDirectory("api").toFile();
        // A missing DATA folder makes listFiles() return null and this loop throw.
        for (File f : DATA.listFiles())
            Files.copy(f.toPath(), new File(dir, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        // Written after the copy, so it replaces the shipped file of that name, or adds one.
        Files.write(new File(dir, file).toPath(), content.getBytes("UTF-8"));
        return dir;
    }

    /** The text of a shipped data file. */
    public static String shipped(String file) throws IOException {
        return new String(Files.readAllBytes(new File(DATA, file).toPath()), "UTF-8");
    }

    /** Taps the app's launcher icon. */
    public SplashActivity launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, SplashActivity.class);
        // setup() takes the activity through create, start, resume and on to visible.
        splash = Robolectric.buildActivity(SplashActivity.class, intent).setup();
        idle();
        return splash.get();
    }

    /** Taps the consent dialog's button. */
    public void consent() {
        ShadowDialog.getLatestDialog().findViewById(R.id.gdpr_dialog_btn).performClick();
        idle();
    }

    /** A new user's first start, up to the main screen. */
    public MainActivity start() {
        launch();
        consent();
        return waitForMain();
    }

    /** Waits for the main screen and for the splash to finish, which closes the database first. */
    public MainActivity waitForMain() {
        waitFor(() -> main != null && splash.get().isFinishing(), 25000);
        return main.get();
    }

    /** Lets real time run, the main thread doing its work, until the check holds. */
    public boolean waitFor(BooleanSupplier check, long millis) {
        // Bound by the clock, not a count of rounds, because each idle() takes real time.
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
            idle();
            if (check.getAsBoolean())
                return true;
            try {
                // Real sleep gives other threads (the app's network calls, the API server) time to
                // answer between rounds.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        return false;
    }

    /** Runs what is due on the main thread, and the system's part of what the app asked for. */
    public void idle() {
        // Repeats until a round starts nothing, since a new activity or service may start more in
        // its own setup.
        boolean more = true;
        while (more) {
            more = false;
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                // Called directly: the controller's calls would run the main thread first.
                if (!playerCreated)
                    player.get().onCreate();
                playerCreated = true;
                player.get().onStartCommand(intent, 0, ++startId);
                more = true;
            }
            while ((intent = shadowOf(app).getNextStoppedService()) != null) {
                // A stop for a service never created is dropped.
                if (playerCreated)
                    player.get().onDestroy();
                playerCreated = false;
                more = true;
            }
            while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
                // An intent without a component, such as a browser's VIEW, counts as another
                // app's.
                String started = intent.getComponent() == null ? "" : intent.getComponent().getClassName();
                if (started.equals(MainActivity.class.getName())) {
                    // The old splash gets its end only if it finished; one still running is left
                    // as it is.
                    close(splash);
                    main = Robolectric.buildActivity(MainActivity.class, intent).setup();
                } else if (started.equals(SplashActivity.class.getName())) {
                    close(splash);
                    splash = Robolectric.buildActivity(SplashActivity.class, intent).setup();
                } else {
                    others.add(intent);
                }
                more = true;
            }
            // A started service gets its start before the binding's connection, as on a phone.
            // The main thread's clock moves on a little, so that screens are drawn.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            // The clock's move may have started more; another round picks them up.
            more |= shadowOf(app).peekNextStartedService() != null || shadowOf(app).peekNextStartedActivity() != null;
        }
    }

    /** The system's end of an activity that finished. */
    private static void close(ActivityController<?> activity) {
        // A null controller or an activity still running is left alone.
        if (activity != null && activity.get().isFinishing())
            activity.pause().stop().destroy();
    }

    /** Ends the phone's activities, as when the process goes. */
    public void shutdown() {
        // Skips screens never built or already destroyed, so calling it twice does no harm.
        for (ActivityController<?> activity : new ActivityController<?>[]{splash, main}) {
            if (activity != null && !activity.get().isDestroyed())
                activity.pause().stop().destroy();
        }
        idle();
    }

    /** How many ShowcaseView hints a screen holds. */
    public static int showcases(View view) {
        // The view itself plus every descendant, so nested hints count too.
        int count = view instanceof ShowcaseView ? 1 : 0;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                count += showcases(((ViewGroup) view).getChildAt(i));
        return count;
    }

    /**
     * Throws ClassCastException when the id is not a TextView, NullPointerException when no view
     * has it.
     */
    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
