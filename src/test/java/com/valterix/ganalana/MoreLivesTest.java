/*
 * Walks the home screen's more-lives menu through each way of earning lives or money, opening
 * every screen the app starts, in order, and answering it as a player would. Started screens go
 * through a buffer: screens() drains the intents Robolectric recorded into oldest-first order,
 * startedInTurn waits for and claims the next of a given class, and next taps Next and follows the
 * one screen that starts. Results of screens started for a result are handed back by hand with
 * receiveResult, so choose and buy keep the request intent. Ad failures, the loaded ad and the
 * parameter list are static, so adsLoadAgain resets them after each test.
 */
package com.valterix.ganalana;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.NumberPicker;
import android.widget.SeekBar;
import android.widget.TextView;
import android.webkit.WebView;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.valterix.ganalana.DemoSurvey.DemoSurvey1Activity;
import com.valterix.ganalana.DemoSurvey.DemoSurvey3Activity;
import com.valterix.ganalana.Models.User;
import com.valterix.ganalana.globals.Singleton;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * More lives from the home screen: the menu's tiles, buying lives, rewarded videos, the demographic
 * survey, the surveys of the server and the Lucid survey.
 */
public class MoreLivesTest extends AppTest {

    /**
     * Started intents drained from the app but not yet claimed, oldest first; startedInTurn
     * removes from the front.
     */
    private final List<Intent> screens = new ArrayList<>();
    /**
     * The intent that opened the menu, kept so choose can deliver the menu's result to the home
     * screen as the answer to that same request.
     */
    private Intent menuRequest;

    /** The home screen, once the data the test needs has arrived. */
    private ComingupActivity home(Predicate<ComingupActivity> ready) {
        // The ad stand-in is shared by the whole process: a fresh install has no ad loading.
        MobileAds.getRewardedVideoAdInstance(app).destroy(app);
        ComingupActivity home = open(ComingupActivity.class);
        // A non-empty lives counter shows the user's data has reached the screen; ready adds
        // whatever the test itself needs, such as a loaded ad or a reward amount.
        waitUntil("the home screen's data", () -> home.TextNumberOfLives.getText().length() > 0 && ready.test(home));
        return home;
    }

    private MoreLivesActivity menu(ComingupActivity home) throws Exception {
        // The lives counter is the way into the menu; its request is kept in menuRequest for
        // choose.
        tap(home.findViewById(R.id.TextYourlives));
        menuRequest = startedInTurn(MoreLivesActivity.class);
        return (MoreLivesActivity) follow(menuRequest);
    }

    /** Taps a tile of the menu and hands its choice back to the home screen. */
    private MoreLivesActivity choose(ComingupActivity home, int tile) throws Exception {
        MoreLivesActivity menu = menu(home);
        tap(menu.findViewById(tile));
        assertTrue(menu.isFinishing());
        // receiveResult pairs the menu's result with the original request, so the home screen
        // handles the chosen tile as if the menu had returned on its own.
        shadowOf(home).receiveResult(menuRequest, shadowOf(menu).getResultCode(), shadowOf(menu).getResultIntent());
        return menu;
    }

    /** Buys lives from the menu, confirming the price in the popup. */
    private MoreLivesActivity buy() throws Exception {
        // The menu waits for costOfLife to be loaded, since the popup's price text is checked
        // below.
        MoreLivesActivity menu = menu(home(h -> !Singleton.getInstance().getParam("costOfLife").p_value.isEmpty()));
        tap(menu.findViewById(R.id.heartBgnd4));
        Intent request = startedInTurn(PopupActivityYesNo.class);
        PopupActivityYesNo popup = (PopupActivityYesNo) follow(request);
        assertTrue(texts(popup).contains("Compras 3 vidas por $5 pesos"));
        popup.yesClicked(null);
        // The popup's answer goes back to the menu the same way the menu's answer goes to the home
        // screen.
        shadowOf(menu).receiveResult(request, shadowOf(popup).getResultCode(), shadowOf(popup).getResultIntent());
        return menu;
    }

