/*
 * Collects the payout details for one withdrawal method and submits them to the backend. onCreate
 * reads the "mode" extra, loads the minimum withdrawal, shows only the fields for that mode,
 * requests the user's earnings and pre-fills the name and email. The earnings response fills the
 * shared pending and in-progress fields and calls enableGetPaid, which enables the submit button
 * only when pending reaches the minimum. In "card" mode a bank list is fetched to fill the
 * spinner. submitRequestClicked validates the fields, posts every field plus the new in-progress
 * total, and returns to MainActivity on an OK reply.
 */
package com.valterix.ganalana;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.valterix.ganalana.Managers.VolleyManager;
import com.valterix.ganalana.Models.User;
import com.valterix.ganalana.globals.Constants;
import com.valterix.ganalana.globals.Singleton;
import com.valterix.ganalana.globals.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class PaymentFormActivity extends AppCompatActivity {
    String                 tag = "Lana";
    Typeface               roboto;
    Typeface               robotoCondensed;
    /**
     * Bound to this form's own ad view despite the field name.
     */
    private AdView         adViewHomepage;

    /**
     * One of "spei", "card", "bitso" or "paypal", as set by PaymentActivity.openForm.
     */
    String                 mode;
    TextView               textWithdraw;
    TextView               textFillin;
    TextView               textAmount;
    TextView               textAmountCalculated;
    TextView               textBeneficiary;
    EditText               editBeneficiary;
    TextView               textClabe;
    EditText               editClabe;
    TextView               textCard;
    EditText               editCard;
    TextView               textBitsoAccount;
    EditText               editBitso;
    TextView               textPaypalAccount;
    EditText               editPaypal;
    TextView               textcontactEmail;
    EditText               editContactEmail;
    TextView               textBank;
    Spinner                spinnerBank;
    /**
     * Created only in "card" mode, just before the bank request, so that the bank response has a
     * list to append to.
     */
    List <String> spinnerArray;
    TextView               textSubmitRequest;
    TextView               textMessage;

    /**
     * Set from the earnings response; it stays 0 until that reply arrives, and enableGetPaid
     * compares it against min_withdrawals.
     */
    float                  currentPendingF=0;
    String                 currentPendingS ="";
    /**
     * Kept as the server's raw text because enableGetPaid compares it with "0" and formats it for
     * display.
     */
    String                 currentInProgress = "0";
    float                  currentInProgressF = 0;

    /**
     * Filled by getMinWithdrawal before any network call, so it is already set when the earnings
     * response calls enableGetPaid.
     */
    float                  min_withdrawals;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_form);

        // The order of these calls matters: views must be bound in prepareLayout before
        // prePopulate writes to them and before the Volley callbacks update them on the main
        // thread.
        mode = getIntent().getStringExtra("mode");
        getMinWithdrawal();
        prepareLayout(mode);
        getEarnings();
        prePopulate();

    }

    public void prepareLayout(String mode) {
        robotoCondensed = Typeface.createFromAsset(getAssets(), "fonts/RobotoCondensed-Regular.ttf");
        roboto          = Typeface.createFromAsset(getAssets(), "fonts/RobotoCondensed-Bold.ttf");

        textWithdraw     = (TextView)  findViewById(R.id.textWithdraw); textWithdraw.setTypeface(robotoCondensed);
        textFillin       = (TextView)  findViewById(R.id.textFillIn);
        textAmount       = (TextView)  findViewById(R.id.textAmount);
        textAmountCalculated = (TextView)  findViewById(R.id.textAmountCalculated);
        textBeneficiary  = (TextView)  findViewById(R.id.textBeneficiary);
        editBeneficiary = (EditText)  findViewById(R.id.editBeneficiary);
        textClabe        = (TextView)  findViewById(R.id.textClabe);
        editClabe        = (EditText)  findViewById(R.id.editClabe);
        textCard         = (TextView)  findViewById(R.id.textCard);
        editCard         = (EditText)  findViewById(R.id.editCard);
        textBitsoAccount = (TextView)  findViewById(R.id.textBitsoAccount);
        editBitso        = (EditText)  findViewById(R.id.editBitso);
        textPaypalAccount = (TextView)  findViewById(R.id.textPaypalAccount);
        editPaypal        = (EditText)  findViewById(R.id.editPaypal);
        textcontactEmail = (TextView)  findViewById(R.id.textContactEmail);
        editContactEmail = (EditText)  findViewById(R.id.editContactEmail);
        textBank         = (TextView)  findViewById(R.id.textBank);
        spinnerBank      = (Spinner)   findViewById(R.id.spinnerBank);
        textSubmitRequest = (TextView) findViewById(R.id.textSubmitRequest);
        textMessage      = (TextView)  findViewById(R.id.textMessage);


        adViewHomepage = (AdView)findViewById(R.id.adViewPaymentForm);
        AdRequest adRequest = new AdRequest.Builder().build();
        adViewHomepage.loadAd(adRequest);

        // Each mode block sets the visibility of every mode-specific label and field, so no state
        // from the layout defaults leaks through. The beneficiary row is never changed and always
        // shows. A mode matching none of the four leaves the layout's defaults.
        if (mode.equals("spei"))
        {
            textClabe.setVisibility(View.VISIBLE);
            editClabe.setVisibility(View.VISIBLE);
            textCard.setVisibility(View.INVISIBLE);
            editCard.setVisibility(View.INVISIBLE);
            textBitsoAccount.setVisibility(View.INVISIBLE);
            editBitso.setVisibility(View.INVISIBLE);
            textPaypalAccount.setVisibility(View.INVISIBLE);
            editPaypal.setVisibility(View.INVISIBLE);
            textcontactEmail.setVisibility(View.INVISIBLE);
            editContactEmail.setVisibility(View.INVISIBLE);
            textBank.setVisibility(View.INVISIBLE);
            spinnerBank.setVisibility(View.INVISIBLE);

        } //if
        
        if (mode.equals("card"))
        {
            textClabe.setVisibility(View.INVISIBLE);
            editClabe.setVisibility(View.INVISIBLE);
            textCard.setVisibility(View.VISIBLE);
            editCard.setVisibility(View.VISIBLE);
            textBitsoAccount.setVisibility(View.INVISIBLE);
            editBitso.setVisibility(View.INVISIBLE);
            textPaypalAccount.setVisibility(View.INVISIBLE);
            editPaypal.setVisibility(View.INVISIBLE);
            textcontactEmail.setVisibility(View.INVISIBLE);
            editContactEmail.setVisibility(View.INVISIBLE);
            textBank.setVisibility(View.VISIBLE);
            spinnerBank.setVisibility(View.VISIBLE);

            // Must exist before getBitsoBanks, because its success callback appends bank names to
            // this list.
            spinnerArray =  new ArrayList<String>();
            getBitsoBanks();
            Toast.makeText(this, "No olvides indicar el Banco de la lista desplegable", Toast.LENGTH_LONG).show();
           } //if

        if (mode.equals("bitso"))
        {
            textClabe.setVisibility(View.INVISIBLE);
            editClabe.setVisibility(View.INVISIBLE);
            textCard.setVisibility(View.INVISIBLE);
            editCard.setVisibility(View.INVISIBLE);
            textBitsoAccount.setVisibility(View.VISIBLE);
            editBitso.setVisibility(View.VISIBLE);
            textPaypalAccount.setVisibility(View.INVISIBLE);
            editPaypal.setVisibility(View.INVISIBLE);
            textcontactEmail.setVisibility(View.VISIBLE);
            editContactEmail.setVisibility(View.VISIBLE);
            textBank.setVisibility(View.INVISIBLE);
            spinnerBank.setVisibility(View.INVISIBLE);
        } //if

        if (mode.equals("paypal"))
        {
            textClabe.setVisibility(View.INVISIBLE);
            editClabe.setVisibility(View.INVISIBLE);
            textCard.setVisibility(View.INVISIBLE);
            editCard.setVisibility(View.INVISIBLE);
            textBitsoAccount.setVisibility(View.INVISIBLE);
            editBitso.setVisibility(View.INVISIBLE);
            textPaypalAccount.setVisibility(View.VISIBLE);
            editPaypal.setVisibility(View.VISIBLE);
            textcontactEmail.setVisibility(View.VISIBLE);
            editContactEmail.setVisibility(View.VISIBLE);
            textBank.setVisibility(View.INVISIBLE);
            spinnerBank.setVisibility(View.INVISIBLE);

            // Only "paypal" mode shows a popup, held for 5 seconds.
            displayWarning();

        } //if
        
    } //prepare

    public void displayWarning() {
        Intent next = new Intent(getApplicationContext(), PopupActivity.class);
        next.putExtra("textToDisplay", getResources().getString(R.string.paypalWarning));
        // PopupActivity reads this with getIntExtra; without the extra the popup stays 3 seconds.
        next.putExtra("seconds", 5);
        startActivity(next);

    }

    public void getMinWithdrawal() {
        try {
            // Example: a parameter value of "75.5" gives 75.5f. A missing parameter, which fails
            // on p_value, or text that does not parse both land in the catch and fall back to
            // 50.00.
            min_withdrawals = Float.parseFloat((Singleton.getInstance().getParam("min_withdrawals").p_value));
        } catch(Exception e) {
            e.printStackTrace();
            min_withdrawals = (float) 50.00;
        }
    }

    public void onBackPressed() {
        Intent next = new Intent(getApplicationContext(), PaymentActivity.class);
        startActivity(next);
        finish();
    }

    /**
     * Posts token and facebook_id; Volley sends a JSONObjectRequest with a non-null body as POST.
     * If building a parameter throws, the request still goes out with the entries added so far.
     */
    public void getEarnings() {
        Map<String, String> params = new HashMap<String, String>();

        try {
            params.put("token",       Singleton.getInstance().generateToken());
            params.put("facebook_id", User.getInstance().facebook_id);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Failures reach globalFailure; success is handled by getMyEarningSuccess.
        String url = Constants.BASE_URL + "data_models/lana_get_myearnings";
        JsonObjectRequest getEarningsReq = new JsonObjectRequest(url, new JSONObject(params), getMyEarningSuccess(), globalFailure());

        VolleyManager volleyManager = VolleyManager.getInstance(getApplicationContext());
        RequestQueue requestQueue = volleyManager.getRequestQueue();
        requestQueue.add(getEarningsReq);
    }//get earnings

    private Response.Listener<JSONObject> getMyEarningSuccess() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject data) {
                try {
                    // The status must be exactly "OK" here, unlike submitRequestSuccess, which
                    // ignores case. A reply without "response" throws into the outer catch and
                    // shows no toast.
                    if (data.get("response").equals("OK")) {
                        try {
                            currentPendingS = data.getString("pending");
                            // The display text is set from "pending" before "in_progress" is
                            // parsed. If that later parse fails, the amount stays on screen but
                            // the catch zeroes the numbers and enableGetPaid never runs, so the
                            // button keeps its layout state.
                            currentPendingF = Float.parseFloat(currentPendingS);
                            textAmountCalculated.setText(Utils.formatCurrency(data.getString("pending")));

                            currentInProgress = data.getString("in_progress");
                            currentInProgressF = Float.parseFloat(currentInProgress);
                            // Called only after both amounts have parsed, so the comparison uses
                            // fresh values.
                            enableGetPaid();
                        } catch (Exception e) {
                            e.printStackTrace();
                            currentPendingF = 0;
                            currentPendingS = "";
                            currentInProgressF = 0;
                            currentPendingS = "";
                        }

                    } else {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.somethingwentwrong), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } //onResponse
        };
    } //get earnings success


    /**
     * Sends a bodiless GET to the public bank-code endpoint; the token and facebook_id entries are
     * not part of that request.
     */
    public void getBitsoBanks() {
        Map<String, String> params = new HashMap<String, String>();
        try {
            params.put("token",       Singleton.getInstance().generateToken());
            params.put("facebook_id", User.getInstance().facebook_id);
        } catch (Exception e) {
            e.printStackTrace();
        }
        String url = "https://api.bitso.com/v3/mx_bank_codes/";
        JsonObjectRequest getBitsoBanksReq = new JsonObjectRequest(Request.Method.GET, url, null, getBitsoBanksSuccess(), globalFailure());
        VolleyManager volleyManager = VolleyManager.getInstance(getApplicationContext());
        RequestQueue requestQueue = volleyManager.getRequestQueue();
        requestQueue.add(getBitsoBanksReq);
    }//get BitsoBanks

    private Response.Listener<JSONObject> getBitsoBanksSuccess() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject data) {
                try {
                    // Expects {"success": true, "payload": [{"name": ...}, ...]}. A false flag
                    // shows the generic error toast.
                    if (data.getBoolean("success") == true) {
                        try {
                            JSONArray payload = data.getJSONArray("payload");
                            for (int i =0; i<payload.length(); i++) {
                                JSONObject bank = payload.getJSONObject(i);
                                // Names are appended in payload order. An entry without "name"
                                // throws, leaving the loop before the adapter is set, so the
                                // spinner stays empty.
                                spinnerArray.add(bank.getString("name"));
                            } //for

                            // The adapter is built once, after the whole list has been filled, and
                            // uses the app's spinner_item row layout.
                            ArrayAdapter arrayAdapter = new ArrayAdapter(getApplicationContext(), R.layout.spinner_item, spinnerArray);
                            spinnerBank.setAdapter(arrayAdapter);


                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    } else {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.somethingwentwrong), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } //onResponse
        };
    } //getBitsoBanksSuccess


    /**
     * A new listener is built for each of the three requests; each one only shows the
     * connection-error toast tagged " globalFailure". It does not reset any state.
     */
    private Response.ErrorListener globalFailure() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError err) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.generalconnectionerror) + " globalFailure", Toast.LENGTH_SHORT).show();
            } //onErrorResponse
        };
    } //on failure

    public void enableGetPaid() {
        String message="";

        // Example: with a minimum of 50 and pending 60.25 the button turns pink and clickable;
        // with pending 30 it turns grey and the message explains why.
        if (currentPendingF >= min_withdrawals) {
            textSubmitRequest.setBackgroundResource(R.drawable.roundbutton_pink);
            textSubmitRequest.setTextColor(Color.WHITE);

            textMessage.setVisibility(View.INVISIBLE);
            textSubmitRequest.setClickable(true);

        } else {

            // The displayed minimum is formatted from the Singleton parameter text, not from the
            // min_withdrawals field, so it does not show the 50.00 fallback.
            message = getApplicationContext().getResources().getString(R.string.minimum_withdrawals) + " "  + Utils.formatCurrency(Singleton.getInstance().getParam("min_withdrawals").p_value);
            // A nonzero amount already requested replaces the minimum message. For example,
            // in_progress "120" gives the line about 120 already requested.
            if (!currentInProgress.equals("0")) {
                message = "Ya tienes " + Utils.formatCurrency(currentInProgress) + " solicitados.";
            } //if

            textMessage.setText(message); textMessage.setVisibility(View.VISIBLE);

            textSubmitRequest.setBackgroundResource(R.drawable.roundbutton_grey);
            // Opaque grey in ARGB, paired with the grey background for the disabled look.
            textSubmitRequest.setTextColor(0xFF9F9F9F);

            // Only setClickable guards the click; submitRequestClicked itself does not re-check
            // the amount.
            textSubmitRequest.setClickable(false);

        } //if
    } //activate Get Paid

    public  void prePopulate() {
        try {
            // Each field has its own try block, so a failure reading the name does not stop the
            // email from being filled.
            editBeneficiary.setText(User.getInstance().name);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            editContactEmail.setText(User.getInstance().email);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Hints are set for all four method fields whatever the mode, since the hidden ones are
        // merely invisible.
        editClabe.setHint(R.string.hintClabe);
        editCard.setHint(R.string.hintCard);
        editBitso.setHint(R.string.hintBitso);
        editPaypal.setHint(R.string.hintPaypal);

    } //pre populate fields


    public void submitRequestClicked(View v) {
        if (validated()) {
            // Re-enabled in submitRequestSuccess once the server answers.
            textSubmitRequest.setClickable(false); //prevent multiple submits

            Map<String, String> params = new HashMap<String, String>();
            try {
                String method = mode.equals("spei") ? "clabe" : mode; //SPEI is sent as "clabe"

                params.put("token", Singleton.getInstance().generateToken());
                params.put("username", User.getInstance().facebook_id);
                // Every field goes to the server whatever the mode; the server is left to pick the
                // ones that match "method".
                params.put("method", method);
                params.put("beneficiary", editBeneficiary.getText().toString());
                params.put("clabe", editClabe.getText().toString());
                params.put("card", editCard.getText().toString());
                // Set only in "card" mode; in other modes the spinner has no adapter, so the
                // selection is null.
                params.put("bank", (String) spinnerBank.getSelectedItem());
                params.put("bitso", editBitso.getText().toString());
                params.put("paypal", editPaypal.getText().toString());
                params.put("contactEmail", editContactEmail.getText().toString());
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                // Sends the total that will be in progress after this request. Example: pending
                // 30.5 and in progress 120 give "150.5".
                params.put("nowInProgress", Float.toString(currentPendingF + currentInProgressF));
            } catch (Exception e) {
                e.printStackTrace();
            }

            String url = Constants.BASE_URL + "data_models/lana_register_payment_request";
            JsonObjectRequest submitRequestReq = new JsonObjectRequest(url, new JSONObject(params), submitRequestSuccess(), globalFailure());
            VolleyManager volleyManager = VolleyManager.getInstance(getApplicationContext());
            RequestQueue requestQueue = volleyManager.getRequestQueue();
            requestQueue.add(submitRequestReq);
        } //if
    } //submit

    /**
     * Every rule is checked, and each failure overwrites textMessage, so only the last failing
     * rule's text shows. For example, in "spei" mode an empty beneficiary plus a 17-character
     * CLABE shows the CLABE message.
     */
    public boolean validated() {
        boolean valid = true;
        if (editBeneficiary.getText().toString().trim().equals("")) {
            valid = false;
            textMessage.setText("Complete datos de beneficiario");
        }
        if (editBeneficiary.getText().toString().length() > 200) {
            valid = false;
            textMessage.setText("Datos de beneficiario demasiado largo"); }


        // The length counts characters, not digits, so any 18-character text passes.
        if (mode.equals("spei"))   if (editClabe.getText().toString().length() != 18) {
            valid = false;
            textMessage.setText("Revise el campo CLABE. Debe tener 18 dígitos");
        }

        // Accepts 15 to 19 characters inclusive.
        if (mode.equals("card"))   if (editCard.getText().toString().length()<15 || editCard.getText().toString().length()>19)  {
            valid = false;
            textMessage.setText("Revise el número de tarjeta por favor.");
        }

        if (mode.equals("bitso"))   if (editBitso.getText().toString().length()==0 || !editBitso.getText().toString().contains("@") || !editBitso.getText().toString().contains("."))  {
            valid = false;
            textMessage.setText("La cuenta de Bitso debe tener formato email.");
        }

        if (mode.equals("paypal"))   if (editPaypal.getText().toString().length()==0 || !editPaypal.getText().toString().contains("@") || !editPaypal.getText().toString().contains("."))  {
            valid = false;
            textMessage.setText("La cuenta de Paypal debe tener formato email.");
        }

        // The message is only made visible on failure; a passing form does not hide a message
        // shown earlier.
        if (!valid) {
            textMessage.setVisibility(View.VISIBLE);
        }
        return valid;
    } //validation

    private Response.Listener<JSONObject> submitRequestSuccess() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject data) {
                try {
                    // The button is re-enabled before the status is checked, so the user can retry
                    // after a non-OK reply.
                    textSubmitRequest.setClickable(true);
                    // Case-insensitive match, so "OK", "ok" and "Ok" all count as success.
                    if (data.getString("response").toLowerCase().equals("ok")) {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.upto48), Toast.LENGTH_SHORT).show();
                        toComingup();
                    } else {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.somethingwentwrong), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } //try/catch
            } //onResponse
        };
    } //on submit

    /**
     * Despite the name, it returns to MainActivity and finishes the form, so back does not reopen
     * the submitted form.
     */
    public void toComingup() {
        Intent next = new Intent(getApplicationContext(), MainActivity.class);
        startActivity(next);
        finish();
    } // method



}//activity
