/*
 * Exercises the practice flow on a PracticeActivity whose lifecycle the tests step by hand through
 * an ActivityController, pausing it while a popup is in front and resuming it when the popup
 * answers. enter() taps practice on the home screen, builds the screen from the started intent and
 * follows the invitation it opens; play() accepts that invitation and waits for the first
 * question. Time passes only through idle(), which advances the main looper clock, so each
 * countdown, each reveal of the marks and each move to the next question happens at set seconds.
 * Server events, toasts and the rewarded-video state show whether the round, the video and the
 * chat went as expected.
 */
package com.valterix.ganalana;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.valterix.ganalana.Models.User;
import com.valterix.ganalana.globals.Constants;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Practice from the home screen: the invitation, the rewarded video (none for ads-free players), a
 * round of the server's practice questions scored on the phone, and the practice chat.
 */
public class PracticeActivityTest extends AppTest {

    /**
     * Controller for the screen built in enter(); play() and the tests resume, pause and destroy
     * it through this field, so enter() must run first.
     */
    private ActivityController<PracticeActivity> practice;

    /** The video stand-in lives as long as the test run; a fresh install has none loaded or loading. */
    @Before
    public void noVideoLoadedYet() {
        // Destroying the shared instance before each test keeps a video loaded by an earlier test
        // from making isLoaded() true.
        MobileAds.getRewardedVideoAdInstance(app).destroy(app);
    }

    /** Taps "practice" on the home screen and opens the practice screen; returns its invitation. */
    private PopupPracticeActivity enter() throws Exception {
        open(ComingupActivity.class).findViewById(R.id.textPractice).performClick();
        Intent screen = nextScreen();
        assertEquals(PracticeActivity.class.getName(), screen.getComponent().getClassName());
        // setup() takes the screen through create, start and resume; it then opens the invitation
        // popup with type "start".
        practice = Robolectric.buildActivity(PracticeActivity.class, screen).setup();
        Intent popup = nextScreen();
        assertEquals("start", popup.getStringExtra("type"));
        // Paused as if covered by the popup, so that a later resume() acts like coming back to the
        // screen.
        practice.pause();
        return (PopupPracticeActivity) follow(popup);
    }

