/*
 * Keeps the signed-in user's profile, lives, streak, status and earnings, mirrored in private
 * preferences. The no-argument constructor loads every stored key. The JSON constructor and
 * updateThroughJson lay server data over those values and persist them with saveUser, but only
 * when a username is present. The streak, redeemable-lives and status accessors go to the
 * preferences on each call rather than trusting the field. Every instance shares the static
 * context, which the constructors and updateThroughJson overwrite from Singleton.
 */
package com.valterix.ganalana.Models;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.valterix.ganalana.globals.Singleton;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * User profile mirrored in the "com.valterix.ganalana" preferences file. getInstance keeps one
 * shared copy, but the JSON constructor builds separate objects that write to the same keys.
 */
public class User {

    //region Common variables
    public String username;
    public String name;
    public String email;
    public String paypal;
    public String picture;
    public String facebook_id;
    /**
     * Holds the balance as an int. saveUser writes it, but logoutUser zeroes it only in the
     * preferences and not in this field.
     */
    public int balance;
    public String registration;
    public String gender;
    public String status;



    public int extra_lives;
    /**
     * Reachable only through getStreak and setStreak, which re-read and write the "streak" key.
     */
    private int streak;
    public int streak_last_show;
    public int redeemableLives;

    /**
     * The timezone and country fields come from the device on construction. saveUser never writes
     * them.
     */
    public String timezone;
    public String country;
    /**
     * Never persisted; every construction resets it to 0.
     */
    public int livesUsedInShow;

    public boolean optin;
    public boolean email_verified;

    public boolean tenLivesRedeemed;

    public String earningsPending;
    public String earningsAmountWon;
    public String earningsInProgress;
    public boolean go_ads_free;

    //endregion

    public static User _instance = null;
    /**
     * Static, so it is shared by every User object. The last constructor or updateThroughJson call
     * to run decides which context later preference calls use.
     */
    static Context context;
    /**
     * Assigned only in the no-argument constructor. The other methods fetch their own
     * SharedPreferences instead.
     */
    static SharedPreferences sharedPref;

    /**
     * Creates the object on the first call and returns it on every later call. Objects built with
     * the JSON constructor are separate and never replace it.
     */
    public static User getInstance() {
        if ( _instance == null ) {
            _instance = new User();
        }
        return _instance;
    }

    public User() {

        try {
            Singleton singleton = Singleton.getInstance();
            context = singleton.context;
            sharedPref = context.getSharedPreferences("com.valterix.ganalana", Context.MODE_PRIVATE);

            this.username = sharedPref.getString("username", "");
            this.name = sharedPref.getString("name", "");
            this.email = sharedPref.getString("email", "");
            this.paypal = sharedPref.getString("paypal", "");
            this.picture = sharedPref.getString("picture", "");
            this.facebook_id = sharedPref.getString("facebook_id", "");
            this.balance = sharedPref.getInt("balance", 0);
            this.registration = sharedPref.getString("registration", "");
            this.gender = sharedPref.getString("gender", "");
            // An unset status key gives "qualified" here, while getStatus falls back to "initial"
            // for the same case.
            this.status = sharedPref.getString("status", "qualified");

            this.extra_lives = sharedPref.getInt("extra_lives", 0);
            this.streak = sharedPref.getInt("streak", 0);
            this.streak_last_show = sharedPref.getInt("streak_last_show", 0);
            this.redeemableLives = sharedPref.getInt("redeemable_lives", 20);

            // Gives the display name of the device's default time zone, not a stored value.
            this.timezone = Calendar.getInstance().getTimeZone().getDisplayName();
            // Gives the country name of the configuration locale, in that locale's display
            // language.
            this.country = context.getResources().getConfiguration().locale.getDisplayCountry();
            this.optin = sharedPref.getBoolean("optin", false);
            this.email_verified = sharedPref.getBoolean("email_verified", false);
            this.tenLivesRedeemed = sharedPref.getBoolean("ten_lives", false);
            this.livesUsedInShow = 0;

            this.earningsPending = sharedPref.getString("earnings_pending", "");
            this.earningsAmountWon = sharedPref.getString("earnings_amount_won", "");
            this.earningsInProgress = sharedPref.getString("earnings_in_progress", "");
            this.go_ads_free = sharedPref.getBoolean("go_ads_free", false);


        } catch (Exception e) {
            e.printStackTrace();

            this.username = "";
            this.name = "";
            this.email = "";
            this.paypal = "";
            this.picture = "";
            this.facebook_id = "";
            this.balance = 0;
            this.registration = "";
            this.gender = "";
            this.status = "qualified";

            this.extra_lives = 0;
            this.streak = 0;
            this.streak_last_show = 0;
            this.redeemableLives = 0;

            this.timezone = Calendar.getInstance().getTimeZone().getDisplayName();
            this.country = "unknown";
            this.livesUsedInShow = 0;

            this.optin = false;
            this.email_verified = false;
            this.tenLivesRedeemed = false;

            this.earningsPending = "";
            this.earningsAmountWon = "";
            this.earningsInProgress = "";
            this.go_ads_free = false;

        }

    }

