package com.valterix.ganalana;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * The README's start command (not part of the test run): launches MainActivity against the
 * stand-in server, follows the screens it opens, signing in on a new install with the name and
 * email given as -Dname and -Demail, and prints the screens it reaches with their texts. -Dshow
 * moves the show first (countdown, commencement, question...).
 */
public class StartApp extends AppTest {

    @Test
    public void start() throws Exception {
        String show = System.getProperty("show", "");
        if (!show.isEmpty()) {
            server.step(show);
        }
        List<Activity> screens = new ArrayList<>();
        Activity screen = open(MainActivity.class);
        screens.add(screen);
        for (int hops = 0; hops < 6; hops++) {
            if (screen instanceof LoginActivity) {
                ((EditText) screen.findViewById(R.id.editName)).setText(System.getProperty("name", "Ana Prueba"));
                ((EditText) screen.findViewById(R.id.editEmail)).setText(System.getProperty("email", "ana@prueba.mx"));
                ((LoginActivity) screen).loginClicked(null);
            }
            try {
                waitUntil("the next screen", () -> shadowOf(app).peekNextStartedActivity() != null, 5);
            } catch (AssertionError stays) {
                break;
            }
            Intent next = shadowOf(app).getNextStartedActivity();
            screen = follow(next);
            screens.add(screen);
        }
        for (Activity each : screens) {
            System.out.println("== " + each.getClass().getSimpleName() + (each.isFinishing() ? " (closed)" : ""));
            if (!each.isFinishing()) {
                System.out.println(texts(each));
            }
        }
    }
}
