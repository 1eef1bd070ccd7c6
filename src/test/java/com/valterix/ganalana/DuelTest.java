/*
 * Drives the duel screens under Robolectric while the test plays the rival by calling the same
 * server endpoints under a second username, so each match, answer and payout is seen from both
 * sides. The helpers build on each other: rival adds the rival's identity to any request, and
 * startDuel queues the rival first so the app joins as player 2, then walks it through the versus
 * screen to the quiz. play alternates the app's taps with the rival's responses, question by
 * question. runUntil and runToScreen advance the main looper in half-second steps so the app's
 * timers fire between checks. The assertions read the server's recorded events.
 */
package com.valterix.ganalana;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.MobileAds;
import com.valterix.ganalana.Managers.Communicator;
import com.valterix.ganalana.Models.ChatCell;
import com.valterix.ganalana.Models.User;
import com.valterix.ganalana.globals.Constants;
import com.valterix.ganalana.globals.Singleton;

import java.time.Duration;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Duels: matchmaking against a second player that the test drives through the same endpoints, the duel, its end and chat. */
public class DuelTest extends AppTest {

    /**
     * The rival's username and display name; rival() stamps both onto every request sent in the
     * rival's place.
     */
    private static final String RIVAL = "1000000000000903", RIVAL_NAME = "Carla Núñez";

    /** Ana López of the data file, 120 pending; the rival, Carla Núñez, has 80. */
    private User signInAna() throws Exception {
        return signIn("Ana López", "ana@ejemplo.mx");
    }

    /**
     * Adds the rival's username and name to the request and sends it straight to the endpoint, so
     * the rival acts without a second app; JSONObject.put replaces any username or name already in
     * the request.
     */
    private JSONObject rival(String endpoint, JSONObject request) throws Exception {
        return server.call(endpoint, request.put("username", RIVAL).put("name", RIVAL_NAME));
    }

    /**
     * Whoever requests first waits for the other. Calling this before the app opens its wait
     * screen makes the app player 2; calling it afterwards makes the app player 1, as the first
     * test checks through the reply's player1.
     */
    private JSONObject rivalRequests(String type) throws Exception {
        return rival("duel_playrequest", new JSONObject().put("type", "playrequest").put("typeofgame", type));
    }

    /** Lets the app's timers run, half a second at a time, until the condition holds. */
    private void runUntil(String what, BooleanSupplier done) {
        waitUntil(what, () -> {
            if (done.getAsBoolean()) {
                return true;
            }
            // Runs only while the condition is still false. Advancing the looper 500 ms lets
            // posted delays and countdown timers fire, because the main looper only runs what the
            // test lets it run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            return false;
        }, 60);
    }

    private Activity runToScreen(Class<? extends Activity> screen) throws Exception {
        // Peeks without consuming the intent, so the wait succeeds only when the very next started
        // activity is the wanted screen. Any other screen queued ahead of it keeps the condition
        // false until the limit passed to waitUntil runs out.
        runUntil(screen.getSimpleName(), () -> shadowOf(app).peekNextStartedActivity() != null
                && shadowOf(app).peekNextStartedActivity().getComponent().getClassName().equals(screen.getName()));
        // Only now is the intent consumed, and follow opens the screen it names.
        return follow(shadowOf(app).getNextStartedActivity());
    }

    /** The rival waits first, so the app is matched at once as player 2 and goes on to the duel. */
    private Activity startDuel(String type) throws Exception {
        rivalRequests(type);
        open(DuelIntro2Activity.class, new Intent(app, DuelIntro2Activity.class).putExtra("typeOfGame", type));
        // The quiz is launched from the versus screen, so both intents must be consumed in this
        // order. Awaiting DuelQuizActivity directly would find the versus intent at the head of
        // the queue and never match.
        runToScreen(DuelIntro3Activity.class);
        return runToScreen(DuelQuizActivity.class);
    }

