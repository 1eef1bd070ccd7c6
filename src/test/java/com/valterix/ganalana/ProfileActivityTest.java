/*
 * Checks the profile screen reached through the home screen's three dots, and the screens it leads
 * to. Each test signs in, builds ProfileActivity from the intent that tap starts, and acts on it.
 * Yes/no popups and sheets are followed from their intents, and their results are fed back with
 * returnResult as on a return to the profile. Outcomes are read from three places: the fake
 * server's events and user records, the User singleton, and the app's shared preferences named
 * after the package.
 */
package com.valterix.ganalana;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.valterix.ganalana.Models.User;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The player's profile from the home screen: details, newsletter, ads-free, e-mail and log-out. */
public class ProfileActivityTest extends AppTest {

    private ActivityController<ProfileActivity> profile() throws Exception {
        // The home button only starts an intent, and the profile is built from it with setup().
        // Building it this way keeps its controller, so the tests can pause it; they wait for the
        // opt-in only after pause().
        home().threeDotsClicked(null);
        return Robolectric.buildActivity(ProfileActivity.class, nextScreen()).setup();
    }

    private SharedPreferences prefs() {
        // The preferences file the tests read the app's flags from: newsletter, optinShown2,
        // game3Notification and isLogout.
        return app.getSharedPreferences("com.valterix.ganalana", Context.MODE_PRIVATE);
    }

    @Test
    public void profileShowsThePlayerAndSavesTheNewsletterChoice() throws Exception {
        User me = signIn("Ana López", "ana@ejemplo.mx");
        ActivityController<ProfileActivity> controller = profile();
        ProfileActivity profile = controller.get();

        assertEquals("ana@ejemplo.mx", ((TextView) profile.findViewById(R.id.textEmail)).getText().toString());
        // The user code is the name without its space, followed by 01.
        assertEquals("AnaLópez01", ((TextView) profile.findViewById(R.id.textUsercode)).getText().toString());
        // Ana López starts unverified, without the ten-lives reward and without ads-free, so all
        // three prompts are visible.
        assertEquals(View.VISIBLE, profile.findViewById(R.id.textUnverified).getVisibility());
        assertEquals(View.VISIBLE, profile.findViewById(R.id.text10lives).getVisibility());
        assertEquals(View.VISIBLE, profile.findViewById(R.id.imageAdsFree).getVisibility());

        // Only after the pause is the choice seen at the server, as optin "Y"; it is then stored
        // on her server record and under newsletter in the preferences.
        profile.findViewById(R.id.switchNewsletter).performClick();
        controller.pause();

        waitUntil("the opt-in", () -> server.events("lana_update_optin").size() == 1);
        assertEquals("Y", server.events("lana_update_optin").get(0).getString("optin"));
        assertTrue(server.user(me.facebook_id).getBoolean("optin"));
        assertTrue(prefs().getBoolean("newsletter", false));
    }

    /** Taps the ads-free icon and answers yes. */
    private void buyAdsFree(ProfileActivity profile) throws Exception {
        profile.findViewById(R.id.imageAdsFree).performClick();
        Intent question = nextScreen();
        // The question carries the price, $50, that the purchase takes from her earnings.
        assertEquals("Compras evitar videos publicitarios en práctica y duelos por $50 pesos",
                question.getStringExtra("textToDisplay"));
        PopupActivityYesNo popup = (PopupActivityYesNo) follow(question);
        popup.yesClicked(null);
        // Feeds the popup's yes back to the profile as an activity result; the purchase and its
        // toast follow from that.
        returnResult(profile, question, popup);
    }

    @Test
    public void adsFreeIsPaidFromTheEarnings() throws Exception {
        User me = signIn("Ana López", "ana@ejemplo.mx");
        ProfileActivity profile = profile().get();

        buyAdsFree(profile);

        waitUntil("the purchase", () -> "No verás más vídeos en prácticas ni duelos".equals(lastToast()));
        JSONObject player = server.user(me.facebook_id);
        assertTrue(player.getBoolean("go_ads_free"));
        // Her $120.00 earnings less the $50 price leaves 70 pending.
        assertEquals(70, player.getInt("pending"));
        assertTrue(User.getInstance().go_ads_free);
        // The singleton is updated, and the icon hides once ads-free is bought.
        assertEquals(View.INVISIBLE, profile.findViewById(R.id.imageAdsFree).getVisibility());
    }

