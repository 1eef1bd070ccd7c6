/*
 * Shows one survey question as a slider and records the answer in the app's shared preferences
 * under "genericSurvey" followed by the survey id, as a JSON array of answer objects. onCreate
 * reads the survey, question list and position from the intent and builds the views, so
 * loadOptions has them to write into. It then loads the question's texts and conditions and
 * decides whether preconditions skip it. Next appends the slider answer, then either opens the
 * activity for the following question (chosen by that question's type) or posts the deduplicated
 * answers with Volley. Postconditions can end the survey early and supply a URL; a successful post
 * sets preference flags and hands over to ComingupActivity.
 */
package com.valterix.ganalana;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.valterix.ganalana.Managers.VolleyManager;
import com.valterix.ganalana.Models.User;
import com.valterix.ganalana.globals.Constants;
import com.valterix.ganalana.globals.Singleton;
import com.valterix.ganalana.globals.Utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance serves exactly one question, identified by qID, a 1-based position string; moving
 * forwards or backwards finishes this activity and starts a fresh one carrying the same survey
 * extras.
 */
public class GenericSliderSurvey extends AppCompatActivity{

    String	tag = "Lana";

    SeekBar seekBar;
    TextView textQuestionNr, textQuestion, textNext, textSliderValue;
    Typeface robotoCondensed, roboto;
    ImageView imageReference;
    /**
     * type is the question type, saved with each answer. The referenced_* fields describe a linked
     * media question opened through imageReference. redirectURL collects a URL that finishIt
     * stores for opening after submission.
     */
    String type, chosenResponse, referenced_question, referenced_type, referenced_target, redirectURL;
    /**
     * comesFromBackButton is true when this question was opened by the back navigation of the one
     * after it, so a skipped question keeps moving backwards instead of forwards.
     */
    boolean singleChoice, itIsLastQuestion, comesFromBackButton;
    /**
     * Holds the texts of response1 to responseN of the current question; for a slider the first
     * two are read as numeric setup by populateQuestions.
     */
    String[] options;
    int numberOfResponses;
    int proprietaryMoneyReward, proprietaryLivesReward;
    /**
     * maxSeek is the SeekBar's highest index and progressSeek its starting index; both are
     * 0-based, while the value shown and stored is index plus one.
     */
    int maxSeek, progressSeek;
    /**
     * listOfQuestions is the raw JSON array string of the whole survey, passed unchanged from
     * question to question; qID is this question's position as a string.
     */
    String listOfQuestions, qID, surveyID, surveyData;
    JSONArray questions;
    /**
     * Array of single-key objects mapping a question id to a value; a stored answer containing
     * that value ends the survey early, and a value containing http serves as the redirect URL.
     */
    JSONArray postconditions;
    /**
     * Raw text, either a JSON array that may hold operator entries or a single JSON object; empty
     * when the question has none.
     */
    String	preconditions;
    /**
     * The q_order of the current question when it was matched by display_order, otherwise empty;
     * when set, it replaces qID as the question_id saved with the answer.
     */
    String qID_original_order;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(tag, "onCreate");
        setContentView(R.layout.activity_genericslider);
        try {
            listOfQuestions = getIntent().getStringExtra("listOfQuestions");
        } catch (Exception e1) {
            e1.printStackTrace();
            listOfQuestions = "[]";
        }
        try{
            surveyData = getIntent().getStringExtra("surveyData");
            // surveyID forms the shared preferences key genericSurvey plus id that every read and
            // write of answers in this activity uses.
            JSONObject surveyObject = new JSONObject(surveyData);
            surveyID = surveyObject.getString("survey_id");
        }
        catch(Exception e){
            e.printStackTrace();
        }
        try{
            qID = getIntent().getStringExtra("qID");
        }
        catch(Exception e){
            e.printStackTrace();
            qID = "";
        }
        try{
            proprietaryMoneyReward = getIntent().getIntExtra("proprietaryMoneyReward", 0);
        }
        catch(Exception e){
            e.printStackTrace();
            proprietaryMoneyReward = 0;
        }
        try{
            proprietaryLivesReward = getIntent().getIntExtra("proprietaryLivesReward", 0);
        }
        catch(Exception e){
            e.printStackTrace();
            proprietaryLivesReward = 0;
        }


        // With the default 9 the slider has ten positions, 0 to 9, shown as 1 to 10, until
        // populateQuestions applies the question's own values.
        try{
            maxSeek = getIntent().getIntExtra("maxSeek", 9);
        }
        catch(Exception e){
            maxSeek = 9;
        }

        try{
            progressSeek =  getIntent().getIntExtra("progressSeek", 4);
        }
        catch(Exception e){
            progressSeek = 5;
        }
        try{
            comesFromBackButton = getIntent().getBooleanExtra("comesFromBackButton", false);
        }
        catch(Exception e){
            e.printStackTrace();
            comesFromBackButton = false;
        }

        // Both start empty so the later equals and contains checks on them work; loadOptions may
        // fill the first, and postconditions or the server may fill the second.
        qID_original_order = "";
        redirectURL = "";

