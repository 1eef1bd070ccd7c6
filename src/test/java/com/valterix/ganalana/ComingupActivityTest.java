/*
 * Drives the home screen end to end against GameServer with the device zone fixed at GMT-06:00.
 * Each test signs a player in, launches the app through home() or MainActivity, and checks the
 * displayed texts, leaderboard rows, started screens or scheduled alarms. The param helper edits
 * the server's parameters through reflection before launch, so a test can set the required version
 * or the show times. Time-dependent checks are computed from the server's own state instead of
 * fixed strings.
 */
package com.valterix.ganalana;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.valterix.ganalana.Models.PeopleCell;
import com.valterix.ganalana.Models.User;

import gameserver.GameServer;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowToast;

/** The home screen between shows: the next show, earnings, leaderboard, update gate, reminders. */
public class ComingupActivityTest extends AppTest {

    private final TimeZone zone = TimeZone.getDefault();

    @Before
    public void sixHoursBehindGmt() {
        // A fixed offset with no daylight saving keeps the expected local times the same on any
        // date.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT-06:00"));
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    /** Sets a parameter of the server's data, as its operator would. */
    private void param(String name, String field, String value) throws Exception {
        // The server keeps its parameters in a private JSON field, so reflection is the only way
        // in.
        Field data = GameServer.class.getDeclaredField("data");
        data.setAccessible(true);
        JSONArray params = ((JSONObject) data.get(server)).getJSONArray("parameters");
        params.put(new JSONObject().put("p_name", name).put("p_field", field).put("p_value", value));
        // Walks back from the entry just before the one appended, removing every older entry with
        // the same name so that only the new value is left; going backwards keeps indexes not yet
        // visited from shifting.
        for (int i = params.length() - 2; i >= 0; i--) {
            if (params.getJSONObject(i).getString("p_name").equals(name)) {
                params.remove(i);
            }
        }
    }

    /** Waits until the app starts a screen of this class, passing over the others it starts. */
    private static String rows(ComingupActivity home) {
        // Renders each leaderboard row as position, name and amount, one row a line, so a whole
        // list compares as a single string.
        ListAdapter adapter = ((ListView) home.findViewById(R.id.ListOfWinners)).getAdapter();
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < adapter.getCount(); i++) {
            PeopleCell row = (PeopleCell) adapter.getItem(i);
            out.append(row.position).append(' ').append(row.name).append(' ').append(row.amount).append('\n');
        }
        return out.toString();
    }

    /** The home screen shows the server's show start (GMT) in the device's zone. */
    private void assertTheShowsLocalTime(ComingupActivity home) throws Exception {
        SimpleDateFormat gmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        gmt.setTimeZone(TimeZone.getTimeZone("UTC"));
        String start = new JSONObject(server.state()).getString("start");
        // The server's start is parsed as UTC and printed in the default zone: a start of 20:00:00
        // reads 02:00 PM at GMT-06:00.
        assertEquals(new SimpleDateFormat("hh:mm aa").format(gmt.parse(start)), text(home, R.id.TextTime));
    }

    @Test
    public void homeShowsTheNextShowTheEarningsAndTheWeeksLeaderboard() throws Exception {
        signIn("Ana López", "ana@ejemplo.mx");

        ComingupActivity home = home();

        assertTheShowsLocalTime(home);
        // Which of the two appears depends on when the test runs relative to the show start.
        assertTrue(text(home, R.id.TextDay).matches("Hoy|Mañana"));
        assertEquals("Premio $1000.00 MXN", text(home, R.id.TextPrize));
        assertEquals("\"Cultura general\"", text(home, R.id.textTheme));
        assertEquals("5", text(home, R.id.TextNumberOfLives));
        assertEquals("Por cobrar", text(home, R.id.TextYourEarnings));
        assertEquals("$120.00 MXN", text(home, R.id.TextAmountEarned));
        assertEquals("Ranking de la semana", text(home, R.id.TextLeaderBoard));
        assertEquals("1 Ana López $120.00\n2 Carla Núñez $80.00\n", rows(home));

        // Each tap moves the label through three states in turn: pending, total earnings, streak,
        // and then back to pending.
        home.findViewById(R.id.TextYourEarnings).performClick();
        assertEquals("Tus ganancias $420.00 MXN", text(home, R.id.TextYourEarnings) + " " + text(home, R.id.TextAmountEarned));
        home.findViewById(R.id.TextYourEarnings).performClick();
        assertEquals("Racha 0", text(home, R.id.TextYourEarnings) + " " + text(home, R.id.TextAmountEarned));
        home.findViewById(R.id.TextYourEarnings).performClick();
        assertEquals("Por cobrar $120.00 MXN", text(home, R.id.TextYourEarnings) + " " + text(home, R.id.TextAmountEarned));
    }