    /**
     * A user counts as loaded only when the username is non-empty. After logoutUser clears it,
     * this returns false.
     */
    public boolean hasData() {
        return !this.username.equals("");
    }

    /**
     * Writes every persisted field in one commit. timezone, country and livesUsedInShow are left
     * out. Returns false and writes nothing when hasData is false.
     */
    public boolean saveUser() {
        if ( this.hasData() ) {
            SharedPreferences sharedPref = context.getSharedPreferences("com.valterix.ganalana", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();

            editor.putString("username", this.username);
            editor.putString("name", this.name);
            editor.putString("email", this.email);
            editor.putString("paypal", this.paypal);
            editor.putString("picture", this.picture);
            editor.putString("facebook_id", this.facebook_id);
            editor.putInt("balance", this.balance);
            editor.putString("registration", this.registration);
            editor.putString("gender", this.gender);
            editor.putString("status", this.status);

            editor.putInt("extra_lives", this.extra_lives);
            editor.putInt("streak", this.streak);
            editor.putInt("streak_last_show", this.streak_last_show);
            editor.putInt("redeemable_lives", this.redeemableLives);

            editor.putBoolean("optin", this.optin);
            editor.putBoolean("email_verified", this.email_verified);
            editor.putBoolean("ten_lives", this.tenLivesRedeemed);

            editor.putString("earnings_pending", this.earningsPending);
            editor.putString("earnings_amount_won", this.earningsAmountWon);
            editor.putString("earnings_in_progress", this.earningsInProgress);
            editor.putBoolean("go_ads_free", this.go_ads_free);

            // commit runs synchronously on the calling thread.
            editor.commit();
            return true;
        } else {
            return false;
        }
    }

    /**
     * The field is updated before the write, so this object shows the new status even when storing
     * it throws.
     */
    public void setStatus(String _status) {
        this.status = _status;
        try {
            {
                // Falls back to the application context when no constructor has set the static
                // context yet.
                if ( this.context == null ) {
                    this.context = Singleton.getInstance().getApplicationContext();
                }
                SharedPreferences sharedPref = this.context.getSharedPreferences("com.valterix.ganalana", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putString("status", _status);
                editor.commit();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Re-reads the key on every call, so it picks up a status written by any other User instance.
     * It gives "initial" when the key is missing or reading fails.
     */
    public String getStatus() {
        try {
            {
                if ( this.context == null ) {
                    this.context = Singleton.getInstance().getApplicationContext();
                }
                SharedPreferences sharedPref = this.context.getSharedPreferences("com.valterix.ganalana", Context.MODE_PRIVATE);
                this.status = sharedPref.getString("status", "initial");
            }
        } catch (Exception e) {
            e.printStackTrace();
            this.status = "initial";
        }
        return this.status;
    }

    /**
     * Uses the static context with no fallback, so a constructor must have run first.
     */
    public void setStreak(int _streak) {
        this.streak = _streak;
        SharedPreferences sharedPref = this.context.getSharedPreferences("com.valterix.ganalana", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt("streak", _streak);
        editor.commit();
    }

    /**
     * The stored value overwrites the field, so the preferences win over any unsaved in-memory
     * change.
     */
    public int getStreak() {
        SharedPreferences sharedPref = this.context.getSharedPreferences("com.valterix.ganalana", Context.MODE_PRIVATE);
        this.streak = sharedPref.getInt("streak", 0);
        return this.streak;
    }

    /**
     * Writes to redeemable_lives, the same key that saveUser and the constructor use.
     */
    public void setRedeemables(int _redeemables) {
        this.redeemableLives = _redeemables;
        SharedPreferences sharedPref = this.context.getSharedPreferences("com.valterix.ganalana", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt("redeemable_lives", _redeemables);
        editor.commit();
    }

    /**
     * An unset key gives 20, here and in the constructor.
     */
    public int getRedeemables() {
        SharedPreferences sharedPref = this.context.getSharedPreferences("com.valterix.ganalana", Context.MODE_PRIVATE);
        this.redeemableLives = sharedPref.getInt("redeemable_lives", 20);
        return this.redeemableLives;
    }

    /**
     * Each key is read on its own. A missing or mistyped key resets only that field. Fields not
     * read here keep what the no-argument constructor loaded from the preferences: status,
     * streak, streak_last_show, redeemableLives and the earnings strings, so saveUser below
     * writes them back unchanged.
     */
    public User(JSONObject jsonObj) {
        this();
        Singleton singleton = Singleton.getInstance();
        // Refreshes the shared static context that saveUser uses below.
        context = singleton.context;

        try {
            this.name = jsonObj.getString("name");
        } catch (JSONException e) {
            this.name = "";
        }

        try {
            this.username = jsonObj.getString("username");
        } catch (JSONException e) {
            this.username = "";
        }

        try {
            this.email = jsonObj.getString("email");
        } catch (JSONException e) {
            this.email = "";
        }

        try {
            this.paypal = jsonObj.getString("paypal");
        } catch (JSONException e) {
            this.paypal = "";
        }

        try {
            this.picture = jsonObj.getString("picture");
        } catch (JSONException e) {
            this.picture = "";
        }

        try {
            this.facebook_id = jsonObj.getString("facebook_id");
        } catch (JSONException e) {
            this.facebook_id = "";
        }

        try {
            this.balance = jsonObj.getInt("balance");
        } catch (JSONException e) {
            this.balance = 0;
        }

        try {
            this.registration = jsonObj.getString("registration");
        } catch (JSONException e) {
            this.registration = "";
        }

        try {
            this.gender = jsonObj.getString("gender");
        } catch (JSONException e) {
            this.gender = "";
        }

        // The server key "lives" maps to extra_lives. It is stored under "extra_lives".
        try {
            this.extra_lives = jsonObj.getInt("lives");
        } catch (JSONException e) {
            this.extra_lives = 0;
        }

        try {
            this.optin = jsonObj.getBoolean("optin");
        } catch (JSONException e) {
            this.optin = false;
        }

        try {
            this.email_verified = jsonObj.getBoolean("email_verified");
        } catch (JSONException e) {
            this.email_verified = false;
        }

        try {
            this.email_verified = jsonObj.getBoolean("email_verified");
        } catch (JSONException e) {
            this.email_verified = false;
        }

        // The JSON key "tenlivesredeemed" feeds the field that is stored under the "ten_lives"
        // key.
        try {
            this.tenLivesRedeemed = jsonObj.getBoolean("tenlivesredeemed");
        } catch (JSONException e) {
            this.tenLivesRedeemed = false;
        }

        try {
            this.go_ads_free = jsonObj.getBoolean("go_ads_free");
        } catch (JSONException e) {
            this.go_ads_free = false;
        }

        // If the JSON has no username, username becomes "" and nothing is written. The object
        // still holds the parsed values in memory.
        if ( this.hasData() ) {
            this.saveUser();
        }

    }

    /**
     * Only keys that are present change fields. Unlike the JSON constructor, one bad value stops
     * all later keys. For example, {"name":"A","balance":"x"} sets name, then getInt on "x"
     * throws, so lives and later keys are skipped. The save below still runs.
     */
    public void updateThroughJson(JSONObject jsonObj) {
        Singleton singleton = Singleton.getInstance();
        context = singleton.context;

        try {
            if ( jsonObj.has("name") ) {
                this.name = jsonObj.getString("name");
            }

            if ( jsonObj.has("username") ) {
                this.username = jsonObj.getString("username");
            }

            if ( jsonObj.has("email") ) {
                this.email = jsonObj.getString("email");
            }

            if ( jsonObj.has("paypal") ) {
                this.paypal = jsonObj.getString("paypal");
            }

            if ( jsonObj.has("picture") ) {
                this.picture = jsonObj.getString("picture");
            }

            if ( jsonObj.has("facebook_id") ) {
                this.facebook_id = jsonObj.getString("facebook_id");
            }

            if ( jsonObj.has("balance") ) {
                this.balance = jsonObj.getInt("balance");
            }

            if ( jsonObj.has("lives") ) {
                this.extra_lives = jsonObj.getInt("lives");
            }

            if ( jsonObj.has("registration") ) {
                this.registration = jsonObj.getString("registration");
            }

            if ( jsonObj.has("gender") ) {
                this.gender = jsonObj.getString("gender");
            }


            if ( jsonObj.has("optin") ) {
                this.optin = jsonObj.getBoolean("optin");
            }

            if ( jsonObj.has("email_verified") ) {
                this.email_verified = jsonObj.getBoolean("email_verified");
            }

            if ( jsonObj.has("tenlivesredeemed") ) {
                this.tenLivesRedeemed = jsonObj.getBoolean("tenlivesredeemed");
            }

            if ( jsonObj.has("go_ads_free") ) {
                this.go_ads_free = jsonObj.getBoolean("go_ads_free");
            }

        } catch (JSONException e) {
            Log.d("Lana", e.toString());
        }

        // Persists the partial update as well, as long as a username is held.
        if ( this.hasData() ) {
            this.saveUser();
        }
    }

    /**
     * Clears the identity strings in memory and in the preferences. The balance and opt-in keys
     * are also reset, along with initialLifeAdded, initialLifeRedeemed, optinShown2, optinValue
     * and optinTimes, which nothing in this class reads. The lives, streak, status, earnings,
     * ten_lives and go_ads_free keys are kept. Since the username is now empty, saveUser does
     * nothing until a username is set again.
     */
    public void logoutUser() {

        this.username = "";
        this.name = "";
        this.email = "";
        this.paypal = "";
        this.picture = "";
        this.facebook_id = "";
        this.registration = "";
        this.gender= "";

        try {
            {
                SharedPreferences sharedPref = context.getSharedPreferences("com.valterix.ganalana", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPref.edit();

                editor.putString("username", "");
                editor.putString("name", "");
                editor.putString("email", "");
                editor.putString("paypal", "");
                editor.putString("picture", "");
                editor.putString("facebook_id", "");
                editor.putInt("balance", 0);
                editor.putString("registration", "");
                editor.putString("gender", "");
                editor.putBoolean("initialLifeAdded", false);
                editor.putBoolean("initialLifeRedeemed", false);
                editor.putBoolean("optinShown2", false);
                editor.putBoolean("optinValue", false);
                editor.putInt("optinTimes", 0);
                editor.putBoolean("optin", false);
                editor.putBoolean("email_verified", false);

                editor.commit();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

}
