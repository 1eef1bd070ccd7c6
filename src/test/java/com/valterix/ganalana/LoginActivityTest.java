/*
 * Drives sign-in through LoginActivity's two fields and its click handler, then checks where the
 * app goes next, what the test server registered and what the device kept. Each call to fillIn
 * opens a fresh LoginActivity, so a test can sign in, sign out and sign in again on new screens.
 */
package com.valterix.ganalana;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.valterix.ganalana.Models.User;

import org.json.JSONObject;
import org.junit.Test;

/** Sign in: a name and an email registered with the server; the user is saved and MainActivity routes on. */
public class LoginActivityTest extends AppTest {

    /**
     * Calls loginClicked directly with a null view, so these tests only run while the handler
     * leaves its View argument unused.
     */
    private LoginActivity fillIn(String name, String email) {
        LoginActivity login = open(LoginActivity.class);
        ((EditText) login.findViewById(R.id.editName)).setText(name);
        ((EditText) login.findViewById(R.id.editEmail)).setText(email);
        login.loginClicked(null);
        return login;
    }

    @Test
    public void signInRegistersAndSavesTheUserThenRoutesOn() throws Exception {
        LoginActivity login = fillIn("Beto Prueba", "beto@prueba.mx");

        assertEquals(MainActivity.class.getName(), nextScreen().getComponent().getClassName());
        assertTrue(login.isFinishing());
        // The server record is found by the facebook_id the app stored, so registration and the
        // local user must agree on that id.
        JSONObject registered = server.user(User.getInstance().facebook_id);
        assertEquals("beto@prueba.mx", registered.getString("email"));
        assertEquals(registered.getString("username"), User.getInstance().username);

        // Saved: a new start reads the same user from the preferences.
        User._instance = null;
        assertEquals("Beto Prueba", User.getInstance().name);
        assertEquals(registered.getInt("lives"), User.getInstance().extra_lives);
    }

    @Test
    public void signingInAgainKeepsTheStreakAndEarningsKeptOnTheDevice() throws Exception {
        signIn("Beto Prueba", "beto@prueba.mx");
        User.getInstance().setStreak(3);
        User.getInstance().earningsPending = "120";
        User.getInstance().saveUser();
        // Logging out after saving leaves the streak and earnings in the preferences while the
        // second sign-in starts from a signed-out user.
        User.getInstance().logoutUser();

        fillIn("Beto Prueba", "beto@prueba.mx");
        nextScreen();

        // Clearing the singleton forces the values to be read back from the preferences rather
        // than from memory.
        User._instance = null;
        assertEquals(3, User.getInstance().getStreak());
        assertEquals("120", User.getInstance().earningsPending);
    }

    @Test
    public void anEmptyFieldIsRefusedWithAMessage() {
        // A single space counts as empty here: the refusal toast appears and no lana_login call
        // reaches the server.
        fillIn("Beto Prueba", " ");

        assertEquals(app.getString(R.string.loginEmpty), lastToast());
        assertEquals(0, server.events("lana_login").size());
    }
}