    /** Says yes and goes back to the practice screen, which brings itself to the front for the round. */
    private PracticeActivity play(PopupPracticeActivity invitation) {
        invitation.yesClicked(null);
        // After yes, the resumed screen restarts itself with FLAG_ACTIVITY_CLEAR_TOP. Together
        // with the single-top launch mode checked in the first test, this brings the existing
        // instance forward rather than stacking a new one.
        PracticeActivity screen = practice.resume().get();
        Intent again = nextScreen();
        assertEquals(PracticeActivity.class.getName(), again.getComponent().getClassName());
        assertTrue((again.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        // The round comes from the server; once its first question text is shown, the round has
        // arrived and started.
        waitUntil("the first question", () -> text(screen, R.id.textQuestion).equals("¿Cuántas patas tiene una araña?"));
        return screen;
    }

    /** The drawable resource an answer's background or mark shows. */
    private static int drawn(Activity screen, int id) {
        // Answer backgrounds are plain views and marks are ImageViews, so the drawable is taken
        // from whichever applies; Robolectric's shadow reports the resource it was created from.
        View view = screen.findViewById(id);
        return shadowOf(view instanceof ImageView ? ((ImageView) view).getDrawable() : view.getBackground())
                .getCreatedFromResId();
    }

    private static void idle(int seconds) {
        // Advances the paused main looper's clock, running every task posted with a delay that
        // falls inside the span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void aRoundRunsToItsScoreAfterTheInvitationAndTheVideo() throws Exception {
        User user = signIn("Ana Prueba", "ana@prueba.mx");
        // Seven lives on the server, which the app is expected to pick up from the basic data
        // while the invitation is open.
        server.user(user.username).put("lives", 7);
        PopupPracticeActivity invitation = enter();
        assertEquals(app.getString(R.string.popup_practice_first), text(invitation, R.id.textLine1));
        waitUntil("the lives from the basic data", () -> User.getInstance().extra_lives == 7);

        PracticeActivity screen = play(invitation);
        // A player without ads-free gets the video on yes; afterwards no video is left loaded.
        assertFalse("the video was shown", MobileAds.getRewardedVideoAdInstance(app).isLoaded());
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TOP, app.getPackageManager()
                .getActivityInfo(new ComponentName(app, PracticeActivity.class), 0).launchMode);
        assertTrue("the countdown sounds", PracticeActivity.media.isPlaying());

        int[] answers = {R.id.textR1Bgnd, R.id.textR2Bgnd, R.id.textR3Bgnd};
        int[] marks = {R.id.imagePassFail1, R.id.imagePassFail2, R.id.imagePassFail3};
        // Values index the three answers from 1, and 0 leaves the question unanswered. Two
        // questions are answered right, which gives the "Correctas: 2" checked at the end.
        int[] taps = {2, 3, 0, 1, 1}; // right, wrong, none, right, wrong
        JSONArray round = screen.practiceRound.getJSONArray("data");
        assertEquals(taps.length, round.length());
        for (int q = 0; q < taps.length; q++) {
            int right = round.getJSONObject(q).getInt("correct_response");
            assertEquals(round.getJSONObject(q).getString("q_text"), text(screen, R.id.textQuestion));
            assertEquals((q + 1) + "/5", text(screen, R.id.textQuestionNr));
            if (taps[q] > 0) {
                screen.findViewById(answers[taps[q] - 1]).performClick();
            }
            // Eleven seconds lets the countdown run out so the marks and colours show. The further
            // 12 seconds below move on to the next question, 23 seconds per question in all.
            idle(11);
            for (int r = 1; r <= 3; r++) {
                // The pass mark shows only on the right answer. Only the tapped answer is
                // coloured, green if right and maroon if wrong, so an unanswered question leaves
                // all three answers grey.
                assertEquals(r == right ? R.drawable.q_passg : R.drawable.q_fail, drawn(screen, marks[r - 1]));
                assertEquals("question " + (q + 1) + ", answer " + r, r != taps[q] ? R.drawable.roundbutton_qgrey
                        : r == right ? R.drawable.roundbutton_qgreen : R.drawable.roundbutton_qmaroon,
                        drawn(screen, answers[r - 1]));
            }
            idle(12);
        }

        Intent end = nextScreen();
        // The ads-free offer comes up only at random, so when it does the test declines it and
        // hands its result back before reading the round's summary popup.
        if (end.getComponent().getClassName().equals(PopupActivitybuyAdsfree.class.getName())) {
            PopupActivitybuyAdsfree offer = (PopupActivitybuyAdsfree) follow(end); // 3 rounds in 10
            offer.noClicked(null);
            shadowOf(screen).receiveResult(end, shadowOf(offer).getResultCode(), shadowOf(offer).getResultIntent());
            end = nextScreen();
        }
        assertEquals("Correctas: 2.\n" + app.getString(R.string.popup_practice_cont),
                text(follow(end), R.id.textLine1));
        // The round is fetched once, and the score is worked out on the phone from the round's own
        // data.
        assertEquals(1, server.events("lana_get_practice_round").size());
    }

    @Test
    public void closingTheScreenMidQuestionStopsItsCountdown() throws Exception {
        signIn("Ana Prueba", "ana@prueba.mx");
        PracticeActivity screen = play(enter());
        // Four questions at 23 seconds each is 92 seconds; the extra 5 seconds leave the fifth
        // question's countdown part-way.
        idle(23 * 4 + 5); // four questions go by unanswered
        assertEquals("5/5", text(screen, R.id.textQuestionNr));
        String left = text(screen, R.id.textCountDown);

        // Two backs, then a full teardown. The 30 seconds that follow must not move the countdown,
        // so its timer has to stop when the screen goes.
        screen.onBackPressed();
        screen.onBackPressed();
        practice.pause().stop().destroy();
        idle(30);
        assertEquals(left, text(screen, R.id.textCountDown));
        // Drains every started intent: none opened after the screen is gone may be a popup.
        for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
            assertFalse("a popup over the home screen", next.getComponent().getClassName().contains("Popup"));
        }
    }

    @Test
    public void decliningTheAdsFreeOfferAsksToContinueAndYesPlaysAnotherRound() throws Exception {
        signIn("Ana Prueba", "ana@prueba.mx");
        PracticeActivity screen = play(enter());
        // Math.random decides the offer (3 rounds in 10): seeded so that its next draws fall under 0.3
        Field generator = Class.forName("java.lang.Math$RandomNumberGeneratorHolder").getDeclaredField("randomNumberGenerator");
        generator.setAccessible(true);
        ((Random) generator.get(null)).setSeed(4193);
        JSONArray round = screen.practiceRound.getJSONArray("data");
        // Every question is answered right and then given 23 seconds, which ends the round and
        // reaches the offer drawn from the reseeded generator.
        for (int q = 0; q < round.length(); q++) {
            screen.findViewById(new int[] {R.id.textR1Bgnd, R.id.textR2Bgnd, R.id.textR3Bgnd}[
                    round.getJSONObject(q).getInt("correct_response") - 1]).performClick();
            idle(23);
        }

        Intent offer = started(PopupActivitybuyAdsfree.class);
        // Paused while the offer popup is in front, then resumed once its result has been handed
        // back.
        practice.pause();
        PopupActivitybuyAdsfree popup = (PopupActivitybuyAdsfree) follow(offer);
        popup.noClicked(null);
        // The decline's result code and intent are passed to the screen as an activity result
        // would be; the screen must stay open afterwards.
        shadowOf(screen).receiveResult(offer, shadowOf(popup).getResultCode(), shadowOf(popup).getResultIntent());
        practice.resume();
        assertFalse(screen.isFinishing());

        Intent next = nextScreen();
        // Declining the offer leads to the "continue" invitation rather than closing practice.
        assertEquals("continue", next.getStringExtra("type"));
        practice.pause();
        ((PopupPracticeActivity) follow(next)).yesClicked(null);
        practice.resume();
        // A second round fetch together with the first question on screen shows that a new round
        // began.
        waitUntil("the next round", () -> server.events("lana_get_practice_round").size() == 2
                && text(screen, R.id.textQuestion).equals("¿Cuántas patas tiene una araña?"));
        assertFalse(screen.isFinishing());
    }

