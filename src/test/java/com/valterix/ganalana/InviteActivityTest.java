/*
 * Signs a user in, reaches the invite screen by two routes, and checks that the referral code
 * shown matches the text passed to the system share chooser. Each route's tracking event is
 * checked on the server too. sharedText consumes the next started intent and unwraps the chooser's
 * target, and code builds the expected code from the signed-in user. A last test opens the invite
 * screen with no one signed in.
 */
package com.valterix.ganalana;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.valterix.ganalana.Models.User;

import java.time.Duration;

import org.junit.Test;

/** Inviting friends: the referral code in a share chooser, from the invite and the info screens. */
public class InviteActivityTest extends AppTest {

    /** The chooser's shared text; it must carry the code. */
    private String sharedText() {
        // Consumes the next started intent, requires it to be a chooser, and reads EXTRA_TEXT from
        // the intent wrapped inside it.
        Intent chooser = nextScreen();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
    }

    private static String code(User me) {
        // A fixed prefix followed by the last two characters of facebook_id; an id shorter than
        // two characters would throw here.
        return "AnaPrueba" + me.facebook_id.substring(me.facebook_id.length() - 2);
    }

    @Test
    public void moreLivesShareShowsTheCodeAndSharesIt() throws Exception {
        User me = signIn("Ana Prueba", "ana@prueba.mx");
        // A later start: the user is read from the preferences (the sign-in's user has no country,
        // which MoreLivesActivity needs).
        User._instance = null;
        ComingupActivity home = home();
        home.findViewById(R.id.TextYourlives).performClick();
        Intent moreIntent = nextScreen();
        MoreLivesActivity more = (MoreLivesActivity) follow(moreIntent);
        more.oldshareClicked(null);
        // Hands MoreLivesActivity's result back to the home screen, which then starts the invite
        // screen.
        returnResult(home, moreIntent, more);
        InviteActivity invite = (InviteActivity) follow(nextScreen());

        assertEquals(code(me), ((TextView) invite.findViewById(R.id.TextCodeToSend)).getText().toString());
        invite.findViewById(R.id.textYes).performClick();

        // In the shared text the code sits inside single quotes, with a space on each side.
        assertTrue(sharedText().contains(" '" + code(me) + "' "));
        waitUntil("the share event", () -> server.events("lana_track_event").size() == 1);
        // This route tracks the share as type share.
        assertEquals("share", server.events("lana_track_event").get(0).getString("type"));
    }

    @Test
    public void infoShowsTheInstructionsAndSharesTheCodeAfterItsPopup() throws Exception {
        User me = signIn("Ana Prueba", "ana@prueba.mx");
        home().findViewById(R.id.imageInfo).performClick();
        InfoActivity info = (InfoActivity) follow(nextScreen());

        assertTrue(texts(info).contains("COMO JUGAR"));
        assertEquals(app.getString(R.string.inviteHead) + " '" + code(me) + "'" + app.getString(R.string.inviteTail),
                ((TextView) info.findViewById(R.id.textShare)).getText().toString());
        info.findViewById(R.id.imageShare).performClick();
        // The share tap first opens a popup; the chooser follows after three seconds of looper
        // time.
        assertEquals(PopupActivity.class.getName(), nextScreen().getComponent().getClassName());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        assertTrue(sharedText().contains(" '" + code(me) + "' "));
        waitUntil("the share event", () -> server.events("lana_track_event").size() == 1);
        // This route tracks the share as shared_lives, unlike share on the invite screen.
        assertEquals("shared_lives", server.events("lana_track_event").get(0).getString("type"));
    }

    @Test
    public void withoutAnAccountThereIsNoCodeToShare() {
        InviteActivity invite = open(InviteActivity.class);

        assertEquals(app.getString(R.string.mustBeRegistered), ((TextView) invite.findViewById(R.id.TextCode)).getText().toString());
        // With no signed-in user, the code field shows the must-be-registered text and the share
        // button is hidden.
        assertEquals(View.INVISIBLE, invite.findViewById(R.id.textYes).getVisibility());
    }
}
