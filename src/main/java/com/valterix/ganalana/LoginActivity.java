/*
 * Signs a player in with a name and an email. loginClicked checks the two fields and queues a JSON
 * request with a token on the shared Volley queue, then returns. The answer arrives later in one
 * of the two listeners that loginSuccess and loginFailure build. On an "OK" answer the returned
 * user is stored and MainActivity starts in place of this screen; any other outcome shows the same
 * error toast and leaves the player here to retry.
 */
package com.valterix.ganalana;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.valterix.ganalana.Managers.VolleyManager;
import com.valterix.ganalana.Models.User;
import com.valterix.ganalana.globals.Constants;
import com.valterix.ganalana.globals.Singleton;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Sign-in: a name and an email, registered with the server, which answers with the user. The user
 * is saved and MainActivity routes on.
 */
public class LoginActivity extends AppCompatActivity {

    /**
     * Bound in onCreate and read on every click, so loginClicked must not run before onCreate.
     */
    EditText editName, editEmail;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        editName = (EditText) findViewById(R.id.editName);
        editEmail = (EditText) findViewById(R.id.editEmail);
    }

    public void loginClicked(View v) {
        String name = editName.getText().toString().trim();
        String email = editEmail.getText().toString().trim();
        // Both values are trimmed first, so a name of only spaces counts as empty and no request
        // is sent.
        if (name.equals("") || email.equals("")) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.loginEmpty), Toast.LENGTH_SHORT).show();
            return;
        }

        Map<String, String> params = new HashMap<>();
        params.put("token", Singleton.getInstance().generateToken());
        params.put("name", name);
        params.put("email", email);

        // With a non-null JSON body this Volley constructor sends a POST, and Volley delivers
        // either listener on the main thread.
        JsonObjectRequest request = new JsonObjectRequest(Constants.BASE_URL + "data_models/lana_login",
                new JSONObject(params), loginSuccess(), loginFailure());
        VolleyManager.getInstance(getApplicationContext()).getRequestQueue().add(request);
    }

    private Response.Listener<JSONObject> loginSuccess() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // A reply without "response" throws inside get, which the catch turns into the
                    // error toast below; any value other than "OK" also falls through to it.
                    if (response.get("response").equals("OK")) {
                        new User(response.getJSONObject("user")); // saves it; read back as at a start, with the device's country
                        // Cleared only after the constructor has run, so whatever it left in
                        // User._instance is dropped before MainActivity starts.
                        User._instance = null;
                        startActivity(new Intent(getApplicationContext(), MainActivity.class));
                        // Finishing keeps the back button from returning to the sign-in form.
                        finish();
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.somethingwentwrong), Toast.LENGTH_SHORT).show();
            }
        };
    }

    private Response.ErrorListener loginFailure() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.somethingwentwrong), Toast.LENGTH_SHORT).show();
            }
        };
    }
}