    @Test
    public void decliningTheInvitationEndsPracticeWithoutVideoOrRound() throws Exception {
        signIn("Ana Prueba", "ana@prueba.mx");
        PopupPracticeActivity invitation = enter();
        RewardedVideoAd video = MobileAds.getRewardedVideoAdInstance(app);
        // Waits for a loaded video so that the later check of isLoaded() can tell whether it was
        // shown.
        waitUntil("a video ready", video::isLoaded);

        invitation.noClicked(null);
        // Declining makes the screen finish as soon as it resumes; the idle second lets posted
        // work run before the checks.
        assertTrue(practice.resume().get().isFinishing());
        idle(1);
        assertTrue("the video was not shown", video.isLoaded());
        assertEquals(0, server.events("lana_get_practice_round").size());
    }

    @Test
    public void anAdsFreePlayerSkipsTheVideo() throws Exception {
        server.call("lana_go_ads_free", new JSONObject().put("username", "1000000000000901")); // from her earnings
        signIn("Ana López", "ana@ejemplo.mx");
        PopupPracticeActivity invitation = enter();
        assertEquals(app.getString(R.string.popup_practice_first_ads_free), text(invitation, R.id.textLine1));
        RewardedVideoAd video = MobileAds.getRewardedVideoAdInstance(app);
        // The video is loaded first, so the check after play() can tell it was skipped rather than
        // never ready.
        waitUntil("a video ready", video::isLoaded);

        play(invitation);
        assertTrue("the video was not shown", video.isLoaded());
    }

    /**
     * Reads the comment text of each chat row through the list's adapter; without an adapter yet,
     * the list is empty, so waitUntil can poll before the chat exists.
     */
    private static List<String> chat(PracticeActivity screen) {
        ListView list = screen.findViewById(R.id.listChat);
        ListAdapter rows = list.getAdapter();
        List<String> out = new ArrayList<>();
        for (int i = 0; rows != null && i < rows.getCount(); i++) {
            out.add(((TextView) rows.getView(i, null, list).findViewById(R.id.textComment)).getText().toString());
        }
        return out;
    }

    @Test
    public void practiceChatShowsTheLastCommentsAndWhatIsSaidWithTheNames() throws Exception {
        // A second player's socket opened straight on the practice chat URL before Ana enters, so
        // her screen must show his earlier comment among the last comments.
        WebSocket beto = new OkHttpClient().newWebSocket(new Request.Builder().url(Constants.CHAT_WS_PRACTICE_URL).build(),
                new WebSocketListener() { });
        beto.send(new JSONObject().put("type", "chat").put("name", "Beto Ramírez").put("username", "1000000000000902")
                .put("comment", "¿Quién practica?").toString());
        // Waits until the server has recorded Beto's comment, so it is already part of the history
        // Ana receives.
        waitUntil("Beto's comment at the server", () -> server.events("chat").size() == 1);
        User user = signIn("Ana Prueba", "ana@prueba.mx");
        PracticeActivity screen = play(enter());
        waitUntil("the last comments", () -> chat(screen).contains("Beto Ramírez ¿Quién practica?"));

        ((EditText) screen.findViewById(R.id.editJoin)).setText("¡A jugar!");
        // Ana's message appears in her list only once it comes back through the socket, shown as
        // her name followed by the comment.
        screen.findViewById(R.id.imageDialog).performClick();
        waitUntil("her message from the socket", () -> chat(screen).contains("Ana Prueba ¡A jugar!"));
        // Index 1 because Beto's comment is event 0; the server records which socket the message
        // came through and her username.
        JSONObject said = server.events("chat").get(1);
        assertEquals("practicechat", said.getString("socket"));
        assertEquals(user.username, said.getString("username"));
        // Closes with the normal close code 1000 so the extra socket does not outlive the test.
        beto.close(1000, null);
    }
}