    private boolean asked(String endpoint, int order) {
        // Counts only events sent under the app's own username whose q_order, compared as a
        // string, equals the given order. The rival's events for the same question therefore never
        // match.
        return server.events(endpoint).stream().anyMatch(e -> e.optString("username").equals(User.getInstance().username)
                && e.optString("q_order").equals(Integer.toString(order)));
    }

    /** Plays the five questions: the app taps its answers, the rival sends its own (late for the first). */
    private void play(Activity quiz, String duelId, int[] mine, int[] theirs) throws Exception {
        // Maps an answer number from 1 to 3 to its view; mine[k - 1] - 1 turns answer 3 into index
        // 2.
        int[] answer = {R.id.textR1, R.id.textR2, R.id.textR3};
        for (int k = 1; k <= 5; k++) {
            String shown = k + "/5";
            // Waits for the counter to read k/5 before tapping, so each tap lands on the question
            // it is meant for.
            runUntil("question " + shown, () -> text(quiz, R.id.textQuestionNr).equals(shown));
            quiz.findViewById(answer[mine[k - 1] - 1]).performClick();
            // A final copy of k for the lambda below, which cannot capture the loop variable.
            int order = k;
            if (k == 1) {
                // On the first question only, the rival holds back until the app has asked for
                // question 2, so the app is seen waiting on a late rival before the rival's
                // response arrives.
                runUntil("the app to wait for its rival", () -> asked("duel_form_next_question", 2));
            }
            // The rival's answer to question k goes straight to the endpoint, with the duel id
            // taken from the quiz intent.
            rival("duel_treat_response", new JSONObject().put("duel_id", duelId).put("q_order", k).put("chosen", theirs[k - 1]));
            // The loop moves on only once the app's own response to this question is recorded,
            // which keeps the two players in step.
            runUntil("answer " + k, () -> asked("duel_treat_response", order));
        }
    }

    @Test
    public void aPlayRequestWaitsForASecondPlayerAndBothReachTheVersusScreen() throws Exception {
        User me = signInAna();
        // Picks a friendly duel and accepts it on the next screen; follow opens each started
        // intent, so the chain reaches the wait screen.
        open(DuelIntro0Activity.class).friendlyClicked(null);
        ((DuelIntro1Activity) follow(nextScreen())).acceptClicked(null);
        Activity waiting = follow(nextScreen());
        // The app requests first, so exactly one play request is recorded before the rival joins.
        waitUntil("the play request", () -> server.events("duel_playrequest").size() == 1);

        // The rival's request finds the app waiting: the reply has subtype start and names the
        // app's user as player1.
        JSONObject matched = rivalRequests("friendly");
        assertEquals("start", matched.getString("subtype"));
        assertEquals(me.username, matched.getString("player1"));
        // The wait screen learns of the match through its own polling, so the looper is advanced
        // until the rival's name shows.
        runUntil("the rival found", () -> text(waiting, R.id.textOpponent).endsWith(RIVAL_NAME));

        Activity versus = runToScreen(DuelIntro3Activity.class);
        // Having requested first, the app is player 1, and the versus screen gets the same duel id
        // the server returned to the rival.
        assertEquals("1", versus.getIntent().getStringExtra("IamPlayer"));
        assertEquals(matched.getString("duel_id"), versus.getIntent().getStringExtra("duel_id"));
        String shown = texts(versus);
        // The versus screen lists both names and the translated friendly label.
        assertTrue(shown, shown.contains("Ana López") && shown.contains(RIVAL_NAME) && shown.contains(app.getString(R.string.friendly)));
    }

    @Test
    public void aloneTheWaitEndsWithNoRival() throws Exception {
        signInAna();
        Activity waiting = open(DuelIntro2Activity.class, new Intent(app, DuelIntro2Activity.class).putExtra("typeOfGame", "friendly"));

        // No rival ever requests, so the wait screen gives up by finishing itself.
        runUntil("the wait to end", waiting::isFinishing);

        assertEquals(app.getString(R.string.noRival), lastToast());
        // The wait screen polls duel_readytostart, and exactly six checks are recorded before it
        // gives up.
        assertEquals(6, server.events("duel_readytostart").size());
    }