        // Order matters: prepareLayout must precede loadOptions, which writes into the text views,
        // and loadOptions must precede the skip check because it fills preconditions and
        // postconditions.
        showPopupIfProceeds();
        prepareLayout();
        loadOptions();

        // When the question is skipped, skipQuestionIfProceeds has already started another
        // activity, so the layout is not completed for it.
        if(!skipQuestionIfProceeds()){
            treatReferencedQuestion();
            adaptLayout();
            determineIfLastQuestion();
            populateQuestions();
        }
    }

    /**
     * Opens the explanatory popup over this question when the stored flag showSurveyPopup is true;
     * it defaults to false when never set.
     */
    public void showPopupIfProceeds(){
        Context context = getApplicationContext();
        SharedPreferences sharedPref = context.getSharedPreferences("com.valterix.ganalana", Context.MODE_PRIVATE);
        boolean showSurveyPopup = sharedPref.getBoolean("showSurveyPopup", false);
        if(showSurveyPopup){
            openPopup();
        }
    }

    public void prepareLayout(){

        robotoCondensed = Typeface.createFromAsset(getAssets(), "fonts/RobotoCondensed-Regular.ttf");
        roboto = Typeface.createFromAsset(getAssets(), "fonts/RobotoCondensed-Bold.ttf");

        textQuestionNr = (TextView)findViewById(R.id.textQuestionNr);
        textQuestionNr.setTypeface(robotoCondensed);

        textQuestion = (TextView)findViewById(R.id.textQuestion);
        textNext = (TextView)findViewById(R.id.textNext);
        // Next starts disabled and only enableNext turns it on, so the user has to touch the
        // slider before answering.
        textNext.setClickable(false);

        textSliderValue = (TextView)findViewById(R.id.textSliderValue);
        textSliderValue.setVisibility(View.INVISIBLE);

        imageReference = (ImageView)findViewById(R.id.imageReference);
        imageReference.setVisibility(View.INVISIBLE);

        seekBar = (SeekBar) findViewById(R.id.seekBar);
        // These are the intent values; populateQuestions sets max and progress again once the
        // question's options are known.
        seekBar.setMax(maxSeek);
        seekBar.setProgress(progressSeek);

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // When Progress value changed.
            @Override
            public void onProgressChanged(SeekBar seekBar, int progressValue, boolean fromUser) {
                // Progress is 0-based but shown 1-based, so progress 4 displays 5; nextClicked
                // stores the same plus-one value.
                textSliderValue.setText(Integer.toString(progressValue+1));
            }

            // Notification that the user has started a touch gesture.
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // A touch alone, even without moving the thumb, enables Next, so the starting
                // position can be submitted as the answer.
                enableNext();
                textSliderValue.setVisibility(View.VISIBLE);
            }

            // Notification that the user has finished a touch gesture
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                textSliderValue.setVisibility(View.INVISIBLE);
            }
        });


        textNext = (TextView)findViewById(R.id.textNext);
        textNext.setClickable(false);
        // Starts empty so the postcondition checks in nextClicked work for questions without
        // postconditions; loadOptions replaces it when the question has any.
        postconditions = new JSONArray();
    }

    /**
     * Clears the stored answers of this survey only when qID is "1", so a run that starts at the
     * first question begins with an empty array; this also happens when question 1 is reached
     * again by going back.
     */
    public void resetIfProceeds(){

        Context context = getApplicationContext();
        SharedPreferences sharedPref = context.getSharedPreferences("com.valterix.ganalana", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        try{
            if(qID.equals("1")){
                JSONArray initial = new JSONArray("[]");
                editor.putString("genericSurvey"+surveyID, initial.toString());
                editor.commit();
            }
        }
        catch(JSONException e){
            e.printStackTrace();
        }
    }



    /**
     * Decides from stored answers whether this question is skipped. An array of preconditions may
     * contain entries keyed outer_operator and inner_operator; other entries map a question id to
     * an expected value. An empty preconditions string fails to parse as a JSONObject, and the
     * caught exception leaves the result false.
     */
    public boolean getMustSkip(){

        Singleton.context = getApplicationContext();
        Context context = getApplicationContext();
        SharedPreferences sharedPref = context.getSharedPreferences("com.valterix.ganalana", Context.MODE_PRIVATE);
        boolean mustSkip = false;
        String	storedResponses = sharedPref.getString("genericSurvey"+surveyID, "[]");

        try{
            JSONArray inputArray = new JSONArray(storedResponses);
            // The presence of a bracket is the only test that picks the array form over the single
            // object form.
            if(preconditions.contains("[")){
                //Possibly many.
                JSONArray preconditionsArray = new JSONArray(preconditions);
                // Defaults used when the array has no operator entries: any matching condition is
                // enough, and values must be equal.
                String outerOperator = "OR";
                String innerOperator = "=";
                for(int i = 0; i < preconditionsArray.length(); i++){
                    // Only the first key of each object is looked at, so every precondition entry
                    // is expected to hold a single key.
                    if(preconditionsArray.getJSONObject(i).names().getString(0).equals("outer_operator")){
                        outerOperator = preconditionsArray.getJSONObject(i).getString("outer_operator");
                    }
                    if(preconditionsArray.getJSONObject(i).names().getString(0).equals("inner_operator")){
                        innerOperator = preconditionsArray.getJSONObject(i).getString("inner_operator");
                    }
                }
                // AND starts from true and can only be turned off; OR starts from false and can
                // only be turned on. A condition whose question has no stored answer changes
                // nothing, so AND with no matching answers at all still skips.
                if(outerOperator.equals("AND")){
                    mustSkip = true;
                }
                //Go through preconditionsarray.
                for(int i = 0; i < preconditionsArray.length(); i++){
                    //Go through inputArray.
                    for(int j = 0; j < inputArray.length(); j++){
                        // Example: preconditions [{"outer_operator":"AND"},{"3":"2"},{"4":"1"}]
                        // with stored answers 3 chosen "2" and 4 chosen "5" gives true after
                        // question 3 and false after question 4, so the question is shown.
                        if(inputArray.getJSONObject(j).getString("question_id").equals(preconditionsArray.getJSONObject(i).names().getString(0))){
                            //Found. Compare using inner_operator.
                            boolean iterationResult;
                            if(innerOperator.equals("=")){
                                iterationResult = inputArray.getJSONObject(j).getString("chosen").equals(preconditionsArray.getJSONObject(i).getString(preconditionsArray.getJSONObject(i).names().getString(0)));
                            }
                            else{
                                // Any inner operator other than "=" compares by substring, so an
                                // expected "1" also matches a chosen "10".
                                iterationResult = inputArray.getJSONObject(j).getString("chosen").contains(preconditionsArray.getJSONObject(i).getString(preconditionsArray.getJSONObject(i).names().getString(0)));
                            }
                            if(outerOperator.equals("OR")){
                                //If one of them is true, turn on true. Otherwise, keep as is.
                                if(mustSkip == true || iterationResult == true){
                                    mustSkip = true;
                                }
                                else{
                                    mustSkip = false;
                                }
                            }
                            else{
                                //If one of them is false, turn off. Otherwise, keep as is.
                                if(mustSkip == true && iterationResult == true){
                                    mustSkip = true;
                                }
                                else{
                                    mustSkip = false;
                                }
                            }
                        }
                    }
                }
            }
            else{
                //Single
                JSONObject preconditionsObject = new JSONObject(preconditions);
                // In the single object form each key is a question id; the question is skipped if
                // any stored answer equals its expected value, and questions without a stored
                // answer are ignored.
                Iterator<String> it = preconditionsObject.keys();
                while(it.hasNext()){
                    String questionID = it.next();
                    //Go through the stored responses.
                    String stored = getResponse(questionID);
                    if(!stored.equals("")){
                        if(stored.equals(preconditionsObject.getString(questionID))){
                            mustSkip = true;
                        }
                    }
                }
            }
        }
        catch(JSONException e){
            e.printStackTrace();
        }

        return mustSkip;
    }







    /**
     * Returns whether the question was skipped, so onCreate can stop its setup. When skipping, it
     * keeps moving back if this question was reached by going back; otherwise it sends the survey
     * when determineIfPenultimate is true and opens the next question otherwise. getMustSkip only
     * catches JSONException, so any other exception lands in the catch here and means no skip.
     */
    public boolean skipQuestionIfProceeds(){

        boolean proceeds;
        try{
            proceeds = getMustSkip();
        }
        catch(Exception e){
            e.printStackTrace();
            proceeds = false;
        }
        if(proceeds){
            if(comesFromBackButton){
                onBackPressed();
            }
            else{
                boolean penultimate = determineIfPenultimate();
                if(penultimate){
                    directSendSurvey();
                }
                else{
                    openNext();
                }
            }
        }
        return proceeds;
    }

    /**
     * Finds the highest q_order in the question list and reports whether qID equals it; for
     * q_order 1 to 5 and qID "5" it returns true. A non-numeric qID or a bad list gives false.
     */
    public boolean determineIfPenultimate(){
        boolean penultimate = false;

        try{
            JSONArray yourArray = new JSONArray(listOfQuestions);
            int lastQuestionID = 0;
            for(int i = 0; i < yourArray.length(); i++){
                int theID = yourArray.getJSONObject(i).getInt("q_order");
                if(theID > lastQuestionID){
                    lastQuestionID = theID;
                }
            }
            if(Integer.parseInt(qID) == lastQuestionID){
                penultimate = true;
            }
        }
        catch(Exception p){
            p.printStackTrace();
        }
        return penultimate;
    }


    /**
     * Sends the answers stored so far without adding one for this skipped question, as a normal
     * rather than early termination.
     */
    public void directSendSurvey(){
        Context context = getApplicationContext();
        Singleton.context = getApplicationContext();
        SharedPreferences sharedPref = context.getSharedPreferences("com.valterix.ganalana", Context.MODE_PRIVATE);
        String	storedResponses = sharedPref.getString("genericSurvey"+surveyID, "[]");
        JSONArray inputArray = new JSONArray();

        try{
            inputArray = new JSONArray(storedResponses);
            sendFilledSurvey(inputArray, false);
        }
        catch(Exception p){
            p.printStackTrace();
        }
    }





    /**
     * Returns the chosen value stored for the question id, or an empty string when there is none
     * or the stored text fails to parse. The loop does not stop at a match, so when a question was
     * answered more than once the latest entry wins.
     */
    public String getResponse(String questionID){

        String	result = "";
        Context context = getApplicationContext();
        SharedPreferences sharedPref = context.getSharedPreferences("com.valterix.ganalana", Context.MODE_PRIVATE);
        String	storedResponses = sharedPref.getString("genericSurvey"+surveyID, "[]");

        try{
            JSONArray questions = new JSONArray(storedResponses);
            for(int i = 0; i < questions.length(); i++){
                JSONObject thisQuestion = questions.getJSONObject(i);
                if(thisQuestion.getString("question_id").equals(questionID)){
                    result = thisQuestion.getString("chosen");
                }
            }
        }
        catch(JSONException e){
            e.printStackTrace();
        }
        return result;
    }



    /**
     * Same loading as loadOptions, but it matches the question by q_order only, formats the number
     * through getInfoForQuestionNr and reads no pre- or postconditions.
     */
    public void loadOptionsold(){

        try{
            questions = new JSONArray(listOfQuestions);
            numberOfResponses = 0;
            type = "regular";
            singleChoice = true;
            for(int i = 0; i < questions.length(); i++){
                JSONObject thisQuestion = questions.getJSONObject(i);
                if(thisQuestion.getString("q_order").equals(qID)){
                    type = thisQuestion.getString("type");
                    for(int x = 1; x <= 100; x++){
                        if(thisQuestion.has("response"+Integer.toString(x)) && !thisQuestion.getString("response"+Integer.toString(x)).equals("")){
                            numberOfResponses ++;
                        }
                    }
                    if(thisQuestion.getString("single_choice").equals("N")){
                        singleChoice = false;
                    }
                }
            }
            options = new String[numberOfResponses];
            for(int i = 0; i < questions.length(); i++){
                JSONObject thisQuestion = questions.getJSONObject(i);
                if(thisQuestion.getString("q_order").equals(qID)){
                    textQuestionNr.setText(getInfoForQuestionNr(Integer.parseInt(thisQuestion.getString("q_order")), questions.length()));
                    textQuestion.setText(thisQuestion.getString("survey_text"));
                    for(int x = 0; x < numberOfResponses; x++){
                        options[x] = thisQuestion.getString("response"+Integer.toString(x+1));
                    }
                }
            }
            //Find out if it should be animated picker or not.
            if(numberOfResponses > 9){
                type = "picker";
            }
        }
        catch(JSONException e){
            e.printStackTrace();
        }
    }




    /**
     * Makes two passes over the question list: the first finds the question for qID and counts its
     * responses to size options, the second fills options, the texts and the conditions. It runs
     * resetIfProceeds first, so answers are cleared before any precondition check reads them.
     */
    public void loadOptions(){

        try{
            resetIfProceeds();
            questions = new JSONArray(listOfQuestions);
            numberOfResponses = 0;
            type = "regular";
            singleChoice = true;
            preconditions = "";

            for(int i = 0; i < questions.length(); i++){
                JSONObject thisQuestion = questions.getJSONObject(i);
                String referenceID;
                // display_order lets the shown position differ from q_order. Example:
                // display_order "2" with q_order "5" matches qID "2", and the answer is then saved
                // under question_id "5" via qID_original_order.
                if(thisQuestion.has("display_order")){
                    referenceID = thisQuestion.getString("display_order");
                }
                else{
                    referenceID = thisQuestion.getString("q_order");
                }
                if(referenceID.equals(qID)){
                    if(thisQuestion.has("display_order")){
                        qID_original_order = thisQuestion.getString("q_order");
                    }
                    type = thisQuestion.getString("type");
                    // Counts every non-empty responseX from 1 to 100, while the second pass copies
                    // response1 through responseN in order, so both agree when the non-empty
                    // responses are numbered without gaps.
                    for(int x = 1; x <= 100; x++){
                        if(thisQuestion.has("response"+Integer.toString(x)) && !thisQuestion.getString("response"+Integer.toString(x)).equals("")){
                            numberOfResponses ++;
                        }
                    }
                    if(thisQuestion.getString("single_choice").equals("N")){
                        singleChoice = false;
                    }
                }
            }
            options = new String[numberOfResponses];
            for(int i = 0; i < questions.length(); i++){
                JSONObject thisQuestion = questions.getJSONObject(i);
                String referenceID;
                if(thisQuestion.has("display_order")){
                    referenceID = thisQuestion.getString("display_order");
                }
                else{
                    referenceID = thisQuestion.getString("q_order");
                }
                if(referenceID.equals(qID)){
                    if(thisQuestion.has("display_order")){
                        qID_original_order = thisQuestion.getString("q_order");
                    }
                    // Shows the position and the list length, for example "3/8"; this ignores the
                    // survey's progress_format.
                    textQuestionNr.setText(referenceID + "/" + Integer.toString(questions.length()));
                    textQuestion.setText(thisQuestion.getString("survey_text"));
                    for(int x = 0; x < numberOfResponses; x++){
                        options[x] = thisQuestion.getString("response"+Integer.toString(x+1));
                    }
                    // preconditions is only replaced by a non-empty value, so a question without
                    // one keeps the empty string and is never skipped.
                    if(thisQuestion.has("preconditions") && !thisQuestion.getString("preconditions").equals("")){
                        preconditions = thisQuestion.getString("preconditions");
                    }
                    if(thisQuestion.has("postconditions")){
                        getPostConditions(thisQuestion.getString("postconditions"));
                    }
                }
            }
            //Find out if it should be animated picker or not.
            if(numberOfResponses > 9){
                type = "picker";
            }
        }
        catch(JSONException e){
            e.printStackTrace();
        }
    }



    /**
     * Compares qID with the number of questions in the list, not with q_order, and labels the
     * button finish or next; itIsLastQuestion then decides in nextClicked whether to send or to
     * open the next question.
     */
    public void determineIfLastQuestion(){

        try{
            JSONArray yourArray = new JSONArray(listOfQuestions);
            if(Integer.parseInt(qID) == yourArray.length()){
                itIsLastQuestion = true;
                textNext.setText(getResources().getString(R.string.finish));
            }
            else{
                itIsLastQuestion = false;
                textNext.setText(getResources().getString(R.string.next));
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }



    /**
     * Looks up this question by q_order and, if it names a referenced_question, takes that
     * question's response1 as the media target and its type as the media type. The reference icon
     * becomes visible with a video icon when the type contains video, otherwise an image icon.
     */
    public void treatReferencedQuestion(){

        try{
            questions = new JSONArray(listOfQuestions);
            for(int i = 0; i < questions.length(); i++){
                JSONObject thisQuestion = questions.getJSONObject(i);
                if(thisQuestion.getString("q_order").equals(qID)){
                    if(thisQuestion.has("referenced_question")){
                        referenced_question = thisQuestion.getString("referenced_question");
                    }
                    else{
                        referenced_question = "";
                    }
                }
            }
            if(!referenced_question.equals("")){
                for(int i = 0; i < questions.length(); i++){
                    JSONObject thisQuestion = questions.getJSONObject(i);
                    if(thisQuestion.getString("q_order").equals(referenced_question)){
                        referenced_target = thisQuestion.getString("response1");
                        referenced_type	= thisQuestion.getString("type");
                        if(thisQuestion.getString("type").contains("video")){
                            imageReference.setImageResource(R.drawable.videoicon);
                        }
                        else{
                            imageReference.setImageResource(R.drawable.imageicon);
                        }
                        imageReference.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
        catch(JSONException e){
            e.printStackTrace();
        }
    }



    /**
     * Opens ViewerActivity with the media type and target that treatReferencedQuestion found.
     */
    public void referenceClicked(View v){

        Intent intent = new Intent(GenericSliderSurvey.this, ViewerActivity.class);
        intent.putExtra("type", referenced_type);
        intent.putExtra("url", referenced_target);
        startActivity(intent);
    }




    public void populateQuestions(){

        // The first option holds the slider size, the second one its initial position.
        if(options.length > 0 && Utils.isNumeric(options[0])){
            // Example: options "7" and "3" give max 6 and progress 3, so the slider offers 1 to 7
            // and starts at 4. Non-numeric or missing options keep the intent values.
            maxSeek = Integer.parseInt(options[0])-1;
        }
        if(options.length > 1 && Utils.isNumeric(options[1])){
            progressSeek = Integer.parseInt(options[1]);
        }

        seekBar.setMax(maxSeek);
        seekBar.setProgress(progressSeek);
    }





    /**
     * Besides the first slider touch, the two network listeners call this after a failed
     * submission so the user can try again.
     */
    public void enableNext(){

        textNext.setBackgroundResource(R.drawable.roundbutton_pink);
        textNext.setTextColor(Color.WHITE);
        textNext.setClickable(true);
    }





    /**
     * Saves the slider answer and decides what follows. Next is disabled first so repeated taps do
     * not submit twice while a request is running; the listeners enable it again on failure.
     */
    public void nextClicked(View v){

        textNext.setClickable(false);
        Context context = getApplicationContext();
        Singleton.context = getApplicationContext();
        SharedPreferences sharedPref = context.getSharedPreferences("com.valterix.ganalana", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        String	storedResponses = sharedPref.getString("genericSurvey"+surveyID, "[]");
        JSONArray inputArray = new JSONArray();
        chosenResponse = "";

        try{
            int chosenID = seekBar.getProgress();
            // Stores the 1-based value, so progress 0 is saved as "1".
            chosenResponse = Integer.toString(chosenID+1);
        }
        catch(Exception e){
            e.printStackTrace();
            chosenResponse = "";
        }

        //Store this. If it's not last question, it should open the next. If it's last, or anything else (such as sending data) happens.
        //Paste the response.
        try{
            inputArray = new JSONArray(storedResponses);
            JSONObject questionAndResponse = new JSONObject();
            // The timestamp is the device's local time in its default time zone.
            String timeStamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Calendar.getInstance().getTime());
            questionAndResponse.put("survey_id", surveyID);
            if(!qID_original_order.equals("")){
                questionAndResponse.put("question_id", qID_original_order);
            }
            else{
                questionAndResponse.put("question_id", qID);
            }
            questionAndResponse.put("chosen", chosenResponse);
            questionAndResponse.put("timestamp", timeStamp);
            questionAndResponse.put("type", type);
            // The answer is appended, not replaced, so going back and answering again leaves older
            // entries; eliminateDuplicates keeps only the latest before sending.
            inputArray.put(questionAndResponse);
            editor.putString("genericSurvey"+surveyID, inputArray.toString());
            editor.commit();
        }
        catch(Exception p){
            p.printStackTrace();
        }
        // Postconditions are checked on every question except the last, and on the last only when
        // some postcondition holds a URL. Example: a last question without URL postconditions goes
        // straight to the plain send at the bottom.
        if(!itIsLastQuestion || postconditions.toString().contains("http")){
            if(terminationForPostcondition()){
                redirectURL = getRedirectURL();
                // redirectURL is read before sending, so finishIt can store it once the server
                // confirms.
                sendFilledSurvey(inputArray, true);
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.earlyTermination), Toast.LENGTH_SHORT).show();
            }
            //If it's not last, it just opens the  next question.
            else if(!itIsLastQuestion){
                openNext();
            }
            //If it is last, and not ended early, it sends the survey.
            else{
                sendFilledSurvey(inputArray, false);
            }
        }
        //If it is last (and no early termination), it just sends the survey.
        else{
            sendFilledSurvey(inputArray, false);
        }
    }




    /**
     * Removes older duplicate answers, collects the token, user, survey, answers and both rewards,
     * and adds early_termination "Y" only when asked. A JsonObjectRequest with a body is sent by
     * Volley as POST; the reply goes to sendGenericSuccess and errors to globalFailure.
     */
    public void sendFilledSurvey(JSONArray inputArray, boolean earlyTermination){

        Map<String, String> params = new HashMap<String, String>();
        inputArray = eliminateDuplicates(inputArray);
        try{
            params.put("token", Singleton.getInstance().generateToken());
            params.put("username", User.getInstance().facebook_id);
            params.put("survey_id", surveyID);
            params.put("survey_data", inputArray.toString());
            params.put("lives_reward", Integer.toString(proprietaryLivesReward));
            params.put("money_reward", Integer.toString(proprietaryMoneyReward));

            if(earlyTermination){
                params.put("early_termination", "Y");
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }
        String sendURL = Constants.BASE_URL + "data_models/lana_save_generic_survey";
        JsonObjectRequest  submitObjReq = new JsonObjectRequest(sendURL, new JSONObject(params), sendGenericSuccess(), globalFailure());
        VolleyManager.getInstance(getApplicationContext()).getRequestQueue().add(submitObjReq);
    }





    /**
     * Keeps one entry per question_id. Example: answers q1 "2", q2 "5", q1 "3" give q1 "3" then q2
     * "5". The result runs in reverse order of storage, and an entry without question_id stops the
     * walk and returns what was collected so far.
     */
    public JSONArray eliminateDuplicates(JSONArray inputArray){

        JSONArray	result = new JSONArray();

        try{
            // Walk backwards so the latest answer for each question is kept.
            for(int i = inputArray.length()-1; i >= 0; i--){
                JSONObject iterationObject = inputArray.getJSONObject(i);
                boolean	found = false;
                for(int x = 0; x < result.length(); x++){
                    JSONObject deepObject = result.getJSONObject(x);
                    if(deepObject.getString("question_id").equals(iterationObject.getString("question_id"))){
                        found = true;
                    }
                }
                if(!found){
                    result.put(iterationObject);
                }
            }
        }
        catch(JSONException e){
            e.printStackTrace();
        }

        return result;
    }








    /**
     * Treats the reply as accepted only when its response field equals "OK"; otherwise it shows an
     * error and enables Next again. On success it appends surveyID to the doneSurvey array in
     * shared preferences, lets a default_redirect from the server replace any postcondition URL,
     * and calls finishIt.
     */
    private Response.Listener<JSONObject> sendGenericSuccess() {

        return new Response.Listener<JSONObject>(){
            @Override
            public void onResponse(JSONObject response) {
                try{
                    if(!response.get("response").equals("OK")){
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.somethingwentwrong), Toast.LENGTH_SHORT).show();
                        enableNext();
                    }
                    else{
                        Singleton.context = getApplicationContext();
                        Context context = getApplicationContext();
                        SharedPreferences sharedPref = context.getSharedPreferences("com.valterix.ganalana", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = sharedPref.edit();
                        //Indicate that it has been done, for not doing it again.
                        String	doneSurveys = sharedPref.getString("doneSurvey", "[]");
                        JSONArray doneArray = new JSONArray(doneSurveys);
                        doneArray.put(surveyID);
                        editor.putString("doneSurvey", doneArray.toString());
                        editor.commit();

                        if(response.has("default_redirect")){
                            redirectURL = response.getString("default_redirect");
                        }
                        finishIt();
                    }
                }
                catch(Exception e){
                    e.printStackTrace();
                }
            }
        };
    }









    /**
     * Sets flags for survey lives and for checking more surveys, and stores redirectURL for
     * opening only if it contains http. It then opens ComingupActivity and closes this question.
     */
    public void finishIt(){

        Context context = getApplicationContext();
        Singleton.context = getApplicationContext();
        SharedPreferences sharedPref = context.getSharedPreferences("com.valterix.ganalana", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean("needToGiveLivesForSurvey", true);
        editor.putBoolean("needToCheckMoreSurveys", true);
        if(redirectURL.contains("http")){
            //Set to open redirect.
            editor.putBoolean("needToOpenURL", true);
            editor.putString("urlToOpen", redirectURL);
        }
        editor.commit();

        Intent intent = new Intent(getApplicationContext(), ComingupActivity.class);
        startActivity(intent);
        finish();
    }











    public void adaptLayout(){
    }




    /**
     * Returns the last postcondition value that contains http. Stored answers only decide how many
     * times the postconditions are scanned, so with no stored answers the result is an empty
     * string.
     */
    public String getRedirectURL(){

        Singleton.context = getApplicationContext();
        Context context = getApplicationContext();
        SharedPreferences sharedPref = context.getSharedPreferences("com.valterix.ganalana", Context.MODE_PRIVATE);
        String	storedResponses = sharedPref.getString("genericSurvey"+surveyID, "[]");
        String	redirect = "";

        try{
            JSONArray inputArray = new JSONArray(storedResponses);
            for(int i = 0; i < inputArray.length(); i++){
                for(int x = 0; x < postconditions.length(); x++){
                    JSONObject activeConditionObject = (JSONObject) postconditions.get(x);
                    if(((JSONObject) inputArray.get(i)).getString("question_id").equals(activeConditionObject.names().getString(0))){
                        if(((JSONObject) inputArray.get(i)).getString("chosen").contains(activeConditionObject.getString(activeConditionObject.names().getString(0)))){
                            ((JSONObject) inputArray.get(i)).getString("question_id");
                        }
                    }
                    if(activeConditionObject.getString(activeConditionObject.names().getString(0)).contains("http")){
                        redirect = activeConditionObject.getString(activeConditionObject.names().getString(0));
                    }
                }
            }
        }
        catch(JSONException e){
            e.printStackTrace();
        }
        return redirect;
    }

    /**
     * On any network error it shows the connection message and enables Next so the same answers
     * can be resent.
     */
    private Response.ErrorListener globalFailure() {

        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.generalconnectionerror) + " globalFailure", Toast.LENGTH_SHORT).show();
                enableNext();
            }
        };
    }



    /**
     * Opens the question after this one. Since qID is 1-based, the next question sits at index qID
     * of the list, for example index 3 for qID "3". The activity is chosen from that question's
     * type, and GenericSurvey is kept when the type matches none or the lookup fails.
     * comesFromBackButton is not passed, so the next question treats the move as forward.
     */
    public void openNext(){

        Intent intent = new Intent(getApplicationContext(), GenericSurvey.class);
        try{
            JSONArray questions = new JSONArray(listOfQuestions);
            JSONObject questionObject = questions.getJSONObject(Integer.parseInt(qID));
            if(questionObject.has("type")){
                if(questionObject.getString("type").equals("grid") || questionObject.getString("type").equals("list")){
                    intent = new Intent(getApplicationContext(), GenericImageSurvey.class);
                }
                if(questionObject.getString("type").equals("open")){
                    intent = new Intent(getApplicationContext(), GenericOpenSurvey.class);
                }
                if(questionObject.getString("type").equals("slider")){
                    intent = new Intent(getApplicationContext(), GenericSliderSurvey.class);
                }
                if(questionObject.getString("type").contains("responseless")){
                    intent = new Intent(getApplicationContext(), GenericResponselessSurvey.class);
                    intent.putExtra("subtype", questionObject.getString("type"));
                }
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }
        intent.putExtra("surveyData", surveyData);
        intent.putExtra("listOfQuestions", listOfQuestions);
        // The next position is qID plus one, counted in list positions, not display_order or
        // q_order.
        intent.putExtra("qID", Integer.toString(Integer.parseInt(qID)+1));
        intent.putExtra("proprietaryLivesReward", proprietaryLivesReward).putExtra("proprietaryMoneyReward", proprietaryMoneyReward);
        startActivity(intent);
        finish();
        overridePendingTransition(R.animator.fade_in, R.animator.fade_out);
    }


    /**
     * From question 1 it leaves the survey for ComingupActivity. Otherwise it opens the previous
     * question at index qID minus 2, for example index 2 when qID is "4", chosen by that
     * question's type, and marks the move as coming from back. This uses the questions field,
     * which loadOptions has already filled.
     */
    @Override
    public void onBackPressed(){

        Intent intent;
        if(qID.equals("1")){
            intent = new Intent(getApplicationContext(), ComingupActivity.class);
        }
        else{
            intent = new Intent(GenericSliderSurvey.this, GenericSurvey.class);
            try{
                JSONObject questionObject = questions.getJSONObject(Integer.parseInt(qID)-2);
                if(questionObject.has("type")){
                    if(questionObject.getString("type").equals("grid") || questionObject.getString("type").equals("list")){
                        intent = new Intent(getApplicationContext(), GenericImageSurvey.class);
                    }
                    if(questionObject.getString("type").equals("open")){
                        intent = new Intent(getApplicationContext(), GenericOpenSurvey.class);
                    }
                    if(questionObject.getString("type").equals("slider")){
                        intent = new Intent(getApplicationContext(), GenericSliderSurvey.class);
                    }
                    if(questionObject.getString("type").contains("responseless")){
                        intent = new Intent(getApplicationContext(), GenericResponselessSurvey.class);
                        intent.putExtra("subtype", questionObject.getString("type"));
                    }
                }
            }
            catch(Exception e){
                e.printStackTrace();
            }
            intent.putExtra("surveyData", surveyData);
            intent.putExtra("listOfQuestions", listOfQuestions);
            intent.putExtra("qID", Integer.toString(Integer.parseInt(qID)-1));
            intent.putExtra("proprietaryLivesReward", proprietaryLivesReward).putExtra("proprietaryMoneyReward", proprietaryMoneyReward);
            intent.putExtra("comesFromBackButton", true);
        }
        startActivity(intent);
        finish();
        overridePendingTransition(R.animator.fade_in_right, R.animator.fade_out_right);
    }



    /**
     * Same behaviour as the system back button.
     */
    public void arrowClicked(View v){
        onBackPressed();
    }




    /**
     * Starts PopupDemoSurveyActivity on top of this question with a fixed explanatory text and
     * returnTo set to generic; this activity keeps running underneath.
     */
    public void openPopup(){

        Intent intent = new Intent(GenericSliderSurvey.this, PopupDemoSurveyActivity.class);
        String	 texttodisplay = "Participas voluntariamente a cambio de vidas o dinero. \n";
        texttodisplay += "Tus respuestas son confidenciales y no se recopilan correo, tel\u00e9fono, nombre o IP.\n";
        texttodisplay += "Te pedimos que pongas atenci\u00f3n y contestes de forma correcta y sincera para poder seguir calificando a futuras encuestas.";
        intent.putExtra("textToDisplay", texttodisplay);
        intent.putExtra("returnTo", "generic");
        startActivity(intent);
    }




    /**
     * With progress_format "percentage" it rounds actual over total as a percent, so 3 of 8 gives
     * 37.5 and shows "38%". Any other format, or no format, gives "3/8". Unparsable surveyData
     * gives an empty string.
     */
    public String getInfoForQuestionNr(int actual, int total){

        try{
            JSONObject surveyObject = new JSONObject(surveyData);
            if(surveyObject.has("progress_format")){
                if(surveyObject.getString("progress_format").equals("percentage")){
                    double	first = actual;
                    double	second = total;
                    double	final_percentage = ((first*100))/second;
                    try{
                        int entero = (int) Math.round(final_percentage);
                        return Integer.toString(entero)+"%";
                    }
                    catch(Exception e){
                        e.printStackTrace();
                    }
                }
                else{
                    return Integer.toString(actual) + "/" + Integer.toString(total);
                }
            }
            else{
                return Integer.toString(actual) + "/" + Integer.toString(total);
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }
        return "";
    }




    /**
     * True when any stored answer whose question_id equals a postcondition's key has a chosen
     * value containing that postcondition's value. Example: [{"2":"1"}] ends the survey for
     * question 2 answered "1", and also for "10", because the test is a substring match.
     */
    public boolean terminationForPostcondition(){

        Singleton.context = getApplicationContext();
        Context context = getApplicationContext();
        SharedPreferences sharedPref = context.getSharedPreferences("com.valterix.ganalana", Context.MODE_PRIVATE);
        String	storedResponses = sharedPref.getString("genericSurvey"+surveyID, "[]");
        boolean terminate = false;

        try{
            JSONArray inputArray = new JSONArray(storedResponses);
            for(int i = 0; i < inputArray.length(); i++){
                for(int x = 0; x < postconditions.length(); x++){
                    JSONObject activeConditionObject = (JSONObject) postconditions.get(x);
                    if(((JSONObject) inputArray.get(i)).getString("question_id").equals(activeConditionObject.names().getString(0))){
                        if(((JSONObject) inputArray.get(i)).getString("chosen").contains(activeConditionObject.getString(activeConditionObject.names().getString(0)))){
                            terminate = true;
                        }
                    }
                }
            }
        }
        catch(JSONException e){
            e.printStackTrace();
        }
        return terminate;
    }



    /**
     * Replaces postconditions with the parsed array, or with an empty array when the text is not a
     * valid JSON array, so the postcondition checks never see stale data.
     */
    public void getPostConditions(String postconditionString){

        try{
            postconditions = new JSONArray(postconditionString);
        }
        catch(JSONException e){
            postconditions = new JSONArray();
        }
    }


}
