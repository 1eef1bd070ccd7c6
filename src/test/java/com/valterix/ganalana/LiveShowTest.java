/*
 * Plays a live show against the test server by stepping it through named stages (countdown,
 * introduction, commencement, question and response rounds, winners) and checks what the app's
 * countdown and quiz screens do at each stage. show rewrites the data file into a trimmed copy
 * with a chosen mode and extra parameters. countdown and quiz bring a signed-in player with a
 * given number of lives to those screens, and ask runs one question round, including its 12
 * seconds of answer time. Main-looper time is advanced explicitly by idle, while replies over the
 * sockets are awaited with waitUntil. Shared state lives in static fields of Communicator,
 * Singleton and User, so each test starts by clearing listeners and the subscription flag.
 */
package com.valterix.ganalana;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.valterix.ganalana.Managers.Communicator;
import com.valterix.ganalana.Models.ChatCell;
import com.valterix.ganalana.Models.User;
import com.valterix.ganalana.globals.Constants;
import com.valterix.ganalana.globals.Singleton;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The live show as the producer runs it: countdown, questions, lives, elimination, winners and chat. */
public class LiveShowTest extends AppTest {

    /**
     * Set by countdown or by tests that sign in themselves; its facebook_id is the key to the
     * server's copy of the user.
     */
    private User player;
    /**
     * The trimmed question list from the last show call, from which ask reads the expected
     * question text; ask therefore needs show to have run earlier in the same test.
     */
    private JSONArray questions;

    @Before
    public void noShowJoinedYet() {
        // Listeners and the subscription flag are static, so without this step a previous test's
        // screens or subscription could still react to this test's messages.
        Communicator.getInstance().removeAllListeners();
        Singleton.suscribedToCurrentShow = false;
    }

    @After
    public void fullShowAgain() {
        // Clears the data-file property set by show, so the next test that does not call show gets
        // the full data file.
        System.clearProperty("standin.data");
    }