    @Test
    public void theShowsTimeIsLocalInAHalfHourZone() throws Exception {
        // Kolkata is UTC+05:30, so this also checks that the half hour of the offset is applied to
        // the minutes.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        signIn("Ana Prueba", "ana@prueba.mx");
        ComingupActivity home = home();

        assertTheShowsLocalTime(home);
    }

    @Test
    public void oneDigitAmountsShowAsTheyAre() throws Exception {
        signIn("Ana Prueba", "ana@prueba.mx");
        assertEquals("$0.00 MXN", text(home(), R.id.TextAmountEarned));

        // Changes the player's pending amount on the server; the second home() launches the app
        // again, which reads it again and shows it with two decimals.
        server.user(User.getInstance().facebook_id).put("pending", 5);
        assertEquals("$5.00 MXN", text(home(), R.id.TextAmountEarned));
    }

    @Test
    public void leaderboardCyclesTheMonthAllTimeAndTheWeek() throws Exception {
        signIn("Ana Prueba", "ana@prueba.mx");
        ComingupActivity home = home();

        home.findViewById(R.id.TextLeaderBoard).performClick();
        waitUntil("the month", () -> rows(home).startsWith("1 Beto"));
        assertEquals("Ranking del mes", text(home, R.id.TextLeaderBoard));
        assertEquals("1 Beto Ramírez $250.00\n2 Ana López $120.00\n3 Carla Núñez $80.00\n", rows(home));
        // The launch fetched the week as request 0, so the first tap is request 1 and asks for the
        // month.
        assertEquals("month", server.events("lana_get_leaderboard").get(1).getString("timeframe"));

        home.findViewById(R.id.TextLeaderBoard).performClick();
        waitUntil("all time", () -> rows(home).contains("$420.00"));
        assertEquals("Ranking general", text(home, R.id.TextLeaderBoard));
        assertEquals("1 Ana López $420.00\n2 Beto Ramírez $250.00\n3 Carla Núñez $80.00\n", rows(home));
        // The all-time request sends no timeframe at all, not an empty one.
        assertFalse(server.events("lana_get_leaderboard").get(2).has("timeframe"));

        home.findViewById(R.id.TextLeaderBoard).performClick();
        waitUntil("the week", () -> rows(home).startsWith("1 Ana López $120.00\n2 Carla"));
        assertEquals("Ranking de la semana", text(home, R.id.TextLeaderBoard));
    }

    @Test
    public void buttonsOpenPracticeDuelsLivesInfoProfileAndGetPaid() throws Exception {
        signIn("Ana Prueba", "ana@prueba.mx");
        ComingupActivity home = home();

        // HashMap order is not fixed, but each click is checked right away against the screen it
        // starts, so the order does not matter.
        Map<Integer, Class<?>> buttons = new HashMap<>();
        buttons.put(R.id.textPractice, PracticeActivity.class);
        buttons.put(R.id.textDuels, DuelIntro0Activity.class);
        buttons.put(R.id.TextYourlives, MoreLivesActivity.class);
        buttons.put(R.id.imageInfo, InfoActivity.class);
        buttons.put(R.id.TextGetPaid, PaymentActivity.class);
        for (Map.Entry<Integer, Class<?>> button : buttons.entrySet()) {
            home.findViewById(button.getKey()).performClick();
            assertEquals(button.getValue().getName(), nextScreen().getComponent().getClassName());
        }
        // Called directly with a null view, since the handler is public.
        home.threeDotsClicked(null);
        assertEquals(ProfileActivity.class.getName(), nextScreen().getComponent().getClassName());
    }

    @Test
    public void lostConnectionOnTheHomeScreenReconnectsFiveSecondsLater() throws Exception {
        signIn("Ana Prueba", "ana@prueba.mx");
        home();
        // Measured on the app's clock, so the five-second wait is checked without real waiting.
        assertTrue(dropTheGameSocketAndRunUntilItReconnects() >= 5000);
    }

