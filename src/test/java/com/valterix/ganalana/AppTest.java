package com.valterix.ganalana;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.valterix.ganalana.Managers.Communicator;
import com.valterix.ganalana.Models.User;
import com.valterix.ganalana.globals.Constants;
import com.valterix.ganalana.globals.Singleton;
import com.valterix.ganalana.globals.Utils;

import gameserver.GameServer;

import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/**
 * Runs the app's screens under Robolectric against the stand-in server, which starts once and is
 * reset before each test, as the app would be on a fresh install.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected GameServer server;
    protected Application app;

    @Before
    public void freshInstall() {
        server = GameServer.start();
        server.reset();
        app = RuntimeEnvironment.getApplication();
        Singleton.context = app;
        User._instance = null;
        Constants.SERVER_MASTER = "localhost";
        Constants.SERVER_MASTER_BKP = "localhost";
        Singleton.getInstance().alternativeUrlInUse = false;
        Singleton.subStatus = "";
        Utils.formMasterURL();
        // Robolectric's media player knows no file: every sound plays as a short clip.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
    }

    /** Registers a player with the server, as the sign-in screen does, and keeps it as the user. */
    protected User signIn(String name, String email) throws Exception {
        JSONObject reply = server.call("lana_login", new JSONObject().put("name", name).put("email", email));
        new User(reply.getJSONObject("user"));
        User._instance = null;
        return User.getInstance();
    }

    /** Runs the main looper until the condition holds; replies and socket frames come from other threads. */
    protected void waitUntil(String what, BooleanSupplier condition) {
        waitUntil(what, condition, 15);
    }

    protected void waitUntil(String what, BooleanSupplier condition, int seconds) {
        long end = System.nanoTime() + seconds * 1_000_000_000L;
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected <T extends Activity> T open(Class<T> screen) {
        return open(screen, new Intent(app, screen));
    }

    protected <T extends Activity> T open(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /**
     * Launches the app for the signed-in player and returns the home screen once its replies (the
     * earnings and the leaderboard) are shown; the screens it opened on its own (the opt-in prompt)
     * are passed over.
     */
    protected ComingupActivity home() throws Exception {
        open(MainActivity.class);
        ComingupActivity home = (ComingupActivity) follow(nextScreen());
        waitUntil("the home screen's replies", () -> ((TextView) home.findViewById(R.id.TextNumberOfLives)).length() > 0
                && ((ListView) home.findViewById(R.id.ListOfWinners)).getAdapter() != null);
        while (shadowOf(app).getNextStartedActivity() != null) {
            // passed over
        }
        return home;
    }

    /** Hands the result of a finished screen to the screen that started it for a result, as Android would. */
    protected void returnResult(Activity caller, Intent started, Activity finished) {
        shadowOf(caller).receiveResult(started, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the next screen the app starts and returns its intent. */
    protected Intent nextScreen() {
        waitUntil("a screen to start", () -> shadowOf(app).peekNextStartedActivity() != null);
        Intent next = shadowOf(app).getNextStartedActivity();
        assertNotNull(next);
        return next;
    }

    /** Waits for the app to start this screen, passing over the other screens it starts meanwhile. */
    protected Intent started(Class<?> screen) {
        Intent[] found = new Intent[1];
        waitUntil(screen.getSimpleName(), () -> {
            for (Intent i = shadowOf(app).getNextStartedActivity(); i != null && found[0] == null;
                    i = shadowOf(app).getNextStartedActivity()) {
                if (i.getComponent() != null && i.getComponent().getClassName().equals(screen.getName())) {
                    found[0] = i;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /**
     * Drops the app's game socket and runs the main looper a task at a time (so that a timer that
     * does not wait fails here instead of holding the looper) until the server sees the app again;
     * returns the milliseconds of the app's clock that took.
     */
    protected long dropTheGameSocketAndRunUntilItReconnects() throws InterruptedException {
        Singleton.getInstance().reconnectionAttempts = 0;
        int viewers = server.viewers();

        Communicator.webSocket.cancel();
        while (Singleton.getInstance().reconnectionAttempts == 0 || server.viewers() == viewers) {
            Thread.sleep(20);
        }
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long start = SystemClock.uptimeMillis();
        for (int i = 0; i < 500 && server.viewers() < viewers; i++) {
            looper.runOneTask();
            Thread.sleep(20);
        }
        assertEquals(viewers, server.viewers());
        return SystemClock.uptimeMillis() - start;
    }

    protected static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Opens the screen that the intent names, as Android would. */
    protected Activity follow(Intent intent) throws Exception {
        Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return open(screen, intent);
    }

    protected String lastToast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** The visible texts of the screen, one a line. */
    public static String texts(Activity screen) {
        StringBuilder out = new StringBuilder();
        collect(screen.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