    /** The data file's show cut to its first questions, in the given mode, with these parameters (name, value). */
    private void show(int count, String mode, String... params) throws Exception {
        JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/server/data.json")),
                StandardCharsets.UTF_8));
        for (int i = 0; i < params.length; i += 2) {
            // Each name and value pair becomes one more parameter row with an empty p_field; an
            // odd number of params would overrun params[i + 1].
            data.getJSONArray("parameters").put(new JSONObject().put("p_name", params[i]).put("p_field", "").put("p_value", params[i + 1]));
        }
        questions = data.getJSONObject("show").put("mode", mode).getJSONArray("questions");
        // Removing at index count until the length equals count trims from the end: ten questions
        // cut to three removes index 3 seven times.
        while (questions.length() > count) {
            questions.remove(count);
        }
        Path file = Files.createTempFile("show", ".json");
        Files.write(file, data.toString().getBytes(StandardCharsets.UTF_8));
        // Points the system property at the temporary copy before the server is reset.
        System.setProperty("standin.data", file.toString());
        server.reset();
    }

    private void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** A signed-in player with these lives launches the app during the countdown. */
    private CountdownActivity countdown(int lives) throws Exception {
        player = signIn("Ana Prueba", "ana@prueba.mx");
        // Sets the lives on the server's user record, keyed by facebook_id, before the app loads
        // them.
        server.user(player.facebook_id).put("lives", lives);
        server.step("countdown");
        open(MainActivity.class);
        // While the server is in the countdown stage, MainActivity goes straight on to the
        // countdown screen.
        CountdownActivity screen = (CountdownActivity) follow(nextScreen());
        // One session event means the app has joined the game socket, so later steps reach it.
        waitUntil("the app on the game socket", () -> server.events("session").size() == 1);
        return screen;
    }

    /** The countdown runs out (its ad shows) and the show begins. */
    private QuizActivity quiz(int lives) throws Exception {
        countdown(lives);
        // 125 seconds of looper time lets the countdown run out.
        idle(125);
        server.step("commencement");
        return (QuizActivity) follow(nextScreen());
    }

    /** The producer asks question k; the player taps an answer (0: none) and the time runs out. */
    private void ask(QuizActivity quiz, int k, int tap) throws Exception {
        // Question k is entry k - 1 of the trimmed list.
        String q = questions.getJSONObject(k - 1).getString("q");
        server.step("question" + k);
        waitUntil("question " + k, () -> text(quiz, R.id.textQuestion).equals(q));
        if (tap > 0) {
            // A tap of 1 to 3 picks the answer view; 0 leaves the question unanswered.
            quiz.findViewById(new int[] {R.id.textR1, R.id.textR2, R.id.textR3}[tap - 1]).performClick();
        }
        // The response count before time runs out, so a new response can be told apart from
        // earlier ones.
        int sent = server.events("resp").size();
        // 12 seconds of looper time ends the answer window.
        idle(12);
        // A new response is expected only when a tap was made and the player is still playing; an
        // eliminated or watching player sends none.
        if (tap > 0 && User.getInstance().getStatus().equals("playing")) {
            waitUntil("the answer", () -> server.events("resp").size() > sent);
        }
        // The producer then publishes the result of question k.
        server.step("response" + k);
    }

    /** Opens the screen the quiz started for a result, taps a button there and hands the result back. */
    private void answer(Activity quiz, Intent started, int button) throws Exception {
        Activity screen = follow(started);
        screen.findViewById(button).performClick();
        waitUntil("the answer", screen::isFinishing);
        // Delivers the screen's result code and data to the quiz, which is how the quiz learns the
        // choice.
        shadowOf(quiz).receiveResult(started, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    @Test
    public void countdownShowsTheClockViewersAndHostThenCommencementOpensTheQuiz() throws Exception {
        CountdownActivity screen = countdown(3);
        idle(2);
        // After 2 seconds the clock reads 1 or 2 minutes and two digits of seconds on a line of
        // its own, for example 2:03.
        assertTrue(texts(screen), texts(screen).matches("(?s).*\\n[12]:[0-5][0-9]\\n.*"));

        idle(125);
        server.step("introduction");
        waitUntil("the welcome", () -> texts(screen).contains("¡BIENVENIDOS!"));
        // The watcher count shown equals the server's count of connected viewers.
        assertEquals(Integer.toString(server.viewers()), text(screen, R.id.textWatchers));
        // Six more seconds bring up the host's name and handle.
        idle(6);
        assertTrue(texts(screen), texts(screen).contains("Lupita\n@lupita"));

        server.step("commencement");
        Intent next = nextScreen();
        assertEquals(QuizActivity.class.getName(), next.getComponent().getClassName());
        // The quiz receives the commencement message itself as its inputParam.
        assertEquals("commencement", new JSONObject(next.getStringExtra("inputParam")).getString("type"));
        waitUntil("the subscription", () -> server.events("susc").size() == 1);
        // Commencement subscribes the player exactly once, under its username, and sets the status
        // to playing.
        assertEquals(player.username, server.events("susc").get(0).getString("username"));
        assertEquals("playing", User.getInstance().getStatus());
    }

    @Test
    public void theSubscriptionTellsTheShowsMode() throws Exception {
        countdown(3);
        idle(125);
        server.step("commencement");
        waitUntil("the subscription", () -> server.events("susc").size() == 1);
        // additional_data is a JSON string inside the event, so it is parsed again to read the
        // show's mode.
        String additional = server.events("susc").get(0).getString("additional_data");
        assertEquals("winnersTakeAll", new JSONObject(additional).getString("mode"));
    }

    @Test
    public void commencementKeepsTheGameSocketOpen() throws Exception {
        countdown(3);
        WebSocket socket = Communicator.webSocket;
        idle(125);
        server.step("commencement");
        follow(nextScreen());
        waitUntil("the subscription", () -> server.events("susc").size() == 1);
        idle(6);
        // The same socket object after commencement and six more seconds means the quiz kept the
        // countdown's connection.
        assertSame(socket, Communicator.webSocket);
    }

    @Test
    public void theChatSocketDroppingWhileAwayLeavesTheGameSocketAlone() throws Exception {
        countdown(3);
        idle(125);
        server.step("commencement");
        ActivityController<QuizActivity> quiz = Robolectric.buildActivity(QuizActivity.class, nextScreen()).setup();
        waitUntil("the subscription", () -> server.events("susc").size() == 1);
        WebSocket socket = Communicator.webSocket;
        quiz.pause();
        // Cancelling the chat socket while the quiz is paused makes it fail, which sets
        // mustReconnectWSChat.
        Communicator.chat_webSocket.cancel();
        waitUntil("the chat socket's failure", () -> Singleton.mustReconnectWSChat);
        quiz.resume();
        // Resuming after the chat socket's failure leaves the game socket object unchanged.
        assertSame(socket, Communicator.webSocket);
    }

    @Test
    public void aQuestionSentTwiceIsAnsweredOnce() throws Exception {
        show(1, "winnersTakeAll");
        QuizActivity quiz = quiz(3);
        server.step("question1");
        waitUntil("the question", () -> text(quiz, R.id.textQuestion).length() > 0);
        quiz.findViewById(R.id.textR2).performClick();
        // The same question is sent again after the tap.
        server.step("question1");
        Thread.sleep(500); // the copy arrives
        idle(12);
        waitUntil("the answer", () -> server.events("resp").size() > 0);
        server.step("response1");
        // Real time for any late duplicate response to reach the server before the count is taken.
        Thread.sleep(500);
        // Only one response reaches the server, even though the question was shown twice.
        assertEquals(1, server.events("resp").size());
    }

    @Test
    public void aCountdownThePlayerLeftShowsNoVideoWhenItRunsOut() throws Exception {
        player = signIn("Ana Prueba", "ana@prueba.mx");
        server.step("countdown");
        open(MainActivity.class);
        ActivityController<CountdownActivity> screen = Robolectric.buildActivity(CountdownActivity.class, nextScreen()).setup();
        RewardedVideoAd video = MobileAds.getRewardedVideoAdInstance(app);
        // Waits for the ad to load while the countdown screen is still open.
        waitUntil("the video", video::isLoaded);

        // The screen is destroyed before its countdown runs out. An ad still loaded 125 seconds
        // later was never shown.
        screen.pause().stop().destroy();
        idle(125);
        assertTrue("the video was not shown", video.isLoaded());
    }

    @Test
    public void closingTheVideoAfterItsRewardKeepsThePlayerInTheCountdown() throws Exception {
        CountdownActivity screen = countdown(3);
        idle(125); // the countdown runs out and its video is watched to the end
        screen.onRewardedVideoAdClosed(); // as the ads SDK reports the close after the reward
        assertFalse(screen.isFinishing());
    }

    @Test
    public void theFallingDollarsStayOffThroughTheIntroduction() throws Exception {
        CountdownActivity screen = countdown(3);
        idle(125);
        server.step("introduction");
        waitUntil("the welcome", () -> texts(screen).contains("¡BIENVENIDOS!"));
        idle(31); // longer than a round of the dollars' animation
        assertEquals(View.INVISIBLE, screen.textDollar1.getVisibility());
    }

    @Test
    public void theBannersLastStepDoesNotHoldTheScreen() throws Exception {
        CountdownActivity screen = countdown(3);
        screen.animatorTimes = 4; // its fourth step done
        long start = System.nanoTime();
        screen.animationGanaLanaHuge(1);
        idle(1);
        // The step plus one second of looper time must take under 2 s of wall-clock time
        // (2_000_000_000 ns), so a blocking wait inside the animation would fail the test.
        assertTrue(System.nanoTime() - start < 2_000_000_000L);
    }

    @Test
    public void homeScreenOpensTheCountdownWhenTheProducerStartsIt() throws Exception {
        player = signIn("Ana Prueba", "ana@prueba.mx");
        open(MainActivity.class);
        follow(nextScreen());
        // A viewer count above zero shows that the home screen has connected.
        waitUntil("the home screen on the game socket", () -> server.viewers() > 0);

        server.step("countdown");
        Intent next = nextScreen();
        // Intents for other screens are skipped until the countdown intent comes up.
        while (!next.getComponent().getClassName().equals(CountdownActivity.class.getName())) {
            next = nextScreen(); // the home screen's own prompts
        }
        // the show as Singleton.updateShowFromJSON read it from the message
        assertEquals(new JSONObject(next.getStringExtra("inputParam")).getString("start"), Singleton.getInstance().start);
        // The opened countdown screen shows its starting label.
        assertTrue(texts(follow(next)).contains("Comienza en"));
    }

    @Test
    public void wholeShowWithALifeUsedEndsWithTheWinnerPaid() throws Exception {
        show(3, "winnersTakeAll");
        player = signIn("Ana Prueba", "ana@prueba.mx");
        // a streak of four shows, the last one the show before this one
        server.user(player.facebook_id).put("streak", "4").put("streak_last_show", "100");
        QuizActivity quiz = quiz(3);

        // Question 1 is answered with option 2: the counts show one response on option 2 and none
        // on option 1.
        ask(quiz, 1, 2);
        waitUntil("the counts", () -> text(quiz, R.id.textNumberResponses2).equals("1"));
        assertEquals("0", text(quiz, R.id.textNumberResponses1));

        // A wrong answer with 3 lives offers a life; accepting it leaves 2, and the player stays
        // in.
        ask(quiz, 2, 1);
        Intent useLife = nextScreen();
        assertEquals(UseLifeActivity.class.getName(), useLife.getComponent().getClassName());
        answer(quiz, useLife, R.id.textYes);
        assertEquals(2, player.extra_lives);
        assertEquals("playing", User.getInstance().getStatus());

        ask(quiz, 3, 1);
        waitUntil("the winner's claim", () -> server.events("eoc").size() == 1);
        // Surviving the last question makes the app claim to be a winner.
        assertEquals("Y", server.events("eoc").get(0).getString("is_winner"));
        server.step("winners");
        waitUntil("the winners", () -> texts(quiz).contains("Felicidades a Ana Prueba"));
        assertTrue(texts(quiz).contains("¡$1000.00!"));
        // The whole 1000 goes to the only winner.
        assertEquals(1000, server.user(player.facebook_id).getDouble("pending"), 0);
        assertEquals(2 + 5, server.user(player.facebook_id).getInt("lives")); // a life used, the fifth show's reward

        // A rating prompt comes first, then six seconds later the streak screen, with the streak
        // now at 5.
        assertEquals(PopuprateActivity.class.getName(), nextScreen().getComponent().getClassName());
        idle(6);
        Intent streak = nextScreen();
        assertEquals(StreakActivity.class.getName(), streak.getComponent().getClassName());
        assertEquals(5, streak.getIntExtra("streak_number", 0));
    }

    @Test
    public void aLoneWinnersCardDoesNotTellTheOthersThatTheyWon() throws Exception {
        show(1, "winnersTakeAll");
        QuizActivity quiz = quiz(0);
        // A second client on the game socket posts the rival's answer and winner claim, as a
        // player would.
        WebSocket rival = new OkHttpClient().newWebSocket(new Request.Builder().url(Constants.WS_URL).build(),
                new WebSocketListener() { });
        String carla = "1000000000000903";
        rival.send(new JSONObject().put("type", "resp").put("username", carla).put("q_order", "1").put("chosen", "2").toString());
        rival.send(new JSONObject().put("type", "eoc").put("username", carla).put("show_id", "101")
                .put("is_winner", "Y").put("extra_life", "0").toString());
        waitUntil("the rival's claim", () -> server.events("eoc").size() == 1);
        rival.close(1000, null);

        // With no lives, the app's wrong tap on question 1 eliminates it.
        ask(quiz, 1, 1);
        server.step("winners");
        waitUntil("the winner", () -> texts(quiz).contains("Felicidades a Carla Núñez"));
        // The card names the rival as the single champion, and none of its text tells the app's
        // player that they won.
        assertTrue(texts(quiz), texts(quiz).contains("¡Tenemos un campeón!\nGanó en la pregunta 1\n¡$1000.00!"));
        assertFalse(texts(quiz).contains("Ganaste"));
    }

    @Test
    public void fiveShowsInARowEarnTheStreakReward() throws Exception {
        show(1, "winnersTakeAll");
        player = signIn("Ana Prueba", "ana@prueba.mx");
        // The lives before the first show, which the reward check compares against.
        int lives = server.user(player.facebook_id).getInt("lives");
        Intent launch = new Intent(app, MainActivity.class);
        for (int n = 1; n <= 5; n++) {
            server.step("countdown");
            // Each show starts from the launch intent: a fresh MainActivity intent the first time,
            // later the one the app started after the previous show.
            follow(launch);
            follow(started(CountdownActivity.class));
            idle(125);
            server.step("commencement");
            QuizActivity quiz = (QuizActivity) follow(started(QuizActivity.class));
            ask(quiz, 1, 2);
            int shows = n;
            // The nth show brings the eoc count to n, so this wait is tied to this show's claim.
            waitUntil("the winner's claim", () -> server.events("eoc").size() == shows);
            server.step("winners");
            waitUntil("the winners", () -> texts(quiz).contains("Felicidades a Ana Prueba"));
            if (n < 5) {
                idle(281); // the show ends and the app starts again
                launch = started(MainActivity.class);
                // After n shows, the server's streak is n.
                assertEquals(n, server.user(player.facebook_id).getInt("streak"));
            }
        }
        idle(6);
        // After the fifth show the streak screen carries a reward of 5, the server adds 5 lives,
        // and the streak goes back to 0.
        assertEquals(5, started(StreakActivity.class).getIntExtra("streak_reward", 0));
        assertEquals(lives + 5, server.user(player.facebook_id).getInt("lives"));
        assertEquals(0, server.user(player.facebook_id).getInt("streak"));
    }

    @Test
    public void noAnswerInTimeWithLivesLeftOffersOneAndRefusingItEliminates() throws Exception {
        show(3, "winnersTakeAll");
        QuizActivity quiz = quiz(3);

        // A tap of 0 sends no response; a life is offered anyway, and no resp event is recorded.
        ask(quiz, 1, 0);
        Intent useLife = nextScreen();
        assertEquals(UseLifeActivity.class.getName(), useLife.getComponent().getClassName());
        assertTrue(server.events("resp").isEmpty());
        // Refusing the life eliminates the player and opens the eliminated screen.
        answer(quiz, useLife, R.id.textNo);

        assertEquals(EliminatedActivity.class.getName(), nextScreen().getComponent().getClassName());
        assertEquals("eliminated", User.getInstance().getStatus());
        assertEquals(app.getString(R.string.eliminated), text(quiz, R.id.textMessage));
    }

    @Test
    public void wrongAnswerWithoutLivesEliminatesAndThePlayerWatchesAShowWithoutWinners() throws Exception {
        show(2, "winnersTakeAll");
        QuizActivity quiz = quiz(0);

        ask(quiz, 1, 1);
        Intent eliminated = nextScreen();
        assertEquals(EliminatedActivity.class.getName(), eliminated.getComponent().getClassName());
        follow(eliminated);
        // The eliminated player reports the end of its contest as not a winner.
        waitUntil("the end of contest", () -> server.events("eoc").size() == 1);
        assertEquals("N", server.events("eoc").get(0).getString("is_winner"));

        // A tap after elimination only raises the eliminated toast.
        ask(quiz, 2, 2);
        assertEquals(app.getString(R.string.eliminated), lastToast());
        server.step("winners");
        waitUntil("the winners", () -> texts(quiz).contains(app.getString(R.string.withoutWinners)));
    }

    @Test
    public void lateInTheShowALifeCanBeBoughtWithEarningsOrNot() throws Exception {
        show(10, "winnersTakeAll");
        QuizActivity quiz = quiz(0);
        // The server and the app's own copy both get 120 pending, so the purchase has funds.
        server.user(player.facebook_id).put("pending", 120);
        player.earningsPending = "120"; // as the home screen read it

        // ask goes straight to question 8; a wrong answer there with no lives offers to buy a
        // life.
        ask(quiz, 8, 2);
        Intent buy = nextScreen();
        assertEquals(BuyInSequence.class.getName(), buy.getComponent().getClassName());
        answer(quiz, buy, R.id.textYes);
        waitUntil("the purchase", () -> server.events("lana_buy_life").size() == 1);
        // The purchase costs 5, so 120 pending becomes 115.
        assertEquals(115, server.user(player.facebook_id).getDouble("pending"), 0);
        assertEquals("playing", User.getInstance().getStatus());

        // A second wrong answer brings another offer, and refusing it eliminates.
        ask(quiz, 9, 1);
        answer(quiz, nextScreen(), R.id.textNo);
        assertEquals(EliminatedActivity.class.getName(), nextScreen().getComponent().getClassName());
        assertEquals(app.getString(R.string.eliminated), text(quiz, R.id.textMessage));
    }

    @Test
    public void survivalRoundThatNobodyAnswersRightEliminatesNobody() throws Exception {
        show(3, "survival");
        QuizActivity quiz = quiz(0);

        // When no player answers right in survival mode, the app shows a toast, keeps playing and
        // opens no screen.
        ask(quiz, 1, 1);
        waitUntil("the news", () -> app.getString(R.string.survivalNoWinners).equals(lastToast()));
        assertEquals("playing", User.getInstance().getStatus());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void survivalPlayerMissingTheLastQuestionBeforeSuddenDeathMayStillUseALife() throws Exception {
        // Adds the parameter sudden_death_survival with the value 1 to the data file's parameters.
        show(3, "survival", "sudden_death_survival", "1");
        QuizActivity quiz = quiz(3);
        WebSocket rival = new OkHttpClient().newWebSocket(new Request.Builder().url(Constants.WS_URL).build(),
                new WebSocketListener() { });
        // The rival answers 2, the option scored right on question 1 elsewhere in these tests, so
        // this round has a right answer.
        rival.send(new JSONObject().put("type", "resp").put("username", "1000000000000903").put("q_order", "1").put("chosen", "2").toString());
        waitUntil("the rival's answer", () -> server.events("resp").size() == 1);
        rival.close(1000, null);

        // The app answers 1 while holding 3 lives and is offered a life.
        ask(quiz, 1, 1);
        assertEquals(UseLifeActivity.class.getName(), nextScreen().getComponent().getClassName());
    }

    @Test
    public void lateJoinerWithEnoughLivesSpendsThemAndPlays() throws Exception {
        show(3, "winnersTakeAll");
        player = signIn("Ana Prueba", "ana@prueba.mx");
        // The show is already at question 2 when the app starts.
        for (String step : new String[] {"commencement", "question1", "response1", "question2"}) {
            server.step(step);
        }
        open(MainActivity.class);
        QuizActivity quiz = (QuizActivity) follow(nextScreen());
        // The first screen offered is answered yes, spending lives to join.
        answer(quiz, nextScreen(), R.id.textYes);
        // One extra life is left after joining.
        assertEquals(1, player.extra_lives);
        assertEquals(app.getString(R.string.joining), text(quiz, R.id.textRule0));

        waitUntil("the app on the game socket", () -> server.events("session").size() == 1);
        server.step("response2");
        // response2 belongs to a question the player never answered, so it is passed over.
        waitUntil("the response passed over", () -> "RESPONSE IGNORED".equals(lastToast()));
        ask(quiz, 3, 1);
        // The first response recorded is the answer to question 3.
        assertEquals("1", server.events("resp").get(0).getString("chosen"));
    }

    @Test
    public void lateJoinerWithoutEnoughLivesWatches() throws Exception {
        player = signIn("Ana Prueba", "ana@prueba.mx");
        player.extra_lives = 1; // as the app last knew them
        for (String step : new String[] {"commencement", "question1", "response1", "question2"}) {
            server.step(step);
        }
        open(MainActivity.class);
        QuizActivity quiz = (QuizActivity) follow(nextScreen());

        // A late joiner without enough lives sees the sorry text, is set to watching and is
        // offered no screen.
        assertEquals(app.getString(R.string.weAreSorry), text(quiz, R.id.textRule0));
        assertEquals("watching", User.getInstance().getStatus());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void lateWatcherWhoLosesTheConnectionReconnects() throws Exception {
        player = signIn("Ana Prueba", "ana@prueba.mx");
        // One life is too few to join late, so the app opens as a watcher before its game socket
        // is dropped.
        player.extra_lives = 1;
        for (String step : new String[] {"commencement", "question1", "response1", "question2"}) {
            server.step(step);
        }
        open(MainActivity.class);
        follow(nextScreen());
        waitUntil("the app on the game socket", () -> server.events("session").size() == 1);
        dropTheGameSocketAndRunUntilItReconnects();
    }

    @Test
    public void chatIsRelayedOnTheCountdownAndTheQuizButProfanityIsRefused() throws Exception {
        CountdownActivity screen = countdown(3);
        EditText edit = screen.findViewById(R.id.editJoin);
        edit.setText("hola a todos");
        screen.findViewById(R.id.imageDialog).performClick();
        ListView list = screen.findViewById(R.id.listChat);
        // Messages come back from the server into the list, one entry after the first send.
        waitUntil("the message", () -> list.getAdapter().getCount() == 1);
        assertEquals("hola a todos", ((ChatCell) list.getAdapter().getItem(0)).comment);

        edit.setText("eres un idiota");
        screen.findViewById(R.id.imageDialog).performClick();
        // The profane text is refused in the app with a toast, and the server still has only the
        // first chat event.
        assertEquals(app.getString(R.string.profanityBan), lastToast());
        assertEquals(1, server.events("chat").size());

        idle(125);
        server.step("commencement");
        QuizActivity quiz = (QuizActivity) follow(nextScreen());
        ListView quizList = quiz.findViewById(R.id.listChat);
        // The quiz's chat list starts with the message sent on the countdown.
        assertEquals(1, quizList.getAdapter().getCount());
        ((EditText) quiz.findViewById(R.id.editJoin)).setText("suerte");
        quiz.findViewById(R.id.imageDialog).performClick();
        waitUntil("the second message", () -> quizList.getAdapter().getCount() == 2);
        // The quiz's new entry carries a non-empty uuid.
        assertFalse(((ChatCell) quizList.getAdapter().getItem(1)).uuid.isEmpty());
    }

    @Test
    public void lostConnectionOpensCommFailedAndReconnects() throws Exception {
        CountdownActivity screen = countdown(3);
        idle(125);

        int viewers = server.viewers();
        // Cancelling the game socket opens CommFailed and the server sees one viewer fewer; six
        // seconds later the app has reconnected, back to the original count.
        Communicator.webSocket.cancel();
        assertEquals(CommFailedActivity.class.getName(), nextScreen().getComponent().getClassName());
        waitUntil("the server to see it", () -> server.viewers() == viewers - 1);
        idle(6);
        waitUntil("the reconnection", () -> server.viewers() == viewers);

        // The countdown screen still receives later steps after the reconnection.
        server.step("introduction");
        waitUntil("the welcome", () -> texts(screen).contains("¡BIENVENIDOS!"));
    }

    @Test
    public void moneyForAllPaysEveryRightAnswer() throws Exception {
        show(2, "moneyForAll");
        QuizActivity quiz = quiz(3);

        // Both answers are option 2; in moneyForAll mode the right answers pay, and the server
        // credits 1000 to pending.
        ask(quiz, 1, 2);
        ask(quiz, 2, 2);
        server.step("winners");
        waitUntil("the winnings", () -> texts(quiz).contains("Has ganado $1000.00"));
        assertEquals(1000, server.user(player.facebook_id).getDouble("pending"), 0);
    }
}