    @Test
    public void mandatoryUpdateOpensTheUpdateScreenFromTheHomeScreen() throws Exception {
        // Sets the server's mandatory version parameter to 104 before launch.
        param("version", "mandatory", "104");
        signIn("Ana Prueba", "ana@prueba.mx");

        open(MainActivity.class);
        // Opens whichever screen MainActivity routes to first.
        follow(nextScreen());

        started(DeprecatedActivity.class);
    }

    @Test
    public void mandatoryUpdateOpensTheUpdateScreenFromTheCountdown() throws Exception {
        param("version", "mandatory", "104");
        signIn("Ana Prueba", "ana@prueba.mx");
        // Moves the server's show into its countdown before launch, so MainActivity routes to the
        // countdown screen.
        server.step("countdown");

        open(MainActivity.class);
        follow(nextScreen());
        // Advances two seconds of app time so that the countdown's delayed work runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        started(DeprecatedActivity.class);
    }

    @Test
    public void optionalUpdateOnlyRecommendsIt() throws Exception {
        param("version", "optional", "104");
        signIn("Ana Prueba", "ana@prueba.mx");

        open(MainActivity.class);
        follow(nextScreen());

        // Only after the toast is shown are the started screens checked, so a later start of
        // DeprecatedActivity would already be queued and be caught.
        waitUntil("the recommendation", () -> ShadowToast.showedToast(app.getString(R.string.updateRecommended)));
        for (Intent i = shadowOf(app).getNextStartedActivity(); i != null; i = shadowOf(app).getNextStartedActivity()) {
            assertNotEquals(DeprecatedActivity.class.getName(), i.getComponent().getClassName());
        }
    }

    @Test
    public void profileSwitchesScheduleRemindersThatOpenTheShowsInvitation() throws Exception {
        // Show times are GMT; at GMT-06:00, 20:00 becomes 02:00 PM and 06:30 becomes 12:30 AM, as
        // the next assertions expect.
        param("game_times", "game_times", "['20:00','23:00','06:30']");
        signIn("Ana Prueba", "ana@prueba.mx");
        home().threeDotsClicked(null);
        ActivityController<ProfileActivity> profile = Robolectric.buildActivity(ProfileActivity.class, nextScreen()).setup();
        assertEquals("Aviso del juego de las 02:00 PM", ((TextView) profile.get().findViewById(R.id.textGame1)).getText());
        assertEquals("Aviso del juego de las 12:30 AM", ((TextView) profile.get().findViewById(R.id.textGame3)).getText());

        ((SwitchCompat) profile.get().findViewById(R.id.switch1)).performClick();
        ((SwitchCompat) profile.get().findViewById(R.id.switch3)).performClick();
        // Pausing the profile is the step this test relies on to store the switches and schedule
        // the alarms.
        profile.pause();

        AlarmManager alarms = app.getSystemService(AlarmManager.class);
        Map<Integer, ScheduledAlarm> byCode = new HashMap<>();
        for (ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            // Alarms are keyed by their pending intent's request code; switches 1 and 3 map to 101
            // and 103.
            byCode.put(shadowOf(alarm.operation).getRequestCode(), alarm);
        }
        assertEquals("[101, 103]", byCode.keySet().toString());
        // 14 * 60 is 840, the minute of 14:00; 30 is 00:30.
        assertMinutesBefore(14 * 60, byCode.get(101));
        assertMinutesBefore(30, byCode.get(103));

        // Firing the alarm delivers its broadcast, which MyReceiver turns into a MainActivity
        // launch with "gameTime" set.
        shadowOf(alarms).fireAlarm(byCode.get(103));
        Intent launch = nextScreen();
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        assertTrue(launch.getBooleanExtra("gameTime", false));
        follow(launch);
        // From the home screen the gameTime flag must lead to the popup inviting the player to
        // play.
        follow(nextScreen());
        assertEquals(app.getString(R.string.letsPlay), started(PopupActivity.class).getStringExtra("textToDisplay"));
    }

    /** The alarm rings daily, six to nine minutes before the local minute of the day. */
    private static void assertMinutesBefore(int minuteOfDay, ScheduledAlarm alarm) {
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.triggerAtTime);
        // Adding a full day before the modulo keeps the result in 0 to 1439 across midnight: a
        // show at minute 5 with the alarm at 23:58 gives 5 - 1438 + 1440 = 7.
        int before = (minuteOfDay - at.get(Calendar.HOUR_OF_DAY) * 60 - at.get(Calendar.MINUTE) + 24 * 60) % (24 * 60);
        assertTrue("rings " + before + " minutes before", before >= 6 && before <= 9);
        // The reminder must repeat every day, not ring once.
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);
    }
}