    /** The screens the app has started and the test has not opened yet, oldest first. */
    private List<Intent> screens() {
        List<Intent> newest = new ArrayList<>();
        // Each getNextStartedActivity call removes and returns the most recently started intent,
        // so inserting at index 0 turns the drained batch into oldest-first order before it is
        // appended.
        for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
            newest.add(0, next);
        }
        screens.addAll(newest);
        return screens;
    }

    private static boolean is(Intent intent, Class<?> screen) {
        // Intents with no component never match.
        return intent.getComponent() != null && intent.getComponent().getClassName().equals(screen.getName());
    }

    /** Waits for the app to start this screen, passing over the ones it started before. */
    private Intent startedInTurn(Class<?> screen) {
        // Waits on the whole buffer, then drops every earlier start before the match; dropped
        // starts are gone, so screens must be claimed in the order the app starts them.
        waitUntil(screen.getSimpleName(), () -> screens().stream().anyMatch(i -> is(i, screen)));
        while (!is(screens.get(0), screen)) {
            screens.remove(0);
        }
        return screens.remove(0);
    }

    /** Taps Next, and opens the one screen it starts. */
    private Activity next(Activity screen, Class<?> expected) throws Exception {
        tap(screen.findViewById(R.id.textNext));
        Intent next = startedInTurn(expected);
        // A second buffered start of the same class after the claimed one fails the test.
        assertFalse("one screen at a time", screens().stream().anyMatch(i -> is(i, expected)));
        assertTrue(screen.isFinishing());
        return follow(next);
    }

    private static void tap(View view) {
        // performClick runs the listener whether or not the view is clickable, so clickability is
        // asserted first to match what a player could tap.
        assertTrue("can be tapped", view.isClickable());
        view.performClick();
    }

    /** The visible view that shows this text. */
    private static View withText(View view, String text) {
        // Depth-first search in child order, the root included; returns the first match, or null
        // when nothing matches.
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = withText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static void pick(NumberPicker picker, int value) {
        int old = picker.getValue();
        // setValue doesn't notify the listener, so the change is fed to the screen's listener by
        // hand with the old and new values.
        picker.setValue(value);
        shadowOf(picker).getOnValueChangeListener().onValueChange(picker, old, value);
    }

    /** Animations off, as on a test device: the effect's second then shows, rather than the animation's clock. */
    private static void animationsOff() {
        // setDurationScale is a hidden static method, reached by reflection; a scale of 0 makes
        // animators end at once.
        ReflectionHelpers.callStaticMethod(ValueAnimator.class, "setDurationScale", ClassParameter.from(float.class, 0f));
    }

    private static void assertTheEffectShows(View effect) {
        assertEquals(View.VISIBLE, effect.getVisibility());
        // The effect must be visible now and hidden again once the main looper has run one more
        // second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.INVISIBLE, effect.getVisibility());
    }

    private JSONObject player() {
        // The player's record on the test server, looked up by the facebook_id stored on the
        // device.
        return server.user(User.getInstance().facebook_id);
    }

    private void preference(String key, boolean value) {
        // Mode 0 is private; commit writes at once, so screens opened afterwards read the value.
        app.getSharedPreferences("com.valterix.ganalana", 0).edit().putBoolean(key, value).commit();
    }

    @Test
    public void buyingLivesAddsThemForTheirPriceInEarnings() throws Exception {
        signIn("Ana López", "ana@ejemplo.mx");
        MoreLivesActivity menu = buy();

        // The menu closes only after the purchase has gone through, so the test waits for it to
        // finish.
        waitUntil("the purchase", menu::isFinishing);
        assertEquals(app.getString(R.string.livesGiven), lastToast());
        // Lives and earnings are read from the server's record, not from the app's copy.
        assertEquals(8, player().getInt("lives"));
        assertEquals(115, player().getDouble("pending"), 0.001);
    }

    @Test
    public void buyingLivesWithoutEarningsIsRefusedAndTheMenuStays() throws Exception {
        signIn("Beto Ramírez", "beto@ejemplo.mx");
        MoreLivesActivity menu = buy();

        // Without earnings the refusal toast shows, the menu stays open and the player keeps 2
        // lives.
        waitUntil("the refusal", () -> app.getString(R.string.couldntUseLife).equals(lastToast()));
        assertFalse(menu.isFinishing());
        assertEquals(2, player().getInt("lives"));
    }

    @Test
    public void theHomeScreensVideoTileGivesALifeWithItsEffect() throws Exception {
        signIn("Ana Prueba", "ana@prueba.mx");
        animationsOff();
        // Ana Prueba starts with 3 lives in these tests, so one video brings the counter to 4.
        ComingupActivity home = home(h -> MobileAds.getRewardedVideoAdInstance(app).isLoaded());

        choose(home, R.id.heartBgnd1);

        waitUntil("the life", () -> home.TextNumberOfLives.getText().toString().equals("4"));
        assertEquals(4, player().getInt("lives"));
        assertTheEffectShows(home.imageExtraLife);
    }

    @Test
    public void aHeartOfTheVideoScreenGivesALifeAndOffersTheNext() throws Exception {
        signIn("Ana Prueba", "ana@prueba.mx");
        animationsOff();
        WatchvidActivity videos = open(WatchvidActivity.class);

        tap(videos.findViewById(R.id.heartBgnd1));

        waitUntil("the life", () -> User.getInstance().extra_lives == 4);
        assertEquals(4, player().getInt("lives"));
        assertTheEffectShows(videos.imageExtraLife);
        // Once the first heart is used, the second becomes tappable, offering the next video.
        assertTrue(videos.findViewById(R.id.heartBgnd2).isClickable());
    }

    @Test
    public void theVideoScreenGoesHomeOnceItsRedeemableLivesAreGiven() throws Exception {
        signIn("Ana Prueba", "ana@prueba.mx");
        animationsOff();
        // Replaces every parameter with redeemable_lives alone, set to 2, so two hearts use up
        // what the screen gives; adsLoadAgain clears the list afterward.
        Singleton.getInstance().setParameters(new JSONArray().put(new JSONObject()
                .put("p_name", "redeemable_lives").put("p_field", "redeemable_lives").put("p_value", "2")));
        WatchvidActivity videos = open(WatchvidActivity.class);

        tap(videos.findViewById(R.id.heartBgnd1));
        waitUntil("the first life", () -> User.getInstance().extra_lives == 4);
        tap(videos.findViewById(R.id.heartBgnd2));

        waitUntil("the second life", () -> User.getInstance().extra_lives == 5);
        // After the second life the screen closes and starts MainActivity; the null check then
        // fails on any further start.
        assertTrue(videos.isFinishing());
        assertEquals(MainActivity.class.getName(), nextScreen().getComponent().getClassName());
        assertNull("one home screen", shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void aHeartIsOfferedAgainWhenNoVideoLoads() throws Exception {
        signIn("Ana Prueba", "ana@prueba.mx");
        // Destroying the shared ad instance first means no ad is loaded when the heart is tapped.
        MobileAds.getRewardedVideoAdInstance(app).destroy(app);
        WatchvidActivity videos = open(WatchvidActivity.class);
        // Set after the screen has opened; the loads are then given three seconds of main-looper
        // time to fail.
        RewardedVideoAd.failLoadsWith = 3;

        tap(videos.findViewById(R.id.heartBgnd1));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        // After the failures the spinner is hidden, the same heart can be tapped again and the
        // retry message shows.
        assertEquals(View.INVISIBLE, videos.findViewById(R.id.spinningWheel).getVisibility());
        assertTrue(videos.findViewById(R.id.heartBgnd1).isClickable());
        assertEquals(app.getString(R.string.somethingwentwrongRetry), lastToast());
    }

    @Test
    public void aSurveysReferenceOfAnotherTypeShowsAsAnImage() {
        // A type other than a video opens the viewer's image view; the viewer then closes itself
        // within three seconds.
        Intent reference = new Intent(app, ViewerActivity.class).putExtra("type", "jpg").putExtra("url", "http://localhost/ref.jpg");
        ViewerActivity viewer = open(ViewerActivity.class, reference);

        assertEquals(View.VISIBLE, viewer.findViewById(R.id.imageView).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(viewer.isFinishing());
    }

    @After
    public void adsLoadAgain() {
        RewardedVideoAd.failLoadsWith = 0;
        MobileAds.getRewardedVideoAdInstance(app).destroy(app);
        Singleton.getInstance().listOfParams = null;
    }

    @Test
    public void theDemographicSurveySavesTenAnswersAndGivesItsLives() throws Exception {
        signIn("Ana Prueba", "ana@prueba.mx");
        // This tile needs nothing beyond the lives counter, so the readiness check always passes.
        choose(home(h -> true), R.id.heartBgnd2);

        Activity screen = follow(startedInTurn(DemoSurvey1Activity.class));
        ((PopupDemoSurveyActivity) follow(startedInTurn(PopupDemoSurveyActivity.class))).yesClicked(null);
        // Accepting brings the survey's first screen back rather than a new one that asks again.
        startedInTurn(DemoSurvey1Activity.class);
        // The manifest's singleTask launch mode is what the loop relies on: it keeps answering the
        // first screen it already holds.
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK,
                app.getPackageManager().getActivityInfo(new ComponentName(app, DemoSurvey1Activity.class), 0).launchMode);
        // Holds the label at index 1 of question 3's picker, read from the screen so the test
        // doesn't depend on the list's contents.
        String country = "";
        for (int n = 1; n <= 10; n++) {
            // Question 2 has a year picker and every other question is looked up by pickerCountry;
            // where that is absent, the first answer, textR1, is tapped.
            NumberPicker picker = screen.findViewById(n == 2 ? R.id.pickerYear : R.id.pickerCountry);
            if (picker == null) {
                tap(screen.findViewById(R.id.textR1));
            } else {
                // Year 2000 for question 2 and index 1 for the other pickers.
                pick(picker, n == 2 ? 2000 : 1);
                country = n == 3 ? picker.getDisplayedValues()[1] : country;
            }
            // Screens run from DemoSurvey1Activity to DemoSurvey10Activity, so question n leads to
            // class n+1; the tenth screen stays and its Next goes home below.
            screen = n < 10 ? next(screen, Class.forName("com.valterix.ganalana.DemoSurvey.DemoSurvey" + (n + 1) + "Activity")) : screen;
        }
        next(screen, ComingupActivity.class);

        JSONObject answers = player().getJSONObject("demo_survey");
        // Tapping textR1 on question 1 records the woman answer.
        assertEquals(app.getString(R.string.woman), answers.getString("gender"));
        assertEquals("2000", answers.getString("yob"));
        assertEquals(country, answers.getString("country"));
        assertEquals(11, answers.length());
        // From a start of 3 lives, 6 means the demographic survey gave 3.
        assertEquals(6, player().getInt("lives"));
    }

    @Test
    public void theCountryQuestionOpensWhenTheServerListsNoCountries() throws Exception {
        JSONObject noCountries = new JSONObject().put("p_name", "demoSurveyQ3").put("p_field", "survey").put("p_value", "[]");
        // Appends an empty country list under demoSurveyQ3 to the server's parameters, then opens
        // question 3 directly.
        Singleton.getInstance().setParameters(server.parameters().put(noCountries));

        DemoSurvey3Activity country = open(DemoSurvey3Activity.class);

        assertEquals("No hay países cargados", lastToast());
        // Next stays untappable, so the player can't move on from a question with no answers.
        assertFalse(country.findViewById(R.id.textNext).isClickable());
        // Puts the server's parameters back for the tests that follow.
        Singleton.getInstance().setParameters(server.parameters());
    }

    @Test
    public void theLivesSurveyAsksEachKindOfQuestionInOrderAndGivesItsLives() throws Exception {
        signIn("Ana Prueba", "ana@prueba.mx");
        // With DemoSurveyDone set, the tile opens the server's survey instead of the demographic
        // one.
        preference("DemoSurveyDone", true);
        choose(home(h -> h.propietaryLivesReward == 3), R.id.heartBgnd2);

        GenericSurvey choice = (GenericSurvey) follow(startedInTurn(GenericSurvey.class));
        ((PopupDemoSurveyActivity) follow(startedInTurn(PopupDemoSurveyActivity.class))).yesClicked(null);
        // 1/5 marks the first of the survey's five questions.
        assertTrue(texts(choice).contains("1/5"));
        tap(withText(choice.getWindow().getDecorView(), "Diario"));
        GenericOpenSurvey open = (GenericOpenSurvey) next(choice, GenericOpenSurvey.class);
        ((EditText) open.findViewById(R.id.editResponse1)).setText("Historia");
        GenericSliderSurvey slider = (GenericSliderSurvey) next(open, GenericSliderSurvey.class);
        SeekBar bar = slider.findViewById(R.id.seekBar);
        assertEquals(4, bar.getMax());
        // The touch start is sent by hand, since setProgress doesn't send it; a later test shows
        // the touch alone is enough to go on.
        shadowOf(bar).getOnSeekBarChangeListener().onStartTrackingTouch(bar);
        bar.setProgress(3);
        GenericImageSurvey images = (GenericImageSurvey) next(slider, GenericImageSurvey.class);
        // Idling lets the grid lay out its items before they are counted and clicked.
        shadowOf(Looper.getMainLooper()).idle();
        GridView grid = images.findViewById(R.id.gridView);
        assertEquals(2, grid.getCount());
        // Item 1 is the second image, sent as the answer Vidas.
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        GenericResponselessSurvey last = (GenericResponselessSurvey) next(images, GenericResponselessSurvey.class);
        assertTrue(texts(last).contains("Tus respuestas nos ayudan a mejorar el show."));
        next(last, ComingupActivity.class);

        JSONObject saved = server.events("lana_save_generic_survey").get(0);
        assertEquals("3", saved.getString("lives_reward"));
        // TreeMap orders the answers by question id as strings; progress 3 is sent as 4, the open
        // answer as JSON keyed R1, and the fifth, responseless question sends nothing.
        assertEquals("{1=Diario, 2={\"R1\":\"Historia\"}, 3=4, 4=Vidas}", answers(saved).toString());
        assertEquals(6, player().getInt("lives"));
    }

    private static Map<String, String> answers(JSONObject saved) throws Exception {
        // survey_data holds the answers as a JSON array inside a string, so it is parsed a second
        // time.
        JSONArray entries = new JSONArray(saved.getString("survey_data"));
        Map<String, String> out = new TreeMap<>();
        for (int i = 0; i < entries.length(); i++) {
            // A repeated question_id keeps only its last answer.
            out.put(entries.getJSONObject(i).getString("question_id"), entries.getJSONObject(i).getString("chosen"));
        }
        return out;
    }

    @Test
    public void anAnswerMeetingAPreconditionSkipsItsQuestion() throws Exception {
        signIn("Ana Prueba", "ana@prueba.mx");
        preference("DemoSurveyDone", true);
        choose(home(h -> h.propietaryLivesReward == 3), R.id.heartBgnd2);

        GenericSurvey choice = (GenericSurvey) follow(startedInTurn(GenericSurvey.class));
        tap(withText(choice.getWindow().getDecorView(), "Casi nunca"));
        // The open question's screen starts and then finishes itself, since the earlier answer
        // meets its precondition.
        Activity skipped = next(choice, GenericOpenSurvey.class);

        assertTrue(skipped.isFinishing());
        // The slider comes next, carrying question id 3 in qID.
        assertEquals("3", startedInTurn(GenericSliderSurvey.class).getStringExtra("qID"));
    }

    /** Answers "No" in the $5 survey, which skips questions 3 and 4, up to its last question. */
    private GenericResponselessSurvey theWinnersSurveyToItsEnd() throws Exception {
        signIn("Ana Prueba", "ana@prueba.mx");
        preference("DemoSurveyDone", true);
        // With 502 listed under doneSurvey, the heartBgnd2b tile offers the $5 survey that home
        // waits for.
        app.getSharedPreferences("com.valterix.ganalana", 0).edit().putString("doneSurvey", "[\"502\"]").commit();
        choose(home(h -> h.propietaryMoneyReward == 5), R.id.heartBgnd2b);

        GenericSurvey regular = (GenericSurvey) follow(startedInTurn(GenericSurvey.class));
        tap(withText(regular.getWindow().getDecorView(), "No"));
        Activity interlude = next(regular, GenericResponselessSurvey.class);
        assertTrue(texts(interlude).contains("Ahora, sobre el juego."));
        // Questions 3 and 4 start their screens, which finish at once because the No answer skips
        // them.
        assertTrue(next(interlude, GenericOpenSurvey.class).isFinishing());
        assertTrue(follow(startedInTurn(GenericSurvey.class)).isFinishing());
        GenericSliderSurvey slider = (GenericSliderSurvey) follow(startedInTurn(GenericSliderSurvey.class));
        SeekBar bar = slider.findViewById(R.id.seekBar);
        shadowOf(bar).getOnSeekBarChangeListener().onStartTrackingTouch(bar);
        bar.setProgress(3);
        // Progress 3 is again sent as 4.
        return (GenericResponselessSurvey) next(slider, GenericResponselessSurvey.class);
    }

    @Test
    public void theAnswerToARegularChoiceQuestionIsSent() throws Exception {
        next(theWinnersSurveyToItsEnd(), ComingupActivity.class);

        // Only questions 1 and 5 are sent: the interlude has no answer and the skipped questions
        // add none.
        assertEquals("{1=No, 5=4}", answers(server.events("lana_save_generic_survey").get(0)).toString());
        // The survey's reward of 5 lands in pending earnings.
        assertEquals(5, player().getDouble("pending"), 0.001);
    }

    @Test
    public void backPassesOverSkippedQuestionsToTheScreenOfTheQuestionBefore() throws Exception {
        theWinnersSurveyToItsEnd().onBackPressed();

        ((GenericSliderSurvey) follow(startedInTurn(GenericSliderSurvey.class))).onBackPressed();
        // Going back from the slider starts question 4 and then question 3, each finishing itself
        // because both were skipped, and ends on question 2.
        assertTrue(follow(startedInTurn(GenericSurvey.class)).isFinishing());
        assertTrue(follow(startedInTurn(GenericOpenSurvey.class)).isFinishing());
        Intent interlude = startedInTurn(GenericResponselessSurvey.class);
        // The interlude is question 2, the screen before the skipped ones.
        assertEquals("2", interlude.getStringExtra("qID"));
        assertTrue(texts(follow(interlude)).contains("Ahora, sobre el juego."));
    }

    @Test
    public void backFromTheImageQuestionAfterItsPreconditionsOpensTheSliderBeforeIt() throws Exception {
        signIn("Ana Prueba", "ana@prueba.mx");
        preference("DemoSurveyDone", true);
        choose(home(h -> h.propietaryLivesReward == 3), R.id.heartBgnd2);

        GenericSurvey choice = (GenericSurvey) follow(startedInTurn(GenericSurvey.class));
        tap(withText(choice.getWindow().getDecorView(), "Casi nunca"));
        next(choice, GenericOpenSurvey.class);
        GenericSliderSurvey slider = (GenericSliderSurvey) follow(startedInTurn(GenericSliderSurvey.class));
        SeekBar bar = slider.findViewById(R.id.seekBar);
        shadowOf(bar).getOnSeekBarChangeListener().onStartTrackingTouch(bar);
        // Next works here with no progress set, after the touch start alone.
        GenericImageSurvey images = (GenericImageSurvey) next(slider, GenericImageSurvey.class);
        images.onBackPressed();

        // Reads the newest buffered start instead of claiming it, so the earlier starts stay in
        // the buffer.
        Intent back = screens().get(screens().size() - 1);
        assertTrue(is(back, GenericSliderSurvey.class));
        assertEquals("3", back.getStringExtra("qID"));
    }

    @Test
    public void theMoneySurveyTakesAPickedAndSeveralChosenAnswersAndPays() throws Exception {
        signIn("Ana Prueba", "ana@prueba.mx");
        preference("DemoSurveyDone", true);
        choose(home(h -> h.propietaryMoneyReward == 10), R.id.heartBgnd2b);

        GenericSurvey picker = (GenericSurvey) follow(startedInTurn(GenericSurvey.class));
        assertTrue(texts(picker).contains("50%"));
        // Index 1 of the generic picker is sent as Jalisco.
        pick(picker.findViewById(R.id.pickerGeneric), 1);
        GenericSurvey several = (GenericSurvey) next(picker, GenericSurvey.class);
        tap(withText(several.getWindow().getDecorView(), "Duelos"));
        tap(withText(several.getWindow().getDecorView(), "Prácticas"));
        next(several, ComingupActivity.class);

        JSONObject saved = server.events("lana_save_generic_survey").get(0);
        // Each chosen answer is sent with a tab before it, so two choices arrive as tab, Duelos,
        // tab, Prácticas.
        assertEquals("{1=Jalisco, 2=\tDuelos\tPrácticas}", answers(saved).toString());
        assertEquals(10, player().getDouble("pending"), 0.001);
    }

    @Test
    public void theLucidSurveyOpensItsPageAndTheHomeScreenShowsTheLivesItGave() throws Exception {
        signIn("Ana Prueba", "ana@prueba.mx");
        preference("DemoSurveyDone", true);
        // With 501 listed under doneSurvey, the heartBgnd2 tile opens the Lucid survey, whose
        // reward of 10 home waits for.
        app.getSharedPreferences("com.valterix.ganalana", 0).edit().putString("doneSurvey", "[\"501\"]").commit();
        User._instance = null; // a later start reads the player, with the device's country, from the preferences
        ComingupActivity home = home(h -> h.propietaryMoneyReward == 10);
        choose(home, R.id.heartBgnd2);

        Intent page = startedInTurn(LucidActivity.class);
        // Opening the Lucid page closes the home screen, so a new ComingupActivity is expected
        // when the player returns.
        assertTrue(home.isFinishing());
        LucidActivity lucid = (LucidActivity) follow(page);
        assertTrue(page.getStringExtra("urlToGo").startsWith("http"));
        // The web view must load exactly the address passed in urlToGo.
        assertEquals(page.getStringExtra("urlToGo"), shadowOf((WebView) lucid.findViewById(R.id.webView)).getLastLoadedUrl());
        // The survey's maker grants its lives to the player on the server.
        player().put("lives", 6);
        // Animations go off before returning, so the new home screen's effect can be checked
        // against the looper's clock.
        animationsOff();
        lucid.onBackPressed();

        ComingupActivity back = (ComingupActivity) follow(startedInTurn(ComingupActivity.class));
        waitUntil("the lives", () -> back.TextNumberOfLives.getText().toString().equals("6"));
        assertTheEffectShows(back.imageExtraLife);
        // last_lucid holds a time in the preferences, so a value above 0 shows the visit was
        // recorded.
        assertTrue(app.getSharedPreferences("com.valterix.ganalana", 0).getLong("last_lucid", 0) > 0);
    }
}
