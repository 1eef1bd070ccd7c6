/*
 * Screens chat sentences against a word list read from SharedPreferences, matching whole
 * space-separated words without regard to case. It also flags any word longer than 25 characters.
 * Each flagged sentence raises a persisted warning count and shows a toast. Once the count passes
 * 3, every further flagged sentence is reported through EventTracker. The exact inputs "showdata"
 * and "showurls" show diagnostic toasts and are also reported as blocked.
 */
package com.valterix.ganalana.Managers;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Toast;

import com.valterix.ganalana.Models.User;
import com.valterix.ganalana.R;
import com.valterix.ganalana.globals.Constants;
import com.valterix.ganalana.globals.Singleton;
import com.valterix.ganalana.globals.Utils;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;

public class ProfanityManager {

    public ArrayList<String> profanity_list = new ArrayList<String>();


    /**
     * profanity_list stays empty when nothing is stored or the JSON fails to parse. check_sentence
     * then finds no matches, but still applies the length rule.
     */
    public ProfanityManager() {
        // The list and the warning counter share the private preferences file
        // "com.valterix.ganalana", under the keys "profanity_list" and "profanity_level".
        SharedPreferences mPrefs = Singleton.getInstance().context.getSharedPreferences("com.valterix.ganalana", Context.MODE_PRIVATE);
        String jsonSentence = mPrefs.getString("profanity_list", "");
        if (!jsonSentence.equals("")) {
            JSONArray array = new JSONArray();
            try {
                array = new JSONArray(jsonSentence);
                // The list is rebuilt before it is filled, so a getString failure partway through
                // leaves only the entries read before it.
                profanity_list = new ArrayList<String>();
                for (int i = 0; i < array.length(); i++) {
                    profanity_list.add(array.getString(i));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }


    //return 1 if has profanity
    public int check_sentence(String sentence) {
        //we will be searching for words - we do have a list.
        String lastProfaneWord = "";

        int exception = 0;
        int hasProfanity = 0;
        try {
            // Splitting is on single spaces only, so "bad!" does not match "bad", and double
            // spaces produce empty words that match nothing.
            ArrayList<String> wordArray = new ArrayList<String>(Arrays.asList(sentence.split(" ")));
            if (wordArray.size() > 0) {

                for (int i = 0; i < wordArray.size(); i++) {
                    // Words of 26 or more characters set the exception flag, whether or not they
                    // appear in the list.
                    if (wordArray.get(i).length() > 25) {
                        exception = 1;
                    }

                    for (int j = 0; j < profanity_list.size(); j++) {
                        if (wordArray.get(i).toLowerCase().equals(profanity_list.get(j).toLowerCase())) {
                            hasProfanity++;
                            // Only the last matching word is kept for the report.
                            lastProfaneWord = wordArray.get(i).toLowerCase();
                        }
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        // A sentence adds one warning no matter how many words matched.
        if (hasProfanity >= 1 || exception != 0) {
            this.add_warning();
            Toast.makeText(Singleton.getInstance().context,
                    Singleton.getInstance().context.getResources().getString(R.string.profanityBan),
                    Toast.LENGTH_LONG).show();
            // The warning is stored before the report check, so the count already includes this
            // sentence; the fourth flagged sentence reads level 4 and is reported.
            this.reportIfApplies(lastProfaneWord);

        }

        //if the user put more than 25 chars in a single word, return that's profanity.
        if (exception != 0) { hasProfanity = 1; }

        //if they want to see their info..

        if (sentence.equals("showdata")) {
            Toast.makeText(Singleton.getInstance().context, Utils.getAdditionalData(), Toast.LENGTH_LONG).show();
            hasProfanity = 1;
        }

        if (sentence.equals("showurls")) {
            Toast.makeText(Singleton.getInstance().context, "BASE_URL:"+Constants.BASE_URL+" WS_URL:"+Constants.WS_URL, Toast.LENGTH_LONG).show();
            hasProfanity = 1;
        }



        return hasProfanity;

    }

    public int profanityLevel() {
        SharedPreferences mPrefs = Singleton.getInstance().context.getSharedPreferences("com.valterix.ganalana", Context.MODE_PRIVATE);
        int level = mPrefs.getInt("profanity_level",0);
        return level;
    }


    /**
     * This is a read, increment and synchronous commit of the stored counter, which starts from 0
     * when the key is absent.
     */
    public void add_warning() {
        SharedPreferences mPrefs = Singleton.getInstance().context.getSharedPreferences("com.valterix.ganalana", Context.MODE_PRIVATE);
        int warnings = mPrefs.getInt("profanity_level",0);
        warnings++;
        SharedPreferences.Editor mEditor = mPrefs.edit();
        mEditor.putInt("profanity_level",warnings);
        mEditor.commit();
    }

    public void reportIfApplies(String whatProfanityWord) {
        //report it once the user has been warned more than 3 times
        if(this.profanityLevel()>3) {
            // The EventTracker sends on construction; its payload looks like "name // word // 4
            // times". For a sentence flagged only by length, the word part is empty.
            new EventTracker("profanity",
                    User.getInstance().username + " // " + whatProfanityWord + " // " + Integer.toString(this.profanityLevel()) + " times");
        }
    }


}