    @Test
    public void aFiveDollarDuelIsWonWithMoreRightAnswersAndPaysTheStake() throws Exception {
        User me = signInAna();
        Activity quiz = startDuel("5");
        // The rival queued first, so the app joined as player 2.
        assertEquals("2", quiz.getIntent().getStringExtra("IamPlayer"));
        String duelId = quiz.getIntent().getStringExtra("duel_id");

        // The right answers are 3, 1, 2, 3, 1: the app gets all five, the rival three.
        play(quiz, duelId, new int[] {3, 1, 2, 3, 1}, new int[] {3, 2, 2, 1, 1});
        Activity result = runToScreen(DuelWinnersActivity.class);

        assertEquals(app.getString(R.string.winner), text(result, R.id.textHeader1));
        assertEquals("Ana López", text(result, R.id.textType));
        // The result screen names the app's user as winner and shows the stake as the prize.
        assertEquals("$5", text(result, R.id.textWinnerName));
        // The app asks for the prize exactly once.
        waitUntil("the prize paid", () -> server.events("duel_pay_prize").size() == 1);
        // The stake of 5 moves from loser to winner: 120 becomes 125 for the app, and 80 becomes
        // 75 for the rival.
        assertEquals(125, server.user(me.username).getDouble("pending"), 0.001);
        assertEquals(75, server.user(RIVAL).getDouble("pending"), 0.001);
        // Only the winner is paid.
        assertEquals("ERROR", rival("duel_pay_prize", new JSONObject().put("duel_id", duelId)).getString("response"));
    }

    @Test
    public void equalRightAnswersEndAFriendlyDuelInATieWithoutPrize() throws Exception {
        signInAna();
        Activity quiz = startDuel("friendly");

        // Both players get four right. The app misses the second question (2 instead of 1) and the
        // rival misses the fifth (2 instead of 1), so the counts tie at 4.
        play(quiz, quiz.getIntent().getStringExtra("duel_id"), new int[] {3, 2, 2, 3, 1}, new int[] {3, 1, 2, 3, 2});
        Activity result = runToScreen(DuelWinnersActivity.class);

        assertEquals(app.getString(R.string.noWinnersDuel), text(result, R.id.textHeader1));
        assertEquals(app.getString(R.string.itWasAtie), text(result, R.id.textType));
        assertEquals(app.getString(R.string.noPrize), text(result, R.id.textWinnerName));
        // A friendly tie pays nothing, so no prize call is made.
        assertEquals(0, server.events("duel_pay_prize").size());
    }

    @Test
    public void theFiveDollarDuelIsRefusedWithoutMoreThanFivePending() throws Exception {
        User me = signIn("Eva Prueba", "eva@prueba.mx");
        // As the home screen keeps them from lana_get_myearnings; the "5" duel needs more than 5.
        me.earningsPending = "5";
        me.earningsAmountWon = "5";
        me.earningsInProgress = "0";

        DuelIntro0Activity choice = open(DuelIntro0Activity.class);
        // A pending balance of exactly 5 fails the more-than-5 rule, so tapping the five-dollar
        // option opens the insufficient-funds popup instead of the duel.
        choice.text5Clicked(null);

        Intent popup = nextScreen();
        assertEquals(PopupActivity.class.getName(), popup.getComponent().getClassName());
        assertEquals(app.getString(R.string.insufficientFunds), popup.getStringExtra("textToDisplay"));
        // The choice screen stays open behind the popup.
        assertFalse(choice.isFinishing());
    }

