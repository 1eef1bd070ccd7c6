/*
 * Shows one survey question that takes no answer (an image, a looping video, or a text that may
 * link out), then moves to the next question's screen, goes back to the previous one, or submits
 * the survey. onCreate reads the survey JSON, the question list and the 1-based question number
 * qID from the intent. prepareLayout, loadOptions and the skip check must then run in that order,
 * because each reads fields the one before it set. Answers kept in SharedPreferences under
 * "genericSurvey" plus the survey id are only read here, or cleared on question 1. They decide
 * whether preconditions skip this question and whether postconditions end the survey early.
 * Submission posts the deduplicated answers and rewards through Volley; on an OK reply it records
 * the survey as done, sets flags for the next screen and opens ComingupActivity.
 */
package com.valterix.ganalana;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.valterix.ganalana.Managers.VolleyManager;
import com.valterix.ganalana.Models.User;
import com.valterix.ganalana.globals.Constants;
import com.valterix.ganalana.globals.Singleton;
import com.squareup.picasso.Picasso;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GenericResponselessSurvey extends AppCompatActivity {
    TextView textNext, textQuestionNr, textQuestion, textResponseless;
    /**
     * itIsLastQuestion is set by determineIfLastQuestion and decides in nextClicked between moving
     * on and submitting. comesFromBackButton makes a skipped question keep going backwards instead
     * of forwards.
     */
    boolean itIsLastQuestion, comesFromBackButton;
    Typeface robotoCondensed, roboto;
    /**
     * qID_original_order receives the question's q_order only when the question was matched by
     * display_order; otherwise it stays "".
     */
    String tag = "Lana", qID_original_order;
    /**
     * qID is the 1-based position as a string, compared with display_order or q_order. type first
     * holds the raw "subtype" extra, and loadOptions then overwrites it with the question's own
     * type.
     */
    String qID, listOfQuestions, surveyID, surveyData, chosenResponse, type, subtype;
    /**
     * Non-empty response fields of the current question in order; on this screen options[0] is the
     * media URL or the text.
     */
    String[] options;
    int numberOfResponses;
    /**
     * Array of single-key objects, each mapping a question id to a value; empty when the question
     * has none or they fail to parse.
     */
    JSONArray postconditions;
    boolean singleChoice;
    /**
     * Either a JSON array (with optional operator entries) or a JSON object; "" means the question
     * has no preconditions.
     */
    String preconditions;
    //rewards
    int proprietaryLivesReward, proprietaryMoneyReward;
    /**
     * Question list parsed in loadOptions; onBackPressed reads it to find the previous question's
     * type.
     */
    JSONArray jA;
    /**
     * Set to "" in onCreate so finishIt can test it with contains; later filled from a
     * postcondition or from the server's default_redirect.
     */
    String redirectURL;
    VideoView videoResponseless;
    ImageView imageResponseless;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(tag, "onCreate");
        setContentView(R.layout.activity_genericresponseless);
        //retrieve arguments
        try {
            listOfQuestions = getIntent().getStringExtra("listOfQuestions");
        } catch (Exception e) {
            e.printStackTrace();
            listOfQuestions = "[]";
        }
        try {
            surveyData = getIntent().getStringExtra("surveyData");
            // If surveyData is missing or has no survey_id, surveyID stays null and every
            // SharedPreferences key built from it uses that value.
            surveyID = (new JSONObject(surveyData)).getString("survey_id");
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            qID = getIntent().getStringExtra("qID");
        } catch (Exception e) {
            e.printStackTrace();
            qID = "";
        }
        //retrieve rewards!
        try {
            proprietaryMoneyReward = getIntent().getIntExtra("proprietaryMoneyReward", 0);
        } catch (Exception e) {
            e.printStackTrace();
            proprietaryMoneyReward = 0;
        }
        try {
            proprietaryLivesReward = getIntent().getIntExtra("proprietaryLivesReward", 0);
        } catch (Exception e) {
            e.printStackTrace();
            proprietaryLivesReward = 0;
        }
        try {
            type = getIntent().getStringExtra("subtype");
            // A value containing "image" maps to image, otherwise one containing "text" maps to
            // text, and anything else to video. A missing extra makes contains throw
            // NullPointerException, which the catch turns into image.
            if (type.contains("image")) {
                subtype = "image";
            } else {
                if (type.contains("text")) {
                    subtype = "text";
                } else {
                    subtype = "video";
                }
            }
        } catch (Exception e) {
            subtype = "image";
        }
        try {
            comesFromBackButton = getIntent().getBooleanExtra("comesFromBackButton", false);
        } catch (Exception e) {
            e.printStackTrace();
            comesFromBackButton = false;
        }
        // Cleared here because loadOptions and the success callback may overwrite them.
        qID_original_order = "";
        redirectURL = "";
        showPopupIfProceeds();
        // prepareLayout needs subtype from above; loadOptions needs the views prepareLayout found
        // and the qID and surveyID read above.
        prepareLayout();
        loadOptions();
        // The skip check needs preconditions from loadOptions. When it returns true, another
        // screen has already been started, so this question is not rendered.
        if (!skipQuestionIfProceeds()) {
            adaptLayout();
            determineIfLastQuestion();
            populateQuestions();
        }
    }

    public void showPopupIfProceeds() {
        //pop up the disclaimer if the preferences ask for it
        Context context = getApplicationContext();
        // The same private preferences file holds the popup flag, the stored answers, the
        // done-survey list and the flags finishIt sets.
        SharedPreferences sharedPref = context.getSharedPreferences("com.valterix.ganalana", context.MODE_PRIVATE);
        boolean mustShowPopup = sharedPref.getBoolean("showSurveyPopup", false);
        if (mustShowPopup) {
            openPopup();
        }
    }

    public void prepareLayout() { //shows the image, video or text view depending on the subtype
        robotoCondensed = Typeface.createFromAsset(getAssets(), "fonts/RobotoCondensed-Regular.ttf");
        roboto = Typeface.createFromAsset(getAssets(), "fonts/RobotoCondensed-Bold.ttf");
        textQuestionNr = (TextView) findViewById(R.id.textQuestionNr);
        textQuestionNr.setTypeface(robotoCondensed);
        textQuestion = (TextView) findViewById(R.id.textQuestion);
        textNext = (TextView) findViewById(R.id.textNext);
        textNext.setClickable(false);
        imageResponseless = (ImageView) findViewById(R.id.imageResponseless);
        videoResponseless = (VideoView) findViewById(R.id.videoResponseless);
        textResponseless = (TextView) findViewById(R.id.textResponseless);
        // Restarting the player when playback completes makes the video loop.
        videoResponseless.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mp.start();
            }
        });
            // subtype is always one of these three values after onCreate, so exactly one content
            // view ends up visible.
            if (subtype.equals("image")) {
                imageResponseless.setVisibility(View.VISIBLE);
                videoResponseless.setVisibility(View.INVISIBLE);
                textResponseless.setVisibility(View.INVISIBLE);
            }
            if (subtype.equals("video")) {
                imageResponseless.setVisibility(View.INVISIBLE);
                videoResponseless.setVisibility(View.VISIBLE);
                textResponseless.setVisibility(View.INVISIBLE);
            }
            if (subtype.equals("text")) {
                imageResponseless.setVisibility(View.INVISIBLE);
                videoResponseless.setVisibility(View.INVISIBLE);
                textResponseless.setVisibility(View.VISIBLE);
            }


        textNext = (TextView) findViewById(R.id.textNext);
        textNext.setClickable(false);
        // Next becomes clickable immediately, so the user can move on before the image or video
        // has loaded.
        enableNext();
        // Starts empty so nextClicked, terminationForPostcondition and getRedirectURL can iterate
        // it when the question defines none.
        postconditions = new JSONArray();
    }

    public void loadOptions() {
        try {
            // Runs before parsing so that question 1 starts with an empty answer store for this
            // survey.
            resetIfProceeds();
            jA = new JSONArray(listOfQuestions);
            //calculate number of numberOfResponses and determine what type of question it is
            numberOfResponses = 0;
            type = "regular";
            singleChoice = true;
            preconditions = "";
            // The first pass only sizes options; the second pass fills them. Both find the
            // question whose display_order, or q_order when there is no display_order, equals qID.
            for (int i = 0; i < jA.length(); i++) {
                JSONObject tempJ = jA.getJSONObject(i);
                String currQueQorder;
                if (tempJ.has("display_order")) {
                    currQueQorder = tempJ.getString("display_order");
                } else {
                    currQueQorder = tempJ.getString("q_order");
                }
                if (currQueQorder.equals(qID)) {
                    if (tempJ.has("display_order")) {
                        qID_original_order = tempJ.getString("q_order");
                    }
                    type = tempJ.getString("type");
                    // Counts non-empty fields among response1 to response100; a question with
                    // response1 set to a URL and response2 set to a label gives 2.
                    for (int l = 1; l <= 100; l++) {
                        if (tempJ.has("response" + Integer.toString(l))) {
                            if (!tempJ.getString("response" + Integer.toString(l)).equals("")) {
                                numberOfResponses++;
                            }
                        }
                    }
                    // A question without single_choice makes getString throw. The catch at the end
                    // of the method then ends loadOptions early, leaving options null, which
                    // populateQuestions checks for.
                    if (tempJ.getString("single_choice").equals("N")) {
                        singleChoice = false;
                    }
                }
            }

            this.options = new String[numberOfResponses];
            for (int i = 0; i < jA.length(); i++) {
                JSONObject tempJ = jA.getJSONObject(i);
                String currQueQorder;
                if (tempJ.has("display_order")) {
                    currQueQorder = tempJ.getString("display_order");
                } else {
                    currQueQorder = tempJ.getString("q_order");
                }
                if (currQueQorder.equals(qID)) {
                    if (tempJ.has("display_order")) {
                        qID_original_order = tempJ.getString("q_order");
                    }

                    // The label is built from the matched order number and the list size, for
                    // example "3/8" or "38%".
                    textQuestionNr.setText(getInfoForQuestionNr(Integer.parseInt(currQueQorder), jA.length()));
                    textQuestion.setText(tempJ.getString("survey_text"));
                    // Copies response1 up to responseN into options, where N is the count from the
                    // first pass.
                    for (int k = 0; k < numberOfResponses; k++) {
                        this.options[k] = tempJ.getString("response" + Integer.toString(k + 1));

                    }
                    // An empty preconditions string is ignored, so preconditions stays "" and
                    // getMustSkip skips nothing.
                    if (tempJ.has("preconditions") && (!tempJ.getString("preconditions").equals("")) ) {
                        preconditions = tempJ.getString("preconditions");
                    }
                    if (tempJ.has("postconditions")) {
                        getPostConditions(tempJ.getString("postconditions"));
                    }
                }
            }
            // Ten or more responses turn the type into "picker".
            if (numberOfResponses > 9) {
                type = "picker";
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void getPostConditions(String postconditionSTR) {
        try {
            // A value that is not a JSON array leaves an empty array, so no early termination can
            // trigger.
            postconditions = new JSONArray(postconditionSTR);
        } catch (JSONException e) {
            postconditions = new JSONArray();
        }
    }

    public void resetIfProceeds() {
        Context context = getApplicationContext();
        SharedPreferences sharedPref = context.getSharedPreferences("com.valterix.ganalana", context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        try {
            // Only question "1" clears the store, so restarting a survey drops the answers from an
            // earlier attempt.
            if (qID.equals("1")) {
                JSONArray initArray = new JSONArray("[]");
                editor.putString("genericSurvey" + surveyID, initArray.toString());
                // commit writes synchronously, so the reads in getMustSkip during the same
                // onCreate already see the cleared array.
                editor.commit();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Compares the stored answers, each with question_id and chosen, against preconditions and
     * returns true when this question should be skipped. Any JSON error leaves the value reached
     * so far.
     */
    public boolean getMustSkip() {
        boolean mustSkip = false;
        String responseThis;
        Singleton.context = getApplicationContext();
        Context context = getApplicationContext();
        SharedPreferences sharedPref = context.getSharedPreferences("com.valterix.ganalana", context.MODE_PRIVATE);
        String gslArray = sharedPref.getString("genericSurvey" + surveyID, "[]");
        try {
            JSONArray jA = new JSONArray(gslArray);
            // Any "[" in the string selects the array form; everything else is parsed as a single
            // object.
            if (preconditions.contains("[")) {
                JSONArray preconditionsJA = new JSONArray(preconditions);
                String inOp = "=";
                String outOp = "OR";
                // Entries whose first key is outer_operator or inner_operator override the
                // defaults "=" and "OR".
                for (int i = 0; i < preconditionsJA.length(); i++) {
                    if (preconditionsJA.getJSONObject(i).names().getString(0).equals("outer_operator")) {
                        outOp = preconditionsJA.getJSONObject(i).getString("outer_operator");
                    }
                    if (preconditionsJA.getJSONObject(i).names().getString(0).equals("inner_operator")) {
                        inOp = preconditionsJA.getJSONObject(i).getString("inner_operator");
                    }
                }
                // An AND chain starts from true and an OR chain from false, so each match can only
                // lower or raise it. With AND and no matching answers, the result stays true.
                mustSkip = outOp.equals("AND");
                // Operator entries are walked too, but they only take part if some stored answer
                // has that key as its question_id.
                for (int i = 0; i < preconditionsJA.length(); i++) {

                    for (int j = 0; j < jA.length(); j++) {
                        if (jA.getJSONObject(j).getString("question_id").equals(preconditionsJA.getJSONObject(i).names().getString(0))) {
                            boolean mustSkipLocalCheck = false;
                            // "=" needs an exact match; any other inner operator checks that
                            // chosen contains the value, so "1" also matches a chosen of "1,3".
                            if (inOp.equals("=")) {
                                mustSkipLocalCheck = jA.getJSONObject(j).getString("chosen").equals(preconditionsJA.getJSONObject(i).getString(preconditionsJA.getJSONObject(i).names().getString(0)));
                            } else {
                                mustSkipLocalCheck = jA.getJSONObject(j).getString("chosen").contains(preconditionsJA.getJSONObject(i).getString(preconditionsJA.getJSONObject(i).names().getString(0)));
                            }
                            // Example: [{"3":"2"},{"outer_operator":"AND"}] with question 3
                            // answered "2" starts at true, and true && true gives true, so the
                            // question is skipped.
                            if (outOp.equals("OR")) {
                                mustSkip = (mustSkip || mustSkipLocalCheck);
                            } else {
                                mustSkip = (mustSkip && mustSkipLocalCheck);
                            }
                        }
                    }
                }
            } else {
                // Object form: any key whose stored answer equals its value forces a skip. An
                // empty preconditions string throws here and the method returns false, so the
                // question is shown.
                JSONObject localPreConditions = new JSONObject(preconditions);
                Iterator<String> keys = localPreConditions.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    responseThis = getResponse(key);
                    // Unanswered questions return "" and so never trigger a skip.
                    if (!responseThis.equals("")) {
                        if (responseThis.equals(localPreConditions.getString(key))) {
                            mustSkip = true;
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return mustSkip;
    }

    public boolean skipQuestionIfProceeds() {
        // Any runtime failure while checking preconditions counts as "do not skip".
        boolean mustSkipQuestion = false;
        try {
            mustSkipQuestion = getMustSkip();
        } catch (Exception e) {
            e.printStackTrace();
            mustSkipQuestion = false;
        }
        if (mustSkipQuestion) {
            // Arriving through back means the user is walking backwards, so a skipped question
            // passes them on to the one before it.
            if (comesFromBackButton) {
                onBackPressed();
            } else {
                // When the skipped question is the last one, the stored answers are submitted
                // straight away, since there is no next screen to open.
                if (determineIfPenultimate()) {
                    directSendSurvey();
                } else {
                    openNext();
                }
            }
        }
        return mustSkipQuestion;
    }


    public boolean determineIfPenultimate() {
        // Returns true only when qID equals the largest q_order in the list. A missing q_order or
        // a non-numeric qID makes it return false.
        boolean result = false;
        try {
            JSONArray jA = new JSONArray(listOfQuestions);
            int maxQorder = 0;
            for (int i = 0; i < jA.length(); i++) {
                JSONObject tempJ = jA.getJSONObject(i);
                int order = tempJ.getInt("q_order");
                if (order > maxQorder) {
                    maxQorder = order;
                }
            }
            if (Integer.parseInt(qID) == maxQorder) {
                result = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Submits the stored answers without the early-termination flag. This is used when the final
     * question is skipped.
     */
    public void directSendSurvey() {
        Context context = getApplicationContext();
        Singleton.context = getApplicationContext();
        SharedPreferences sharedPref = context.getSharedPreferences("com.valterix.ganalana", context.MODE_PRIVATE);
        String gslArray = sharedPref.getString("genericSurvey" + surveyID, "[]");
        try {
            sendFilledSurvey(new JSONArray(gslArray), false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Returns the chosen value stored for questionID, or "" if there is none or the store fails to
     * parse. The loop does not stop at a match, so the last matching entry wins.
     */
    public String getResponse(String questionID) {
        String response = "";
        Context context = getApplicationContext();
        SharedPreferences sharedPref = context.getSharedPreferences("com.valterix.ganalana", context.MODE_PRIVATE);
        String gslArray = sharedPref.getString("genericSurvey" + surveyID, "[]");
        try {
            // A local of the field's name: the field jA keeps the question list that
            // onBackPressed reads.
            JSONArray jA = new JSONArray(gslArray);
            for (int i = 0; i < jA.length(); i++) {
                JSONObject testJ = new JSONObject();
                testJ = jA.getJSONObject(i);
                if (testJ.getString("question_id").equals(questionID)) {
                    response = testJ.getString("chosen");
                }

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return response;
    }


    public void determineIfLastQuestion() {
        try {
            JSONArray jA = new JSONArray(listOfQuestions);
            // Compares qID with the list length, not with q_order. With 5 questions and qID "5",
            // Next reads Finish and itIsLastQuestion is true.
            if (Integer.parseInt(qID) == jA.length()) {
                itIsLastQuestion = true;
                textNext.setText(getResources().getString(R.string.finish));
            } else {
                itIsLastQuestion = false;
                textNext.setText(getResources().getString(R.string.next));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void populateQuestions() {
        // options[0] holds the image URL, the video URL or the text. A question with no option is
        // treated as an empty one.
        if (options != null && options.length > 0 && !options[0].equals("")) {
            if (subtype.equals("image")) {
                //ok load img
                try {
                    // Picasso loads the image in the background; Next was already enabled in
                    // prepareLayout.
                    Picasso.with(getApplicationContext()).load(options[0]).into(imageResponseless);
                    enableNext();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (subtype.equals("video")) {
                // start is called before the player is ready; the prepared listener shows the view
                // and starts playback once the media can play.
                Uri vidUri = Uri.parse(options[0]);
                videoResponseless.setVideoURI(vidUri);
                videoResponseless.requestFocus();
                videoResponseless.start();
                videoResponseless.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    public void onPrepared(MediaPlayer mp) {
                        videoResponseless.setVisibility(View.VISIBLE);
                        enableNext();
                        videoResponseless.start();
                    }
                });
            }
            if (subtype.equals("text")) {
                try {
                    textResponseless.setText(options[0]);
                    // In the link case options[1] is the visible label and options[0] the URL
                    // opened on tap; otherwise options[0] is shown as plain text.
                    if (options[0].contains("http")) {
                        textResponseless.setText(options[1]);
                        textResponseless.setTextColor(Color.BLUE);
                        textResponseless.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                redirectTo(options[0]);
                            }
                        });
                    }
                    enableNext();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            // An empty video question plays a bundled raw resource instead; an empty image or text
            // question shows nothing.
            if (subtype.equals("video")) {
                Uri onErrorURL = Uri.parse("android.resource://" + getPackageName() + "/raw/dragonflagsnp");
                videoResponseless.setVideoURI(onErrorURL);
                videoResponseless.start();
            }
        }
    }

    public void redirectTo(String redirectURL) {
        // ACTION_VIEW lets the system choose an app for the URL; startActivity throws
        // ActivityNotFoundException if no app can handle it.
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(redirectURL));
        startActivity(i);
    }

    /**
     * Also called after a failed or rejected submission, so the user can press Next again to
     * retry.
     */
    public void enableNext() {
        textNext.setBackgroundResource(R.drawable.roundbutton_pink);
        textNext.setTextColor(Color.WHITE);
        textNext.setClickable(true);
    }

    public void nextClicked(View view) {
        // The answers stored for this survey are sent, not the question list held in the field jA.
        JSONArray jA = new JSONArray();
        try {
            jA = new JSONArray(getApplicationContext().getSharedPreferences("com.valterix.ganalana", MODE_PRIVATE).getString("genericSurvey" + surveyID, "[]"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Postconditions are checked when this is not the last question, or when they carry an
        // http value; otherwise the last question submits at once.
        if ((!itIsLastQuestion) || (postconditions.toString().contains("http")) ){
            // Early termination sends the answers with early_termination set to Y and keeps the
            // postcondition URL for finishIt.
            if (terminationForPostcondition()) {
                //user can have a reward!
                redirectURL = getRedirectURL();
                sendFilledSurvey(jA, true);
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.earlyTermination), Toast.LENGTH_SHORT).show();
            } else {
                // With no postcondition match, the user moves to the next question, or on the last
                // one the survey is submitted normally.
                if (!itIsLastQuestion) {
                    openNext();
                } else {
                    sendFilledSurvey(jA, false);
                }
            }
        } else {
            sendFilledSurvey(jA, false);
        }
    }



    /**
     * Builds the request parameters from the deduplicated answers and the two rewards. If building
     * them fails, the catch logs it and the request is still sent with whatever was already added.
     */
    public void sendFilledSurvey(JSONArray jA, boolean earlyTermination) {
        Map<String, String> params = new HashMap<>();
        JSONArray jA_final = new JSONArray();
        jA_final = eliminateDuplicates(jA);
        try {
            params.put("token", Singleton.getInstance().generateToken());
            params.put("username", User.getInstance().facebook_id);
            params.put("survey_id", surveyID);
            params.put("survey_data", jA_final.toString());
            params.put("lives_reward", Integer.toString(proprietaryLivesReward));
            params.put("money_reward", Integer.toString(proprietaryMoneyReward));
            if (earlyTermination) {
                params.put("early_termination", "Y");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Volley sends a POST when a JSON body is given; the reply goes to sendGenericSuccess and
        // any network error to globalFailure.
        String url = Constants.BASE_URL + "data_models/lana_save_generic_survey";
        JsonObjectRequest objectRequest = new JsonObjectRequest(url, new JSONObject(params), sendGenericSuccess(), globalFailure());
        VolleyManager.getInstance(getApplicationContext()).getRequestQueue().add(objectRequest);
    }

    public JSONArray eliminateDuplicates(JSONArray jA_original) {
        // Walks from the end so the latest answer per question_id is kept, and the output comes
        // out in reverse order. For example, q1:a, q2:b, q1:c gives q1:c, q2:b. An entry without
        // question_id stops the walk and returns what was collected.
        JSONArray output = new JSONArray();
        try {
            for (int i = jA_original.length() - 1; i >= 0; i--) {
                JSONObject tempJ = jA_original.getJSONObject(i);
                boolean itiscontained = false;
                for (int j = 0; j < output.length(); j++) {
                    if ((output.getJSONObject(j)).getString("question_id").equals(tempJ.getString("question_id"))) {
                        itiscontained = true;
                    }
                }
                if (!itiscontained) {
                    output.put(tempJ);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return output;
    }

    private Response.Listener<JSONObject> sendGenericSuccess() {
        return new Response.Listener<JSONObject>() {
            public void onResponse(JSONObject response) {

                try {
                    // Any reply other than "OK" shows a toast and lets the user retry. A reply
                    // with no "response" key throws, and the catch leaves the screen as it is.
                    if (!response.get("response").equals("OK")) {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.somethingwentwrong), Toast.LENGTH_SHORT).show();
                        enableNext();
                    } else {
                        Singleton.context = getApplicationContext();
                        Context context = getApplicationContext();
                        SharedPreferences sharedPref = context.getSharedPreferences("com.valterix.ganalana", context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = sharedPref.edit();
                        String doneSurveyString = sharedPref.getString("doneSurvey", "[]");
                        // The survey id is appended to the doneSurvey list kept in the same
                        // preferences file.
                        JSONArray doneSurveyIDArray = new JSONArray(doneSurveyString);
                        doneSurveyIDArray.put(surveyID);
                        editor.putString("doneSurvey", doneSurveyIDArray.toString());
                        editor.commit();
                        // The server's default_redirect replaces any URL taken from a
                        // postcondition.
                        if (response.has("default_redirect")) {
                            redirectURL = response.getString("default_redirect");
                        }
                        finishIt();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        };
    }

    /**
     * Sets flags that the next screens read, plus the URL to open when redirectURL contains
     * "http". commit happens before ComingupActivity starts, so the flags are written when it
     * reads them.
     */
    public void finishIt() {

        Context context = getApplicationContext();
        Singleton.context = getApplicationContext();
        SharedPreferences sharedPref = context.getSharedPreferences("com.valterix.ganalana", context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean("needToGiveLivesForSurvey", true);
        editor.putBoolean("needToCheckMoreSurveys", true);
        if (redirectURL.contains("http")) {
            editor.putBoolean("needToOpenURL", true);
            editor.putString("urlToOpen", redirectURL);
        }
        editor.commit(); //commit changes
        Intent myIntent = new Intent(getApplicationContext(), ComingupActivity.class);
        startActivity(myIntent);
        finish();
    }

    public String getRedirectURL() {
        // Returns the value of the last postcondition that contains "http", checked once for each
        // stored answer, so with no stored answers the result is "". The question_id comparison
        // above it does not change the result.
        String result = "";
        Singleton.context = getApplicationContext();
        Context context = getApplicationContext();
        SharedPreferences sharedPref = context.getSharedPreferences("com.valterix.ganalana", context.MODE_PRIVATE);
        String gslArray = sharedPref.getString("genericSurvey" + surveyID, "[]");
        try {
            JSONArray jA_local = new JSONArray(gslArray);
            for (int i = 0; i < jA_local.length(); i++) {
                for (int j = 0; j < postconditions.length(); j++) {
                    JSONObject postcon = (JSONObject) postconditions.get(j);
                    if (((JSONObject) jA_local.get(i)).getString("question_id").equals(postcon.names().getString(0))) {
                        if (((JSONObject) jA_local.get(i)).getString("chosen").contains(postcon.getString(postcon.names().getString(0)))) {
                            String anId = ((JSONObject) jA_local.get(i)).getString("question_id");
                        }
                    }
                    if (postcon.getString(postcon.names().getString(0)).contains("http")) {
                        result = postcon.getString(postcon.names().getString(0));
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }


    private Response.ErrorListener globalFailure() {
        // Keeps the Next button usable after a network failure so the submission can be retried.
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.generalconnectionerror) + " globalFailure", Toast.LENGTH_SHORT).show();
                enableNext();
            }
        };
    }


    /**
     * Opens the screen for the question after this one, chosen by type: grid or list, open,
     * slider, or anything containing "responseless", with GenericSurvey as the default. If the
     * lookup fails the default screen is used.
     */
    public void openNext() {

        Intent myIntent = new Intent(getApplicationContext(), GenericSurvey.class);
        try {
            int nextQID = Integer.parseInt(qID);
            // The list is 0-based and qID is 1-based, so index qID is the next question. qID "3"
            // reads the fourth element and passes qID "4".
            JSONObject nextQData = (new JSONArray(listOfQuestions)).getJSONObject(nextQID);
            if (nextQData.has("type")) {
                if ((nextQData.getString("type").equals("grid")) || (nextQData.getString("type").equals("list"))) {
                    myIntent = new Intent(getApplicationContext(), GenericImageSurvey.class);
                }
                if (nextQData.getString("type").equals("open")) {
                    myIntent = new Intent(getApplicationContext(), GenericOpenSurvey.class);
                }
                if (nextQData.getString("type").equals("slider")) {
                    myIntent = new Intent(getApplicationContext(), GenericSliderSurvey.class);
                }
                if (nextQData.getString("type").contains("responseless")) {
                    myIntent = new Intent(getApplicationContext(), GenericResponselessSurvey.class);
                    myIntent.putExtra("subtype", nextQData.getString("type"));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // comesFromBackButton is not passed, so the next screen treats this as forward movement.
        myIntent.putExtra("surveyData", surveyData);
        myIntent.putExtra("listOfQuestions", listOfQuestions);
        myIntent.putExtra("qID", Integer.toString(Integer.parseInt(qID) + 1));
        myIntent.putExtra("proprietaryLivesReward", proprietaryLivesReward).putExtra("proprietaryMoneyReward", proprietaryMoneyReward);
        startActivity(myIntent);
        // finish removes this screen, so the back stack holds one question screen at a time and
        // back is handled by onBackPressed.
        finish();
        overridePendingTransition(R.animator.fade_in, R.animator.fade_out);

    }

    @Override
    public void onBackPressed() {
        Intent myIntent;
        if (qID.equals("1")) {
            myIntent = new Intent(getApplicationContext(), ComingupActivity.class);
        } else {
            myIntent = new Intent(this, GenericSurvey.class);
            try {
                // qID "4" reads index 2, the third question, and the intent below passes qID "3".
                int previousQID = Integer.parseInt(qID) - 2;
                JSONObject previousQData = jA.getJSONObject(previousQID);
                if (previousQData.has("type")) {
                    if ((previousQData.getString("type").equals("grid")) || (previousQData.getString("type").equals("list"))) {
                        myIntent = new Intent(getApplicationContext(), GenericImageSurvey.class);
                    }
                    if (previousQData.getString("type").equals("open")) {
                        myIntent = new Intent(getApplicationContext(), GenericOpenSurvey.class);
                    }
                    if (previousQData.getString("type").equals("slider")) {
                        myIntent = new Intent(getApplicationContext(), GenericSliderSurvey.class);
                    }
                    if (previousQData.getString("type").contains("responseless")) {
                        myIntent = new Intent(getApplicationContext(), GenericResponselessSurvey.class);
                        myIntent.putExtra("subtype", previousQData.getString("type"));
                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            myIntent.putExtra("surveyData", surveyData);
            myIntent.putExtra("listOfQuestions", listOfQuestions);
            myIntent.putExtra("qID", Integer.toString(Integer.parseInt(qID) - 1));
            myIntent.putExtra("proprietaryLivesReward", proprietaryLivesReward).putExtra("proprietaryMoneyReward", proprietaryMoneyReward);
            myIntent.putExtra("comesFromBackButton", true);
        }
        startActivity(myIntent);
        finish();
        overridePendingTransition(R.animator.fade_in_right, R.animator.fade_out_right);
    }

    /**
     * Does the same as the system back action.
     */
    public void arrowClicked(View view) {
        onBackPressed();
    }

    public void openPopup() {
        // The popup is started on top without finishing this screen, so the question stays
        // underneath it.
        Intent myIntent = new Intent(this, PopupDemoSurveyActivity.class);
        myIntent.putExtra("textToDisplay", "Participas voluntariamente a cambio de vidas o dinero. " + "\n"
                + "Tus respuestas son confidenciales y no se recopilan correo, tel\u00e9fono, nombre o IP." + "\n"
                + "Te pedimos que pongas atenci\u00f3n y contestes de forma correcta y sincera para poder seguir calificando a futuras encuestas.");
        myIntent.putExtra("returnTo", "generic");
        startActivity(myIntent);
    }

    /**
     * Returns "questionIndex/totalQuest", or a rounded percentage when surveyData's
     * progress_format is "percentage"; a surveyData that fails to parse gives "".
     */
    public String getInfoForQuestionNr(int questionIndex, int totalQuest) {

        int percentageDisplay = 0;
        try {
            JSONObject dataForThisSurvey = new JSONObject(surveyData);
            boolean inPercentage = false;
            if (dataForThisSurvey.has("progress_format")) {
                if (dataForThisSurvey.getString("progress_format").equals("percentage")) {
                    inPercentage = true;
                }
            }
            if (!inPercentage) {
                return Integer.toString(questionIndex) + "/" + Integer.toString(totalQuest);
            } else {
                // For question 3 of 8, 300.0 / 8 is 37.5, which Math.round turns into 38, shown as
                // "38%".
                double ratio = questionIndex * 100.0 / totalQuest;
                try {
                    percentageDisplay = (int) Math.round(ratio);
                    return Integer.toString(percentageDisplay) + "%";
                } catch (Exception e) {
                    e.printStackTrace();
                    return "";
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    //determine if we are getting a reward for early termination:
    public boolean terminationForPostcondition() {
        // Returns true when any stored answer's question_id equals a postcondition's first key and
        // its chosen value contains that key's value. For example, [{"2":"1"}] matches a stored
        // chosen of "1,3" for question 2. A parse error keeps the result found so far.
        Singleton.context = getApplicationContext();
        Context context = getApplicationContext();
        SharedPreferences sharedPref = context.getSharedPreferences("com.valterix.ganalana", context.MODE_PRIVATE);
        String gslArray = sharedPref.getString("genericSurvey" + surveyID, "[]");
        boolean result = false;
        try {
            JSONArray jA_local = new JSONArray(gslArray);
            for (int i = 0; i < jA_local.length(); i++) {
                for (int j = 0; j < postconditions.length(); j++) {
                    JSONObject postcon = (JSONObject) postconditions.get(j);
                    if (((JSONObject) jA_local.get(i)).getString("question_id").equals(postcon.names().getString(0))) {
                        if (((JSONObject) jA_local.get(i)).getString("chosen").contains(postcon.getString(postcon.names().getString(0)))) {
                            result = true;
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Makes no changes; onCreate still calls it before determineIfLastQuestion.
     */
    public void adaptLayout() {
        return;
    }

}