    @Test
    public void adsFreeIsRefusedWhenTheBalanceNoLongerCoversIt() throws Exception {
        User me = signIn("Ana López", "ana@ejemplo.mx");
        ProfileActivity profile = profile().get();
        // Cut to 30 after the profile has loaded, below the $50 price, so the server refuses the
        // purchase and neither balance nor flags change.
        server.user(me.facebook_id).put("pending", 30);

        buyAdsFree(profile);

        String error = app.getString(R.string.somethingwentwrong);
        waitUntil("the refusal", () -> ShadowToast.showedToast(error));
        assertFalse(server.user(me.facebook_id).getBoolean("go_ads_free"));
        assertEquals(30, server.user(me.facebook_id).getInt("pending"));
        assertFalse(User.getInstance().go_ads_free);
    }

    @Test
    public void confirmEmailChecksTheFormatThenRecordsTheAddressAndTheChoices() throws Exception {
        User me = signIn("Ana Prueba", "ana@prueba.mx");
        open(MainActivity.class);
        // For this unverified player, main opens one screen, and that screen starts the e-mail
        // confirmation followed here.
        follow(nextScreen());
        ConfirmemailActivity confirm = (ConfirmemailActivity) follow(nextScreen());
        EditText email = confirm.findViewById(R.id.editEmail);

        // An address with no dot after the @ is rejected with a toast, and the screen stays open.
        email.setText("ana@prueba");
        confirm.findViewById(R.id.textYes).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.invalidFormat), lastToast());
        assertFalse(confirm.isFinishing());

        email.setText("ana.nueva@prueba.mx");
        ((CheckBox) confirm.findViewById(R.id.checkBoxOptin)).setChecked(true);
        ((CheckBox) confirm.findViewById(R.id.checkBoxAlerts)).setChecked(true);
        // With a valid address and both boxes ticked, the screen closes, both e-mails are sent,
        // the address and opt-in are saved, and both flags land in the preferences.
        confirm.findViewById(R.id.textYes).performClick();

        assertTrue(confirm.isFinishing());
        waitUntil("both e-mails", () -> server.events("lana_send_email").size() == 1
                && server.events("lana_send_sendgrid_email").size() == 1);
        assertEquals("ana.nueva@prueba.mx", server.user(me.facebook_id).getString("email"));
        assertTrue(server.user(me.facebook_id).getBoolean("optin"));
        assertTrue(prefs().getBoolean("optinShown2", false));
        assertTrue(prefs().getBoolean("game3Notification", false));
    }

    @Test
    public void reverifyingTheEmailKeepsTheNewsletterChoice() throws Exception {
        User me = signIn("Ana López", "ana@ejemplo.mx");
        ActivityController<ProfileActivity> controller = profile();
        // The newsletter is switched on and the unverified link tapped before the pause, so the
        // opt-in goes out while the confirmation screen is open.
        controller.get().findViewById(R.id.switchNewsletter).performClick();
        controller.get().findViewById(R.id.textUnverified).performClick();
        controller.pause();
        ConfirmemailActivity confirm = (ConfirmemailActivity) follow(started(ConfirmemailActivity.class));
        waitUntil("the opt-in", () -> server.events("lana_update_optin").size() == 1);

        ((EditText) confirm.findViewById(R.id.editEmail)).setText("ana.nueva@ejemplo.mx");
        confirm.findViewById(R.id.textYes).performClick();

        waitUntil("the e-mail", () -> server.events("lana_send_email").size() == 1);
        // The confirmation e-mail carries optin "Y" from the earlier switch, so re-verifying keeps
        // the choice.
        assertEquals("Y", server.events("lana_send_email").get(0).getString("optin"));
        assertTrue(server.user(me.facebook_id).getBoolean("optin"));
        assertTrue(prefs().getBoolean("newsletter", false));
    }

    @Test
    public void logOutClearsThePlayerAndReturnsToSignIn() throws Exception {
        signIn("Ana Prueba", "ana@prueba.mx");
        ProfileActivity profile = profile().get();

        // The shut-down icon opens the sheet holding the log-out button; the sheet's result is
        // then handed back to the profile.
        profile.findViewById(R.id.imageShutDown).performClick();
        Intent sheetIntent = nextScreen();
        RedeemInappActivity sheet = (RedeemInappActivity) follow(sheetIntent);
        sheet.findViewById(R.id.textBtnLogout).performClick();
        returnResult(profile, sheetIntent, sheet);

        Intent main = nextScreen();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(profile.isFinishing());
        // After log-out the singleton holds no player and isLogout is saved; the started main
        // screen then sends the app to sign-in.
        assertFalse(User.getInstance().hasData());
        assertTrue(prefs().getBoolean("isLogout", false));
        follow(main);
        assertEquals(LoginActivity.class.getName(), nextScreen().getComponent().getClassName());
    }
}
