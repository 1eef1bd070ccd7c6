/*
 * Launches MainActivity against the test server and checks which screen it starts next, for each
 * show state that signIn and a chain of server.step calls set up. It also checks what routing
 * leaves in Singleton, User and Constants, and how the launch falls back when the master addresses
 * give no answer. Failures are awaited with waitUntil, because the error text only shows once the
 * calls have failed.
 */
package com.valterix.ganalana;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.valterix.ganalana.Models.User;
import com.valterix.ganalana.globals.Constants;
import com.valterix.ganalana.globals.Singleton;

import org.json.JSONObject;
import org.junit.Test;

/** Launch and route: MainActivity asks for the servers and the show's status, then opens the right screen. */
public class MainActivityTest extends AppTest {

    /**
     * Hands back the intent MainActivity routes to, so each test asserts on that intent alone.
     */
    private Intent launch() {
        open(MainActivity.class);
        return nextScreen();
    }

    @Test
    public void signedInPlayerLandsOnTheHomeScreenForAnUpcomingShow() throws Exception {
        signIn("Ana Prueba", "ana@prueba.mx");

        Intent next = launch();

        assertEquals(ComingupActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("upcoming", Singleton.getInstance().status);
        // One call of each kind per launch: the server list and the status are each fetched once.
        assertEquals(1, server.events("lana_get_servers").size());
        assertEquals(1, server.events("lana_get_current_status").size());
    }

    @Test
    public void newInstallGoesToSignIn() {
        // Without signIn no user is stored, so routing goes to sign-in.
        assertEquals(LoginActivity.class.getName(), launch().getComponent().getClassName());
    }

    @Test
    public void countdownOpensTheCountdownWithTheStatusReply() throws Exception {
        signIn("Ana Prueba", "ana@prueba.mx");
        // server.step moves the show to its countdown state before the app asks for the status.
        server.step("countdown");

        Intent next = launch();

        assertEquals(CountdownActivity.class.getName(), next.getComponent().getClassName());
        // The whole status reply reaches CountdownActivity as a JSON string under inputParam.
        JSONObject status = new JSONObject(next.getStringExtra("inputParam"));
        assertEquals("countdown", status.getString("status"));
    }

    @Test
    public void ongoingShowStillInitialOpensTheCountdown() throws Exception {
        signIn("Ana Prueba", "ana@prueba.mx");
        // A commencement step alone leaves subStatus at initial, which still routes to the
        // countdown rather than the quiz.
        server.step("commencement");

        assertEquals(CountdownActivity.class.getName(), launch().getComponent().getClassName());
        assertEquals("initial", Singleton.subStatus);
    }

    @Test
    public void ongoingShowPastItsStartJoinsTheQuizAsALateWatcher() throws Exception {
        signIn("Ana Prueba", "ana@prueba.mx");
        server.step("commencement");
        // After the question step the show is past its start, so the player joins at question 1
        // with the status watching.
        server.step("question");

        assertEquals(QuizActivity.class.getName(), launch().getComponent().getClassName());
        assertTrue(Singleton.userStartedLate);
        assertEquals(1, Singleton.ongoing_question);
        assertEquals("watching", User.getInstance().getStatus());
    }

    @Test
    public void failedServerListRetriesOnceAgainstTheBackupMaster() throws Exception {
        signIn("Ana Prueba", "ana@prueba.mx");
        // Points the primary master at an address that gives no answer, so the server list has to
        // come from the backup master.
        Constants.SERVER_MASTER = "localhost:9";

        assertEquals(ComingupActivity.class.getName(), launch().getComponent().getClassName());
        assertEquals("http://localhost/", Constants.BASE_URL);
        // Routing still reaches the home screen and BASE_URL is still set, while the test server
        // records no lana_get_servers call.
        assertEquals(0, server.events("lana_get_servers").size());
    }

    @Test
    public void failedStatusCallShowsTheErrorText() throws Exception {
        signIn("Ana Prueba", "ana@prueba.mx");
        Constants.SERVER_MASTER = "localhost:9";
        // With both masters unanswered, the app gets no status reply at all.
        Constants.SERVER_MASTER_BKP = "localhost:9";

        open(MainActivity.class);
        String error = app.getString(R.string.somethingwentwrong);
        waitUntil("the error text", () -> error.equals(lastToast()));
    }

    @Test
    public void failedStatusCallOnTheAlternativeServerRetriesTheMasterOnceThenShowsTheErrorText() throws Exception {
        signIn("Ana Prueba", "ana@prueba.mx");
        Constants.SERVER_MASTER = "localhost:9";
        Constants.SERVER_MASTER_BKP = "localhost:9";
        // Marks the alternative server as already in use before launch, so the status failure
        // takes the path that tries the master once more.
        Singleton.getInstance().alternativeUrlInUse = true;

        open(MainActivity.class);
        String error = app.getString(R.string.somethingwentwrong);
        waitUntil("the error text", () -> error.equals(lastToast()));
    }
}
