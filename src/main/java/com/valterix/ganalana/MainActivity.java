/*
 * Launch screen that decides which game screen to open. On creation it resets shared flags in
 * Singleton and asks the server for its server list, then for the current game status; each step
 * runs in a Volley callback that starts the next. The status reply is copied into Singleton
 * fields, including the substatus and parameters found in its "parameters" array. takeUsToAction
 * then routes to the login, coming-up, countdown or quiz screen and closes this one. On errors it
 * switches between master, backup and alternative URLs through Utils before giving up with a
 * toast.
 */
package com.valterix.ganalana;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.ads.MobileAds;
import com.valterix.ganalana.Managers.VolleyManager;
import com.valterix.ganalana.Models.User;
import com.valterix.ganalana.globals.Constants;
import com.valterix.ganalana.globals.Singleton;
import com.valterix.ganalana.globals.Utils;

import io.fabric.sdk.android.Fabric;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    /**
     * Raw text of the latest server reply; after the status call it holds the status JSON that
     * openCountdown forwards and extractSubstatus parses again.
     */
    String outputParam;
    User user;
    Singleton singleton;
    /**
     * True when the launching intent carried gameTime=true, false when the extra is absent; only
     * openComingUp passes it on.
     */
    boolean fromAlarm;
    /**
     * Set on the first failure of the server list request so the backup master URL is tried only
     * once per instance of this screen.
     */
    boolean masterBackupInUse;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            // Crash reporting setup is wrapped so that a failure there is printed and the launch
            // goes on.
            Fabric.with(this, new Crashlytics());
        } catch (Exception e) {
            e.printStackTrace();
        }

        setContentView(R.layout.activity_main);


        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");


        try {
            fromAlarm = getIntent().getBooleanExtra("gameTime", false);
        } catch (Exception e) {
            e.printStackTrace();
            fromAlarm = false;
        }

        singleton = Singleton.getInstance();
        Singleton.context = getApplicationContext();
        user = User.getInstance();
        // These flags live in the shared Singleton and would keep values from an earlier session,
        // so each launch resets them; userStartedLate becomes true again only when takeUsToAction
        // joins an ongoing game past its initial substatus.
        Singleton.getInstance().userStartedLate = false;
        Singleton.getInstance().mustReconnectWS = true;
        Singleton.getInstance().mustReconnectWSChat = true;
        masterBackupInUse = false;

        // The master URL is formed before the first request is sent.
        Utils.formMasterURL();

        getServers();
    }

    /**
     * Starts the chain: the success handler goes on to getCurrentStatus, and the failure handler
     * also goes there after switching to the backup master URL. The body is a non-null JSON
     * object, so this Volley constructor sends it as a POST.
     */
    public void getServers() {

        Map<String, String> params = new HashMap<>();

        try {
            params.put("token", "");
        } catch (Exception e) {
            e.printStackTrace();
        }

        String url = Constants.BASE_URL + "data_models/lana_get_servers";

        JsonObjectRequest jobjRequest = new JsonObjectRequest(
                url,
                new JSONObject(params),
                getServersSuccess(),
                getServersFailure());

        // Volley delivers both callbacks on the main thread, so they may show toasts and start
        // activities.
        VolleyManager.getInstance(getApplicationContext()).getRequestQueue().add(jobjRequest);
    }

    private Response.Listener<JSONObject> getServersSuccess() {

        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                try {
                    outputParam = response.toString();
                    // Reforms the master URL first; an empty server list forms it again, while a
                    // non-empty one passes the array to formAlternativeURL_v2.
                    Utils.formMasterURL();


                    // A missing "response" key throws JSONException into the catch below, which
                    // only prints it; only an "OK" reply goes on to getCurrentStatus.
                    if (response.get("response").equals("OK")) {
                        //update the url for the backup servers
                        JSONArray servers = response.getJSONArray("servers");
                        if(servers.length()>0) {
                            Utils.formAlternativeURL_v2(servers);
                        } else {
                            Utils.formMasterURL();
                        }

                        //now, we get the current status
                        getCurrentStatus();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
    }


    /**
     * Routes by user data and Singleton status, which getCurrentStatusSuccess filled just before
     * this call. The three status checks are separate ifs on distinct values, so at most one
     * matches, and any other status opens nothing. Each open method calls finishAffinity, so this
     * screen closes after routing.
     */
    public void takeUsToAction() {

        if (user.hasData()) {

            if (singleton.status.equals("upcoming")) {
                openComingUp();
            }
            if (singleton.status.equals("countdown")) {
                openCountdown();
            }
            if (singleton.status.equals("ongoing")) {
                // Example: status "ongoing" with subStatus "initial" opens the countdown; any
                // other substatus makes the user join late, marked as watching, straight into the
                // quiz.
                if (Singleton.getInstance().subStatus.equals("initial")) {
                    openCountdown();
                } else {
                    user.setStatus("watching");//catching up late to the game
                    Singleton.getInstance().userStartedLate = true;
                    gotoQuiz();
                }
            }

        } else {

            startLogin();
        }
    }

    public void gotoApp() {
    }

    public void startLogin() {
        startActivity(new Intent(getApplicationContext(), LoginActivity.class));
        // finishAffinity closes this activity and the ones below it in the task, so Back does not
        // return to the launch screen.
        finishAffinity();
    }

    public void openComingUp() {

        Intent i = new Intent(getApplicationContext(), ComingupActivity.class);
        // Forwards the alarm flag under the same "gameTime" key it was read from.
        i.putExtra("gameTime", fromAlarm);
        startActivity(i);
        finishAffinity();
    }

    public void openCountdown() {

        Intent i = new Intent(getApplicationContext(), CountdownActivity.class);
        // outputParam here is the full status reply text, since takeUsToAction runs right after
        // getCurrentStatusSuccess stores it.
        i.putExtra("inputParam", outputParam);
        startActivity(i);
        finishAffinity();
    }

    public void gotoQuiz() {
        startActivity(new Intent(getApplicationContext(), QuizActivity.class));
        finishAffinity();
    }

    /**
     * Called after the server list step, after a server list failure, and again by the retry paths
     * in getCurrentStatusSuccess and globalFailure; the token comes from Singleton.generateToken.
     */
    public void getCurrentStatus() {

        Map<String, String> params = new HashMap<>();

        try {
            params.put("token", Singleton.getInstance().generateToken());
        } catch (Exception e) {
            e.printStackTrace();
        }

        String url = Constants.BASE_URL + "data_models/lana_get_current_status";

        JsonObjectRequest jobjRequest = new JsonObjectRequest(
                url,
                new JSONObject(params),
                getCurrentStatusSuccess(),
                globalFailure());

        VolleyManager.getInstance(getApplicationContext()).getRequestQueue().add(jobjRequest);
    }

    private Response.Listener<JSONObject> getCurrentStatusSuccess() {

        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                try {
                    // Stored before the check so that extractSubstatus and openCountdown see this
                    // reply.
                    outputParam = response.toString();
                    if (response.get("response").equals("OK")) {

                        //we read now
                        Singleton.getInstance().status = response.getString("status");
                        // getString and getInt throw on a missing key, and the catch below only
                        // prints it; a partial reply leaves some fields updated and opens no
                        // screen.
                        Singleton.getInstance().start = response.getString("start");
                        Singleton.getInstance().prize = response.getString("prize");
                        Singleton.getInstance().total_questions = response.getInt("total_questions");
                        Singleton.getInstance().show_id = response.getInt("show_id");
                        Singleton.getInstance().theme = response.getString("theme");
                        // is_friendly is true only for the exact string "Y"; any other value or a
                        // missing key gives false.
                        if (response.has("is_friendly")) {
                            if (response.getString("is_friendly").equals("Y"))
                                Singleton.getInstance().is_friendly = true;
                            else
                                Singleton.getInstance().is_friendly = false;
                        } else {
                            Singleton.getInstance().is_friendly = false;
                        }

                        // Optional keys get defaults: no sponsor_pic gives an empty string, and no
                        // mode gives "winnersTakeAll".
                        if (response.has("sponsor_pic")) {
                            Singleton.getInstance().sponsor_pic = response.getString("sponsor_pic");
                        } else {
                            Singleton.getInstance().sponsor_pic = "";
                        }


                        // Runs after the main fields and before takeUsToAction, which reads the
                        // subStatus set here.
                        extractSubstatus(outputParam);



                        if(response.has("mode")) {
                            Singleton.getInstance().mode = response.getString("mode");
                        } else {
                            Singleton.getInstance().mode = "winnersTakeAll";
                        }


                        takeUsToAction();

                    } else {
                        // On a non-OK status reply it gives up with a toast when the alternative
                        // URL is already in use; otherwise it forms the alternative URL and asks
                        // again.
                        if(Singleton.getInstance().alternativeUrlInUse) {
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.somethingwentwrong), Toast.LENGTH_SHORT).show();
                            return;
                        }
                        Utils.formAlternativeURL();
                        getCurrentStatus();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
    }


    /**
     * Hands the whole parameters array to Singleton; a failure there is printed and ignored.
     */
    public void loadParams(JSONArray parameters) {

        try {
            Singleton.getInstance().setParameters(parameters);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Parses the reply text again and scans every parameter; for the entry named game_substatus,
     * p_field becomes subStatus and p_value the ongoing question number. Example:
     * {"p_name":"game_substatus","p_field":"initial","p_value":"0"} gives subStatus "initial" and
     * ongoing_question 0. If several entries match, the last one wins; if none does, subStatus
     * keeps its earlier value.
     */
    public void extractSubstatus(String strJson) {

        try {
            JSONObject jsonObject = new JSONObject(strJson);

            JSONArray parameters = jsonObject.getJSONArray("parameters");

            for (int i = 0; i < parameters.length(); i++) {
                if (parameters.getJSONObject(i).getString("p_name").equals("game_substatus")) {
                    Singleton.getInstance().subStatus = parameters.getJSONObject(i).getString("p_field");
                    try {
                        // parseInt throws NumberFormatException, which this inner catch does not
                        // take; it reaches the outer catch, which sets ongoing_question to 0 and
                        // skips loadParams.
                        Singleton.getInstance().ongoing_question = Integer.parseInt(parameters.getJSONObject(i).getString("p_value"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Singleton.getInstance().ongoing_question = 0;
                    }
                }
            }

            // Reached only when the loop finishes without an exception.
            loadParams(parameters);
        } catch (Exception e) {
            e.printStackTrace();
            // A missing parameters array also ends here, with subStatus left unchanged.
            Singleton.getInstance().ongoing_question = 0;
        }

    }

    private Response.ErrorListener globalFailure() {

        return new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

                // A network failure on the status call falls back to the master URL and retries
                // once while the alternative URL is in use. Otherwise it shows the error.
                if(Singleton.getInstance().alternativeUrlInUse) {
                    Utils.formMasterURL();
                    // With the flag cleared, a failure of the retried call reaches the toast
                    // branch instead of retrying again.
                    Singleton.getInstance().alternativeUrlInUse = false;
                    getCurrentStatus();
                } else {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.somethingwentwrong), Toast.LENGTH_SHORT).show();
                }
            }
        };
    }

    private Response.ErrorListener getServersFailure() {

        return new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

                // The first failure of the server list call switches to the backup master URL and
                // goes straight to the status call, skipping the server list; the flag stops a
                // second switch on this screen.
                if(!masterBackupInUse) {
                    masterBackupInUse = true;
                    Utils.formMasterURLFromBackup();
                    getCurrentStatus();
                } else {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.somethingwentwrong), Toast.LENGTH_SHORT).show();
                }
            }
        };
    }


}
