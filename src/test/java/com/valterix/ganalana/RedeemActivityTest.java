/*
 * Tests the two code entries that grant lives: the friend's-code screen reached from the profile's
 * ten-lives prompt, and the code field on the profile's sheet. enter() types a code and taps the
 * given button. Outcomes come from the server's lives counts, the screen's message line, toasts
 * and whether the screen closes. The before-and-after counts show Ana Prueba starting with three
 * lives and the account keyed 1000000000000902 with two.
 */
package com.valterix.ganalana;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.valterix.ganalana.Models.User;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Lives for codes: a friend's referral code gives ten lives once, a courtesy code one life once. */
public class RedeemActivityTest extends AppTest {

    /**
     * Referral code whose owner, the account keyed 1000000000000902, also gains lives when it is
     * redeemed.
     */
    private static final String BETOS_CODE = "BetoRamírez02";

    /**
     * Both screens use the EditCode field; the button differs, textYes on the redeem screen and
     * textEnterCode on the sheet.
     */
    private static void enter(Activity screen, String code, int button) {
        ((EditText) screen.findViewById(R.id.EditCode)).setText(code);
        screen.findViewById(button).performClick();
    }

    private static String message(Activity screen) {
        return ((TextView) screen.findViewById(R.id.TextUseFriendsCode)).getText().toString();
    }

    private int lives(String id) throws Exception {
        // Reads lives straight from the server record, independent of what the app shows.
        return server.user(id).getInt("lives");
    }

    @Test
    public void friendsCodeGivesTenLivesAndTheFriendThree() throws Exception {
        User me = signIn("Ana Prueba", "ana@prueba.mx");
        home().threeDotsClicked(null);
        ProfileActivity profile = (ProfileActivity) follow(nextScreen());

        profile.findViewById(R.id.text10lives).performClick();
        Intent redeemIntent = nextScreen();
        RedeemActivity redeem = (RedeemActivity) follow(redeemIntent);
        enter(redeem, BETOS_CODE, R.id.textYes);

        waitUntil("the lives", redeem::isFinishing);
        assertEquals("Vidas añadidas", lastToast());
        // Ana goes from 3 to 13 (3 + 10), and the friend from 2 to 5 (2 + 3).
        assertEquals(13, lives(me.facebook_id));
        assertEquals(5, lives("1000000000000902"));
        // Handing the result back to the profile hides the ten-lives prompt, since it can be used
        // only once.
        returnResult(profile, redeemIntent, redeem);
        assertEquals(View.INVISIBLE, profile.findViewById(R.id.text10lives).getVisibility());
    }

    @Test
    public void unknownCodeAndSecondRedemptionAreRefused() throws Exception {
        User me = signIn("Ana Prueba", "ana@prueba.mx");
        RedeemActivity redeem = open(RedeemActivity.class);

        enter(redeem, "NADIE00", R.id.textYes);
        // An unknown code only changes the message line; no redemption event is logged at the
        // server.
        waitUntil("the refusal", () -> message(redeem).equals(app.getString(R.string.isInvalid)));
        assertEquals(0, server.events("lana_redeem_tenlives").size());

        // Redeemed straight at the server, this raises her to 13 (3 + 10) and uses up her one
        // referral, so Beto's code is refused afterwards and his count stays at 2.
        server.call("lana_redeem_tenlives", new JSONObject().put("code", "BIENVENIDA").put("username", me.username));
        enter(redeem, BETOS_CODE, R.id.textYes);
        waitUntil("the second refusal", () -> ShadowToast.showedToast(app.getString(R.string.alreadyRedeemed)));
        assertEquals(13, lives(me.facebook_id));
        assertEquals(2, lives("1000000000000902"));
        assertFalse(redeem.isFinishing());
    }

    @Test
    public void courtesyCodeOnTheProfileSheetGivesOneLife() throws Exception {
        User me = signIn("Ana Prueba", "ana@prueba.mx");
        home().threeDotsClicked(null);
        ProfileActivity profile = (ProfileActivity) follow(nextScreen());
        profile.findViewById(R.id.imageShutDown).performClick();
        RedeemInappActivity sheet = (RedeemInappActivity) follow(nextScreen());

        // The code field shows only once the sheet has loaded, so typing waits for it.
        waitUntil("the code entry", () -> sheet.findViewById(R.id.EditCode).getVisibility() == View.VISIBLE);
        enter(sheet, "BIENVENIDA", R.id.textEnterCode);

        waitUntil("the life", sheet::isFinishing);
        assertEquals("Vida extra añadida", lastToast());
        // One courtesy life: 3 + 1 = 4.
        assertEquals(4, lives(me.facebook_id));
    }

    @Test
    public void unknownAndAlreadyRedeemedCourtesyCodesAreRefused() throws Exception {
        User me = signIn("Ana Prueba", "ana@prueba.mx");
        RedeemInappActivity sheet = open(RedeemInappActivity.class);
        waitUntil("the code entry", () -> sheet.findViewById(R.id.EditCode).getVisibility() == View.VISIBLE);

        // A referral code is not a courtesy code: a toast says it does not exist, the message line
        // shows invalid, and the button stays clickable for another try.
        enter(sheet, BETOS_CODE, R.id.textEnterCode);
        waitUntil("the refusal", () -> app.getString(R.string.doesnotexist).equals(lastToast()));
        assertEquals(app.getString(R.string.isInvalid), message(sheet));
        assertTrue(sheet.findViewById(R.id.textEnterCode).isClickable());

        // Meanwhile redeemed on another phone.
        server.call("lana_redeem_code", new JSONObject().put("code", "VIDAEXTRA").put("username", me.username));
        // Only one courtesy code per player: VIDAEXTRA already raised her to 4, so BIENVENIDA is
        // refused, her lives stay at 4 and the sheet stays open.
        enter(sheet, "BIENVENIDA", R.id.textEnterCode);
        waitUntil("the second refusal", () -> app.getString(R.string.alreadyRedeemed).equals(lastToast()));
        assertEquals(4, lives(me.facebook_id));
        assertFalse(sheet.isFinishing());
    }
}