    @Test
    public void theTwoPlayersChatDuringTheDuel() throws Exception {
        signInAna();
        Activity quiz = startDuel("friendly");
        CopyOnWriteArrayList<String> heard = new CopyOnWriteArrayList<>();
        // Opened after the duel starts. The listener runs on OkHttp's own thread, hence the
        // copy-on-write list that the waits read.
        WebSocket rivalChat = rivalChat(heard);
        try {
            waitUntil("the rival's chat open", () -> heard.contains("open"));

            ((EditText) quiz.findViewById(R.id.editJoin)).setText("¡Suerte!");
            // The dialog image sends the typed text over the app's chat socket.
            quiz.findViewById(R.id.imageDialog).performClick();
            waitUntil("the rival to read it", () -> heard.stream().anyMatch(m -> m.contains("¡Suerte!")));

            rivalChat.send(new JSONObject().put("type", "chat").put("comment", "Igualmente").put("username", RIVAL)
                    .put("name", RIVAL_NAME).toString());
            ListView list = quiz.findViewById(R.id.listChat);
            // The adapter holds the app's own message first and the rival's second, so a count of
            // 2 means the rival's line has arrived.
            waitUntil("the app to show it", () -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
            ChatCell last = (ChatCell) list.getAdapter().getItem(1);
            assertEquals(RIVAL_NAME + ": Igualmente", last.name + ": " + last.comment);
        } finally {
            // Code 1000 is a normal WebSocket closure; closing in finally keeps the rival's socket
            // from outliving a failed assertion.
            rivalChat.close(1000, null);
        }
    }

    @Test
    public void twoTapsOnAcceptBeforeTheAdLoadsLeaveNoGiveUpTimerBehind() throws Exception {
        signInAna();
        // As in a new process no ad is loaded: the one the screen asks for arrives when the looper next runs.
        MobileAds.getRewardedVideoAdInstance(app).destroy(app);
        DuelIntro1Activity gate = Robolectric.buildActivity(DuelIntro1Activity.class,
                new Intent(app, DuelIntro1Activity.class).putExtra("typeOfGame", "friendly")).create().start().resume().get();
        // Two taps in a row, both made before the requested ad's load is delivered.
        gate.acceptClicked(null);
        gate.acceptClicked(null);

        // Only the wait screen is expected next.
        assertEquals(DuelIntro2Activity.class.getName(), nextScreen().getComponent().getClassName());
        // 31 seconds of looper time lets any timer left by the second tap fire; no no-rival toast
        // may appear.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertFalse(ShadowToast.showedToast(app.getString(R.string.noRival)));
    }

    @Test
    public void aPauseWhileWaitingForARivalDoesNotStopTheChecks() throws Exception {
        signInAna();
        ActivityController<DuelIntro2Activity> waiting = Robolectric.buildActivity(DuelIntro2Activity.class,
                new Intent(app, DuelIntro2Activity.class).putExtra("typeOfGame", "friendly")).setup();
        // Waits until cdtPR is set, so the pause and resume below happen after the first check is
        // scheduled.
        waitUntil("the first check to be set", () -> waiting.get().cdtPR != null);

        waiting.pause().resume();
        rivalRequests("friendly");

        // The app requested first, so even after the pause it still matches as player 1.
        assertEquals("1", runToScreen(DuelIntro3Activity.class).getIntent().getStringExtra("IamPlayer"));
    }

    @Test
    public void backDuringThePreGameCountdownLeavesTheDuel() throws Exception {
        signInAna();
        // The rival waits first, so the wait screen finds a match at once and starts its pre-game
        // countdown.
        rivalRequests("friendly");
        DuelIntro2Activity waiting = open(DuelIntro2Activity.class, new Intent(app, DuelIntro2Activity.class).putExtra("typeOfGame", "friendly"));
        waitUntil("the rival found", () -> text(waiting, R.id.textOpponent).endsWith(RIVAL_NAME));

        waiting.onBackPressed();
        // 70 seconds of looper time is long enough for that countdown to have run out. After back,
        // the screen must finish and start nothing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(70));

        assertTrue(waiting.isFinishing());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void backOnTheVersusScreenOpensNoDuel() throws Exception {
        signInAna();
        rivalRequests("friendly");
        open(DuelIntro2Activity.class, new Intent(app, DuelIntro2Activity.class).putExtra("typeOfGame", "friendly"));
        // Only waits for the versus intent to be queued. The screen is then built through a
        // controller, so back, pause, stop and destroy can be driven on it.
        runUntil("the versus screen", () -> shadowOf(app).peekNextStartedActivity() != null);
        ActivityController<DuelIntro3Activity> versus = Robolectric.buildActivity(DuelIntro3Activity.class, started(DuelIntro3Activity.class)).setup();

        versus.get().onBackPressed();
        versus.pause().stop().destroy();
        assertTheCountdownAsksNoQuestionAndOpensNoDuel();
    }

    @Test
    public void aQuestionFromTheSocketBeforeTheCountdownEndsOpensTheDuelOnce() throws Exception {
        signInAna();
        rivalRequests("friendly");
        open(DuelIntro2Activity.class, new Intent(app, DuelIntro2Activity.class).putExtra("typeOfGame", "friendly"));
        DuelIntro3Activity versus = (DuelIntro3Activity) runToScreen(DuelIntro3Activity.class);

        // Feeds a question message for this duel to the shared communicator and calls its listener
        // directly, as the socket would.
        Singleton.comm.setMessage(new JSONObject().put("type", "question").put("duel_id", versus.getIntent().getStringExtra("duel_id")).toString());
        Singleton.comm.setStatus("listened");
        versus.communicatorStatusChanged();
        // Consumes the quiz start that the message caused, so the check below sees only what the
        // countdown might start afterwards.
        started(DuelQuizActivity.class);

        assertTheCountdownAsksNoQuestionAndOpensNoDuel();
    }

    @Test
    public void leavingTheDuelClosesItsChatAndComingBackOpensItAgain() throws Exception {
        signInAna();
        rivalRequests("friendly");
        open(DuelIntro2Activity.class, new Intent(app, DuelIntro2Activity.class).putExtra("typeOfGame", "friendly"));
        runToScreen(DuelIntro3Activity.class);
        runUntil("the duel", () -> shadowOf(app).peekNextStartedActivity() != null);
        ActivityController<DuelQuizActivity> quiz = Robolectric.buildActivity(DuelQuizActivity.class, started(DuelQuizActivity.class)).setup();

        // The audio stream, a short clip here, has played out when the player leaves.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Stopping the quiz must close its chat socket, which leaves the static field null.
        quiz.pause().stop();
        assertNull(Communicator.practice_chat_webSocket);

        // Coming back through restart and resume opens the chat again, which the rival confirms by
        // reading a new message.
        quiz.restart().resume();
        CopyOnWriteArrayList<String> heard = new CopyOnWriteArrayList<>();
        WebSocket rivalChat = rivalChat(heard);
        try {
            waitUntil("the rival's chat open", () -> heard.contains("open"));
            ((EditText) quiz.get().findViewById(R.id.editJoin)).setText("Ya volví");
            quiz.get().findViewById(R.id.imageDialog).performClick();
            waitUntil("the rival to read it", () -> heard.stream().anyMatch(m -> m.contains("Ya volví")));
        } finally {
            rivalChat.close(1000, null);
        }
    }

    /** Lets the versus screen's countdown (at most 4 s) and a reply run out, then checks that nothing followed. */
    private void assertTheCountdownAsksNoQuestionAndOpensNoDuel() throws Exception {
        // Five seconds of looper time is more than the countdown's at-most-4 seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // A real pause lets replies arriving on network threads come in, and the idle after it
        // runs whatever they posted to the main looper.
        Thread.sleep(2000);
        shadowOf(Looper.getMainLooper()).idle();
        // Neither a first-question request from the app nor a new screen may follow.
        assertFalse(asked("duel_form_next_question", 1));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /** The rival's chat socket, which notes "open" and each message it hears. */
    private static WebSocket rivalChat(CopyOnWriteArrayList<String> heard) {
        // An independent OkHttp client on the practice chat URL, separate from the app's own chat
        // socket.
        return new OkHttpClient().newWebSocket(new Request.Builder().url(Constants.CHAT_WS_PRACTICE_URL).build(),
                new WebSocketListener() {
                    @Override
                    public void onOpen(WebSocket socket, okhttp3.Response response) {
                        heard.add("open");
                    }

                    @Override
                    public void onMessage(WebSocket socket, String text) {
                        heard.add(text);
                    }
                });
    }
}
