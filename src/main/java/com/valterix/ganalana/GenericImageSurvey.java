/*
 * Shows one image-based survey question, as a grid or a single-column list, picked from a JSON
 * question list by the "qID" extra. It saves the picked option into a per-survey JSON array in
 * shared preferences, then either opens the screen for the next question or posts the collected
 * answers to the server. onCreate reads the intent extras and then runs showPopupIfProceeds,
 * prepareLayout, loadOptions and skipQuestionIfProceeds in that order; layout, last-question flag
 * and adapter are set up only if the question is not skipped. Preconditions skip a question based
 * on earlier answers, and postconditions can end the survey early with a redirect URL. The
 * preference key "genericSurvey" plus the survey id carries answers between question screens and
 * is emptied whenever question "1" loads.
 */
package com.valterix.ganalana;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.valterix.ganalana.Managers.VolleyManager;
import com.valterix.ganalana.Models.ProductCell;
import com.valterix.ganalana.Models.User;
import com.valterix.ganalana.globals.Constants;
import com.valterix.ganalana.globals.Singleton;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance shows a single question; moving forward or back finishes this activity and starts
 * a new one with qID one higher or lower.
 */
public class GenericImageSurvey extends AppCompatActivity {

    /**
     * Log tag used for the onCreate trace.
     */
    String tag = "Lana";

    ImageView imageReference;
    ImageView whiteSquare;
    TextView textNext;
    TextView textQuestion;
    TextView textQuestionNr;

    ArrayList<ProductCell> productsList;

    /**
     * One-based question number as a string, compared against each question's display_order, or
     * its q_order when display_order is absent; "1" marks the first question.
     */
    String qID;
    /**
     * Holds the question's q_order when it also has a display_order, otherwise "", and nextClicked
     * then stores it as question_id in place of qID.
     */
    String qID_original_order;
    Typeface robotoCondensed;
    Typeface roboto;

    GridView gridView;
    ProductArrayAdapter productAdapter;

    int numberOfResponses;
    String[] options;

    /**
     * Set to false when the question's single_choice is "N"; the grid click handler still allows
     * only one selected cell.
     */
    boolean singleChoice;

    String surveyData, surveyID;
    JSONArray questions;
    String listOfQuestions;

    int proprietaryMoneyReward, proprietaryLivesReward;

    NumberPicker picker;

    String type;

    /**
     * Caption of the last tapped cell; nextClicked writes it as the "chosen" value of the answer.
     */
    String chosenResponse;

    /**
     * True when qID equals the number of questions; it switches the Next label to the finish text
     * and steers nextClicked toward sending the survey.
     */
    boolean itIsLastQuestion;
    /**
     * When true, a skipped question triggers onBackPressed again instead of moving forward, so
     * skipping keeps the direction of travel.
     */
    boolean comesFromBackButton;

    String referenced_question;
    String referenced_type;
    String referenced_target;

    /**
     * Raw precondition text, either a JSON array or a JSON object; "" when the question has none.
     */
    String preconditions;
    /**
     * Array of single-key objects mapping a question_id to a value, read by
     * terminationForPostcondition and getRedirectURL.
     */
    JSONArray postconditions;

    /**
     * Reset to "" in onCreate, and later set from a matching postcondition or from the server's
     * default_redirect; finishIt stores it only if it contains "http".
     */
    String redirectURL;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(tag, "onCreate");
        setContentView(R.layout.activity_genericimagesurvey);

        // Each extra is read in its own try block, so a failure while reading one falls back to
        // that one's default without stopping the rest.
        try {
            listOfQuestions = getIntent().getStringExtra("listOfQuestions");
        }catch(Exception e){
            e.printStackTrace();
            listOfQuestions = "[]";
        }
        try {
            surveyData = getIntent().getStringExtra("surveyData");
            // surveyData must be a JSON object with survey_id and type; the survey-level type set
            // here is replaced by the question's own type in loadOptions.
            JSONObject surveyDataJson = new JSONObject(surveyData);
            surveyID = surveyDataJson.getString("survey_id");
            type = surveyDataJson.getString("type");
        }catch(Exception e){
            e.printStackTrace();
        }
        try {
            qID = getIntent().getStringExtra("qID");
        }catch(Exception e){
            e.printStackTrace();
            qID = "";
        }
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
            comesFromBackButton = getIntent().getBooleanExtra("comesFromBackButton", false);
        }catch(Exception e){
            e.printStackTrace();
            comesFromBackButton = false;
        }

        // Reset before loadOptions, so a question without display_order keeps "" and the string
        // checks in nextClicked and finishIt see a non-null value.
        qID_original_order = "";
        redirectURL = "";

        // Order matters: prepareLayout must find the text views before loadOptions writes into
        // them, and loadOptions must set preconditions before skipQuestionIfProceeds reads them.
        showPopupIfProceeds();
        prepareLayout();
        loadOptions();
        // A skipped question has already started another activity, so the grid is not built for
        // it.
        boolean mustSkip = skipQuestionIfProceeds();
        if(!mustSkip){
            adaptLayout();
            determineIfLastQuestion();
            populateQuestions();
        }
    }

    /**
     * Opens the disclosure popup whenever the "showSurveyPopup" preference is true; the flag is
     * only read here, not changed.
     */
    public void showPopupIfProceeds(){
        SharedPreferences pref = getApplicationContext().getSharedPreferences("com.valterix.ganalana", Context.MODE_PRIVATE);
        boolean showPopup = pref.getBoolean("showSurveyPopup", false);
        if(showPopup){
            openPopup();
        }
    }

    /**
     * Looks up the views and installs the grid's tap handler; it must run before loadOptions and
     * populateQuestions use those views.
     */
    public void prepareLayout(){
        robotoCondensed = Typeface.createFromAsset(getAssets(), "fonts/RobotoCondensed-Regular.ttf");
        roboto = Typeface.createFromAsset(getAssets(), "fonts/RobotoCondensed-Bold.ttf");
        textQuestionNr = (TextView) findViewById(R.id.textQuestionNr);
        textQuestionNr.setTypeface(robotoCondensed);
        textQuestion = (TextView) findViewById(R.id.textQuestion);
        picker = (NumberPicker) findViewById(R.id.pickerGeneric);
        textNext = (TextView) findViewById(R.id.textNext);
        textNext.setClickable(false);

        textNext = (TextView) findViewById(R.id.textNext);
        textNext.setClickable(false);

        whiteSquare = (ImageView) findViewById(R.id.whiteSquare);

        gridView = (GridView) findViewById(R.id.gridView);

        // Toggles the tapped cell and clears every other one, so at most one cell is selected and
        // Next is enabled only while a cell is selected. Example: with cell 0 selected, tapping
        // cell 2 selects 2, clears 0 and enables Next; tapping cell 2 again clears it and disables
        // Next.
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                TextView caption = (TextView) view.findViewById(R.id.textCaption);
                String capt = caption.getText().toString();
                ImageView background = (ImageView) view.findViewById(R.id.imageBgnd);
                // Paints the tapped row green at once; notifyDataSetChanged below then repaints
                // every row from its selected flag.
                background.setImageResource(R.drawable.roundbutton_qgreen);
                // Set from the caption on every tap, so after a deselection it still holds that
                // caption while Next stays disabled.
                chosenResponse = capt;
                final ProductCell pCell = productsList.get(position);
                if(pCell.selected){
                    pCell.selected = false;
                    disableNext();
                }else{
                    pCell.selected = true;
                    chosenResponse = pCell.caption;
                    enableNext();
                }
                // Puts the same cell back at the same index, so the list keeps its order and size.
                productsList.remove(position);
                productsList.add(position, pCell);

                // only one cell can stay selected
                for(int i=0; i<productsList.size(); i++){
                    if(i==position){

                    }else{
                        productsList.get(i).selected = false;
                    }
                }

                // The adapter holds this same list, so notifyDataSetChanged redraws the rows with
                // the updated selected flags.
                gridView.invalidate();
                productAdapter.notifyDataSetChanged();
            }
        });

        imageReference = (ImageView) findViewById(R.id.imageReference);
        imageReference.setVisibility(View.INVISIBLE);

        // Starts empty so questions without postconditions never end early and the "http" check in
        // nextClicked sees "[]".
        postconditions = new JSONArray();
    }

    /**
     * Works in two passes over the question list. The first finds the question whose
     * display_order, or q_order if it has none, equals qID; it reads its type and single_choice
     * and counts the non-empty response1 to response100 keys. The second pass builds options and
     * one ProductCell per response, reading responseN with imageN for N from 1 to the count. Any
     * JSON error is caught at the end, leaving whatever was built up to then.
     */
    public void loadOptions(){
        try {
            // Runs first so that question "1" starts from an empty answer list before any answer
            // is added.
            resetIfProceeds();
            questions = new JSONArray(listOfQuestions);
            productsList = new ArrayList<>();
            numberOfResponses = 0;
            singleChoice = true;
            preconditions = "";
            for(int i=0; i<questions.length(); i++){
                JSONObject question = questions.getJSONObject(i);
                String qDisplayOrder;
                if(question.has("display_order")){
                    qDisplayOrder = question.getString("display_order");
                }else{
                    qDisplayOrder = question.getString("q_order");
                }

                if(qDisplayOrder.equals(qID)){
                    if(question.has("display_order")){
                        qID_original_order = question.getString("q_order");
                    }

                    type = question.getString("type");

                    for(int j=1; j<=100; j++){
                        // An empty response string is not counted. Example: response1 to response4
                        // filled and response5 "" gives a count of 4.
                        if(question.has("response"+Integer.toString(j)) && !question.getString("response"+Integer.toString(j)).equals("")){
                            numberOfResponses++;
                        }
                    }
                    // getString throws when single_choice is missing, which aborts the load
                    // through the catch below.
                    if(question.getString("single_choice").equals("N")){
                        singleChoice = false;
                    }
                }
            }
            options = new String[numberOfResponses];
            for(int i=0; i<questions.length(); i++){
                JSONObject question = questions.getJSONObject(i);
                String orderNR;
                if(question.has("display_order")){
                    orderNR = question.getString("display_order");
                }else{
                    orderNR = question.getString("q_order");
                }

                if(orderNR.equals(qID)){

                    if(question.has("display_order")){
                        qID_original_order = question.getString("q_order");
                    }

                    // Uses the display position, not the original q_order, for the progress text.
                    textQuestionNr.setText(getInfoForQuestionNr(Integer.parseInt(orderNR), questions.length()));
                    textQuestion.setText(question.getString("survey_text"));
                    for(int j=0; j<numberOfResponses; j++){
                        // Relies on the filled responses being numbered response1 up to the
                        // counted total with no gaps, each with a matching image key.
                        options[j] = question.getString("response" + Integer.toString(j+1));
                        ProductCell pCell = new ProductCell();
                        pCell.caption = options[j];
                        pCell.product = question.getString("image" + Integer.toString(j+1));
                        productsList.add(pCell);
                    }
                    // An empty preconditions string is treated like a missing one and leaves
                    // preconditions as "".
                    if(question.has("preconditions") && !question.getString("preconditions").equals("")) {
                        preconditions = question.getString("preconditions");
                    }
                    if(question.has("postconditions")) {
                       getPostConditions(question.getString("postconditions"));
                    }
                }
            }

            // More than nine options turns the question into a picker. Example: 12 responses give
            // type "picker", while 9 keep the question's own type.
            if(numberOfResponses>9) type = "picker";
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * On question "1", replaces this survey's stored answers with an empty array, so a restarted
     * survey does not keep answers from an earlier run; commit writes synchronously before loading
     * continues.
     */
    public void resetIfProceeds(){
        SharedPreferences pref = getApplicationContext().getSharedPreferences("com.valterix.ganalana", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();

        JSONArray previousResults;

        try{
            if(qID.equals("1")){
                previousResults = new JSONArray("[]");
                edit.putString("genericSurvey"+surveyID, previousResults.toString());
                edit.commit();
            }
        }catch(JSONException e){
            e.printStackTrace();
        }
    }

    /**
     * Decides from stored answers whether this question should be skipped. An array precondition
     * holds single-key objects: "outer_operator" and "inner_operator" entries set the operators
     * (defaults "OR" and "="), and every other entry maps a question_id to a value. An object
     * precondition maps question ids to values and causes a skip if any stored answer equals its
     * value. With preconditions "", parsing as an object throws, the catch keeps false and nothing
     * is skipped.
     */
    public boolean getMustSkip(){
        boolean mustSkip = false;
        Singleton.context = getApplicationContext();
        Context context = getApplicationContext();
        SharedPreferences pref = context.getSharedPreferences("com.valterix.ganalana", Context.MODE_PRIVATE);
        String qPreviousResp = pref.getString("genericSurvey"+surveyID, "[]");
        try {
            JSONArray previousResults = new JSONArray(qPreviousResp);

            if(preconditions.contains("[")) {

                JSONArray conditions = new JSONArray(preconditions);

                String innerOperator = "=";
                String outerOperator = "OR";

                for (int i = 0; i < conditions.length(); i++) {
                    if (conditions.getJSONObject(i).names().getString(0).equals("outer_operator")) {
                        outerOperator = conditions.getJSONObject(i).getString("outer_operator");
                    }
                    if (conditions.getJSONObject(i).names().getString(0).equals("inner_operator")) {
                        innerOperator = conditions.getJSONObject(i).getString("inner_operator");
                    }
                }

                // AND starts from true and OR from false, so each checked condition can only clear
                // or set the result in turn.
                if (outerOperator.equals("AND")) {
                    mustSkip = true;
                } else {
                    mustSkip = false;
                }

                // Only conditions whose question has a stored answer affect the result. Example:
                // AND with {"2":"Yes"} and {"3":"No"}, and stored answers 2=Yes and 3=Maybe, gives
                // true and then false, so the question is shown.
                for (int i = 0; i < conditions.length(); i++) {
                    for (int j = 0; j < previousResults.length(); j++) {
                        if (previousResults.getJSONObject(j).getString("question_id").equals(conditions.getJSONObject(i).names().getString(0))) {
                            boolean equalConditionPassed = false;
                            // "=" requires the stored choice to equal the value exactly; any other
                            // inner operator only requires the stored choice to contain it.
                            if (innerOperator.equals("=")) {
                                if (previousResults.getJSONObject(j).getString("chosen").equals(conditions.getJSONObject(i).getString(conditions.getJSONObject(i).names().getString(0)))) {
                                    equalConditionPassed = true;
                                } else {
                                    equalConditionPassed = false;
                                }
                            } else {
                                if (previousResults.getJSONObject(j).getString("chosen").contains(conditions.getJSONObject(i).getString(conditions.getJSONObject(i).names().getString(0))))
                                    equalConditionPassed = true;
                            }
                            if (outerOperator.equals("OR")) {
                                if (mustSkip || equalConditionPassed) {
                                    mustSkip = true;
                                } else {
                                    mustSkip = false;
                                }
                            } else {
                                if (mustSkip && equalConditionPassed) {
                                    mustSkip = true;
                                } else {
                                    mustSkip = false;
                                }
                            }
                        }
                    }
                }
            }else{
                // Object form: {"2":"Yes"} skips this question when the stored answer for question
                // 2 is exactly "Yes"; an unanswered question gives "" and is ignored.
                JSONObject conditions = new JSONObject(preconditions);
                Iterator<String> keys = conditions.keys();

                while( keys.hasNext() ) {
                    String key = keys.next();
                    String response = getResponse(key);
                    if(!response.equals("")){
                        if(response.equals(conditions.getString(key))){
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

    /**
     * Exceptions from the precondition check count as not skipping. On a skip it goes back when
     * arriving from the back button; otherwise it sends the survey if determineIfPenultimate
     * holds, or else opens the next question.
     */
    public boolean skipQuestionIfProceeds(){
        boolean mustSkip = false;
        try {
            mustSkip = getMustSkip();
        }catch(Exception e){
            e.printStackTrace();
        }
        if(mustSkip){
            if(comesFromBackButton){
                onBackPressed();
            }else {
                if (determineIfPenultimate()) {
                    directSendSurvey();
                } else {
                    openNext();
                }
            }
        }
        return mustSkip;
    }

    /**
     * Returns true when qID equals the highest q_order in the list. Example: q_order values 1 to 6
     * and qID "6" give true. A parse error gives false.
     */
    public boolean determineIfPenultimate(){
        boolean isPenultimate = false;
        try{
            JSONArray questions = new JSONArray(listOfQuestions);
            int numberOfQuestions = 0;
            for(int i=0; i<questions.length(); i++){
                int question = questions.getJSONObject(i).getInt("q_order");
                if(question > numberOfQuestions) numberOfQuestions = question;
            }
            if(Integer.parseInt(qID) == numberOfQuestions) isPenultimate = true;

        } catch(Exception e){
            e.printStackTrace();
        }
        return isPenultimate;
    }

    /**
     * Sends the stored answers as they are, with no answer added for the skipped question and
     * without the early-termination flag.
     */
    public void directSendSurvey(){
        Context context = getApplicationContext();
        Singleton.context = getApplicationContext();
        SharedPreferences pref = context.getSharedPreferences("com.valterix.ganalana", Context.MODE_PRIVATE);

        String qPreviousResp = pref.getString("genericSurvey"+surveyID, "[]");

        JSONArray newResults = new JSONArray();
        try {
            boolean sendDirectly = false;
            newResults = new JSONArray(qPreviousResp);
            sendFilledSurvey(newResults, sendDirectly);
        } catch (Exception e) {
            e.printStackTrace();
        } // catch
    }

    /**
     * Returns the stored choice for the given question id, or "" when there is none; when the id
     * appears more than once, the later entry wins because the loop does not stop at the first
     * match.
     */
    public String getResponse(String qID){
        String response = "";
        Context context = getApplicationContext();
        SharedPreferences pref = context.getSharedPreferences("com.valterix.ganalana", Context.MODE_PRIVATE);

        String qPreviousResp = pref.getString("genericSurvey"+surveyID, "[]");
        try {
            JSONArray questions = new JSONArray(qPreviousResp);

            for(int i = 0; i< questions.length(); i++){
                JSONObject question = questions.getJSONObject(i);
                if(question.getString("question_id").equals(qID)) response = question.getString("chosen");
            } // forends

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return response;
    }

    /**
     * Older variant of loadOptions: it matches on q_order instead of display_order, shows the
     * progress as q_order/total, and sets no preconditions or postconditions.
     */
    public void loadOptionsOLD(){
        try {
            productsList = new ArrayList<>();
            questions = new JSONArray(listOfQuestions);
            numberOfResponses = 0;
            singleChoice = true;
            for(int i=0; i<questions.length(); i++){
                JSONObject question = questions.getJSONObject(i);
                String order;

                if(question.has("display_order")){
                    order = question.getString("display_order");
                }else{
                    order = question.getString("q_order");
                }

                if(question.getString("q_order").equals(qID)){
                    if(question.has("display_order")){
                        qID_original_order = question.getString("q_order");
                    }

                    type = question.getString("type");

                    for(int j=1; j<=100; j++){
                        if(question.has("response"+Integer.toString(j)) && !question.getString("response"+Integer.toString(j)).equals("")){
                            numberOfResponses++;
                        }
                    }
                    if(question.getString("single_choice").equals("N")){
                        singleChoice = false;
                    }
                }
            }
            options = new String[numberOfResponses];
            for(int i=0; i<questions.length(); i++){
                JSONObject question = questions.getJSONObject(i);
                if(question.getString("q_order").equals(qID)){

                    if(question.has("display_order")){
                        qID_original_order = question.getString("q_order");
                    }

                    textQuestionNr.setText(question.getString("q_order") + "/" + Integer.toString(questions.length()));
                    textQuestion.setText(question.getString("survey_text"));
                    for(int j=0; j<numberOfResponses; j++){
                        options[j] = question.getString("response" + Integer.toString(j+1));
                        ProductCell pCell = new ProductCell();
                        pCell.selected = false;
                        pCell.caption = question.getString("response" + Integer.toString(j+1));
                        pCell.product = question.getString("image"+Integer.toString(j+1));
                        productsList.add(pCell);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Compares qID with the length of the list, not with the highest q_order. Example: 8 questions
     * and qID "8" set the finish label; parse errors leave the flag and label unchanged.
     */
    public void determineIfLastQuestion(){
        try {
            JSONArray questions = new JSONArray(listOfQuestions);
            if(Integer.parseInt(qID) == questions.length()){
                itIsLastQuestion = true;
                textNext.setText(getResources().getString(R.string.finish));
            }else{
                itIsLastQuestion = false;
                textNext.setText(getResources().getString(R.string.next));
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Shows the options as picker values at indices 0 to length minus 1, only when loadOptions has
     * set type to "picker".
     */
    public void populatePicker(){
        if(type.equals("picker")){
            picker.setMinValue(0);
            picker.setMaxValue(options.length-1);
            picker.setDisplayedValues(options);
        }
    }

    public void adaptLayout(){
    }

    /**
     * "list" uses the list cell layout in one column; every other type, "picker" included, uses
     * the grid cell layout. When loadOptions failed before creating productsList, or type is null,
     * the exception is caught and only a toast is shown.
     */
    public void populateQuestions(){
        try {
            productsList.size();
            if (type.equals("list")) {
                productAdapter = new ProductArrayAdapter(getApplicationContext(), R.layout.cell_imagesurveylist, productsList);
                gridView.setNumColumns(1);
            }else{
                productAdapter = new ProductArrayAdapter(getApplicationContext(), R.layout.cell_imagesurvey, productsList);
            }
            gridView.setAdapter(productAdapter);
        }catch(Exception e){
            Toast.makeText(getApplicationContext(),"No hay pregunta cargada", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Turns the Next view pink and makes it tappable; called on selection and again after a failed
     * send so the user can retry.
     */
    public void enableNext(){
        textNext.setBackgroundResource(R.drawable.roundbutton_pink);
        textNext.setTextColor(Color.WHITE);
        textNext.setClickable(true);
    }

    /**
     * Greys out the Next view and stops taps on it.
     */
    public void disableNext(){
        textNext.setBackgroundResource(R.drawable.roundbutton_grey);
        textNext.setTextColor(0xFF9F9F9F);
        textNext.setClickable(false);
    }

    /**
     * Stops taps right away so a second tap cannot add a duplicate answer or send twice while a
     * request is pending; the failure handlers re-enable it.
     */
    public void nextClicked(View view){
        textNext.setClickable(false);

        Context context = getApplicationContext();
        Singleton.context = getApplicationContext();
        SharedPreferences pref = context.getSharedPreferences("com.valterix.ganalana", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();

        String qPreviousResp;

        // Appends the answer instead of replacing one, so going back and answering again stores
        // two entries for the same question; eliminateDuplicates keeps the later one at send time.
        qPreviousResp = pref.getString("genericSurvey"+surveyID, "[]");
        JSONObject newResult = new JSONObject();
        JSONArray newResults = new JSONArray();
        try {
            newResults = new JSONArray(qPreviousResp);
            newResult = new JSONObject();
            // Pattern formatting uses the device's default locale and time zone.
            String timeStamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Calendar.getInstance().getTime());
            newResult.put("survey_id", surveyID);
            if(!qID_original_order.equals("")){
                newResult.put("question_id", qID_original_order);
            }else{
                newResult.put("question_id", qID);
            }
            newResult.put("chosen", chosenResponse);
            newResult.put("timestamp", timeStamp);
            newResult.put("type", type);

            newResults.put(newResult);
            edit.putString("genericSurvey"+surveyID, newResults.toString());
            edit.commit();

        } catch (Exception e) {
            e.printStackTrace();
        } // catch

        boolean shouldEarlyTermination = false;
        boolean sendDirectly = false;
        // Last question with no "http" in the postconditions sends normally. Otherwise a matched
        // postcondition sends with early termination and a redirect, an unmatched one moves on
        // unless this is the last question, and the last question then sends normally.
        if(itIsLastQuestion && !postconditions.toString().contains("http")){
            //send request to the server
            sendDirectly = false;
            sendFilledSurvey(newResults, sendDirectly);

        }else{
            if(terminationForPostcondition()){
                redirectURL = getRedirectURL();
                shouldEarlyTermination = true;
                sendFilledSurvey(newResults, shouldEarlyTermination);

                Toast.makeText(getApplicationContext(),getResources().getString(R.string.earlyTermination),Toast.LENGTH_SHORT).show();
            } else if(!itIsLastQuestion) openNext();
            else {sendDirectly = false;sendFilledSurvey(newResults, sendDirectly);}
        }

    }

    /**
     * The boolean only adds early_termination "Y"; the answers are deduplicated first, and the
     * reply goes to sendGenericSuccess or globalFailure.
     */
    public void sendFilledSurvey(JSONArray surveyData, boolean earlyTermination){

        // The map becomes the JSON body; a failure while filling it is logged and the request is
        // still sent with the values already added.
        final Map<String, String> params = new HashMap<>();
        JSONArray noDuplicatesSurveyData = eliminateDuplicates(surveyData);
        try{
            params.put("token", Singleton.getInstance().generateToken());
            params.put("username", User.getInstance().facebook_id);
            params.put("survey_id", surveyID);
            params.put("survey_data", noDuplicatesSurveyData.toString());
            params.put("lives_reward", Integer.toString(proprietaryLivesReward));
            params.put("money_reward", Integer.toString(proprietaryMoneyReward));
            if(earlyTermination) params.put("early_termination", "Y");
        }catch(Exception e){
            e.printStackTrace();
        }

        String refreshURL = Constants.BASE_URL + "data_models/lana_save_generic_survey";
        JsonObjectRequest request = new JsonObjectRequest(refreshURL, new JSONObject(params), sendGenericSuccess(), globalFailure());
        VolleyManager.getInstance(getApplicationContext()).getRequestQueue().add(request);
    }

    /**
     * Walks from the newest entry to the oldest and keeps the first answer seen for each
     * question_id, so the result is newest-first. Example: [q1:A, q2:B, q1:C] gives [q1:C, q2:B].
     */
    public JSONArray eliminateDuplicates(JSONArray surveyData){
        JSONArray noDuplicatesSurveyData = new JSONArray();
        try {
            // walk backwards so the latest answer for each question is kept
            for (int i = surveyData.length()-1; i >= 0 ; i--) {
                JSONObject questionToAdd = surveyData.getJSONObject(i);
                boolean alreadyThere = false;
                for (int j = 0; j < noDuplicatesSurveyData.length(); j++) {
                    if(noDuplicatesSurveyData.getJSONObject(j).getString("question_id").equals(questionToAdd.getString("question_id"))){
                        alreadyThere = true;
                    }
                }
                if(!alreadyThere) noDuplicatesSurveyData.put(questionToAdd);
            }
        }catch(JSONException e){
            e.printStackTrace();
        }
        return noDuplicatesSurveyData;
    }

    /**
     * Treats the reply as successful only when its "response" field equals "OK"; otherwise it
     * shows an error and re-enables Next. A missing field throws and is only logged, so Next stays
     * disabled.
     */
    private Response.Listener<JSONObject> sendGenericSuccess() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    if(!response.get("response").equals("OK")){
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.somethingwentwrong), Toast.LENGTH_SHORT).show();
                        enableNext();
                    }else{
                        Context context = getApplicationContext();
                        Singleton.context = getApplicationContext();
                        SharedPreferences pref = context.getSharedPreferences("com.valterix.ganalana", Context.MODE_PRIVATE);
                        SharedPreferences.Editor edit = pref.edit();

                        String doneSurveyStr = "";
                        doneSurveyStr = pref.getString("doneSurvey","[]");
                        JSONArray doneSurveyArray = new JSONArray(doneSurveyStr);

                        // Adds the survey id to the "doneSurvey" list without checking whether it
                        // is already there.
                        doneSurveyArray.put(surveyID);

                        edit.putString("doneSurvey", doneSurveyArray.toString());

                        // A server default_redirect replaces any URL taken from a postcondition.
                        if(response.has("default_redirect")) redirectURL = response.getString("default_redirect");

                        edit.commit();

                        finishIt();

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
    }

    /**
     * Leaves flags in preferences for the screen that follows, stores the redirect only when it
     * contains "http", and then replaces this activity with ComingupActivity.
     */
    public void finishIt(){
        Context context = getApplicationContext();
        Singleton.context = getApplicationContext();
        SharedPreferences pref = context.getSharedPreferences("com.valterix.ganalana", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();

        edit.putBoolean("needToGiveLivesForSurvey", true);

        edit.putBoolean("needToCheckMoreSurveys", true);

        if(redirectURL.contains("http")) {
            edit.putBoolean("needToOpenURL", true);
            edit.putString("urlToOpen", redirectURL);
        }
        edit.commit();

        Intent i = new Intent(getApplicationContext(), ComingupActivity.class);
        startActivity(i);
        finish();
    }

    /**
     * The result depends only on which postcondition values contain "http": the last such value
     * wins, and it is checked once per stored answer. With no stored answers the loops never run
     * and "" is returned.
     */
    public String getRedirectURL(){
        String redirectURL = "";

        Singleton.context = getApplicationContext();
        SharedPreferences pref = getApplicationContext().getSharedPreferences("com.valterix.ganalana", Context.MODE_PRIVATE);

        String qPreviousResp = pref.getString("genericSurvey"+surveyID, "[]");
        try {
            JSONArray previousResults = new JSONArray(qPreviousResp);

            for (int i=0;i<previousResults.length();i++)
            {
                for (int j=0; j<postconditions.length(); j++)
                {
                    JSONObject postcondition = (JSONObject) postconditions.get(j);
                    if ((((JSONObject) previousResults.get(i)).getString("question_id")).equals(postcondition.names().getString(0))) {
                        if ((((JSONObject) previousResults.get(i)).getString("chosen")).contains(postcondition.getString(postcondition.names().getString(0)))) {
                            String qID_met = (((JSONObject) previousResults.get(i)).getString("question_id"));
                        }
                    }
                    if(postcondition.getString(postcondition.names().getString(0)).contains("http")){
                        redirectURL = postcondition.getString(postcondition.names().getString(0));
                    }
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return redirectURL;
    }

    /**
     * Any network or HTTP error shows a connection toast and re-enables Next so the same answers
     * can be sent again.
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
     * The question array is zero-based and qID one-based, so index qID is the next question.
     * Example: qID "3" reads the element at index 3 and starts it with qID "4". The activity class
     * follows that question's type, with GenericSurvey as the default when the type is missing,
     * unknown or unreadable.
     */
    public void openNext(){
        Intent i = new Intent(getApplicationContext(), GenericSurvey.class);
        try{
            JSONObject question = new JSONArray(listOfQuestions).getJSONObject(Integer.parseInt(qID));
            if(question.has("type")) {
                if (question.getString("type").equals("grid") || question.getString("type").equals("list")) {
                    i = new Intent(getApplicationContext(), GenericImageSurvey.class);
                }
                if (question.getString("type").equals("open")) {
                    i = new Intent(getApplicationContext(), GenericOpenSurvey.class);
                }
                if (question.getString("type").equals("slider")) {
                    i = new Intent(getApplicationContext(), GenericSliderSurvey.class);
                }
                // Any type containing "responseless" is passed on unchanged as the "subtype"
                // extra.
                if (question.getString("type").contains("responseless")) {
                    i = new Intent(getApplicationContext(), GenericResponselessSurvey.class);
                    i.putExtra("subtype", question.getString("type"));
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        i.putExtra("surveyData", surveyData);
        i.putExtra("listOfQuestions", listOfQuestions);
        i.putExtra("qID", Integer.toString(Integer.parseInt(qID)+1));
        i.putExtra("proprietaryLivesReward", proprietaryLivesReward).putExtra("proprietaryMoneyReward", proprietaryMoneyReward);
        startActivity(i);
        finish();
        overridePendingTransition(R.animator.fade_in, R.animator.fade_out);
    }

    /**
     * From question "1" it returns to ComingupActivity. Otherwise index qID-2 is the previous
     * question: qID "3" reads index 1 and opens it with qID "2" and comesFromBackButton set, so a
     * skipped question keeps moving back. Answers already stored are kept.
     */
    @Override
    public void onBackPressed(){
        Intent i;
        if(qID.equals("1")){
            i = new Intent(getApplicationContext(),ComingupActivity.class);
        }else{
            i = new Intent(this, GenericSurvey.class);
            try{
                // Uses the questions field that loadOptions parsed; if it is unset the exception
                // is caught and GenericSurvey is opened.
                JSONObject question = questions.getJSONObject(Integer.parseInt(qID)-2);
                if(question.has("type")) {
                    if (question.getString("type").equals("grid") || question.getString("type").equals("list")) {
                        i = new Intent(getApplicationContext(), GenericImageSurvey.class);
                    }
                    if (question.getString("type").equals("open")) {
                        i = new Intent(getApplicationContext(), GenericOpenSurvey.class);
                    }
                    if (question.getString("type").equals("slider")) {
                        i = new Intent(getApplicationContext(), GenericSliderSurvey.class);
                    }
                    if (question.getString("type").contains("responseless")) {
                        i = new Intent(getApplicationContext(), GenericResponselessSurvey.class);
                        i.putExtra("subtype", question.getString("type"));
                    }
                }
            }catch(Exception e){
                e.printStackTrace();
            }
            i.putExtra("surveyData", surveyData);
            i.putExtra("listOfQuestions", listOfQuestions);
            i.putExtra("qID", Integer.toString(Integer.parseInt(qID)-1));
            i.putExtra("proprietaryLivesReward", proprietaryLivesReward).putExtra("proprietaryMoneyReward", proprietaryMoneyReward);
            i.putExtra("comesFromBackButton", true);
        }
        startActivity(i);
        finish();
        overridePendingTransition(R.animator.fade_in_right, R.animator.fade_out_right);
    }

    public void arrowClicked(View view){
        onBackPressed();
    }

    /**
     * Starts the popup on top of this activity without waiting for a result, so the question keeps
     * loading underneath.
     */
    public void openPopup(){
        Intent i = new Intent(this, PopupDemoSurveyActivity.class);
        String textToDisplay = "";
        textToDisplay += "Participas voluntariamente a cambio de vidas o dinero. \n";
        textToDisplay += "Tus respuestas son confidenciales y no se recopilan correo, teléfono, nombre o IP.\n";
        textToDisplay += "Te pedimos que pongas atención y contestes de forma correcta y sincera para poder seguir calificando a futuras encuestas.";
        i.putExtra("textToDisplay", textToDisplay);
        i.putExtra("returnTo","generic");
        startActivity(i);
    }

    /**
     * Builds the progress label from surveyData's progress_format. Example: question 3 of 8 gives
     * "38%" for "percentage" (300/8.0 = 37.5, rounded) and "3/8" otherwise; if surveyData is not
     * valid JSON the result is "".
     */
    public String getInfoForQuestionNr(int currentQuestion, int maxQuestions){
        String infoForQuestionNr = "";
        try{
            JSONObject surveyDataJson = new JSONObject(surveyData);
            String progressFormat;
            if(surveyDataJson.has("progress_format")){
                progressFormat = surveyDataJson.getString("progress_format");
            }else{
                progressFormat = "";
            }
            if(progressFormat.equals("percentage")){
                double percentage = (currentQuestion * 100)/((double)maxQuestions);
                infoForQuestionNr = Integer.toString((int)Math.round(percentage))+"%";
            }else{
                infoForQuestionNr = Integer.toString(currentQuestion)+"/"+Integer.toString(maxQuestions);
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return infoForQuestionNr;
    }

    /**
     * Returns true when any stored answer for a postcondition's question contains that
     * postcondition's value. Example: [{"4":"No"}] with a stored answer "No" for question 4 gives
     * true.
     */
    public boolean terminationForPostcondition(){
        boolean terminationForPostcondition = false;
        JSONArray previousResults;

        Singleton.context = getApplicationContext();
        SharedPreferences pref = getApplicationContext().getSharedPreferences("com.valterix.ganalana", Context.MODE_PRIVATE);

        String qPreviousResp = pref.getString("genericSurvey"+surveyID, "[]");
        try {
            previousResults = new JSONArray(qPreviousResp);

            for(int i = 0; i< previousResults.length(); i++){
                for (int j=0; j<postconditions.length(); j++)
                {
                    JSONObject postcondition = (JSONObject) postconditions.get(j);
                    if((((JSONObject) previousResults.get(i)).getString("question_id")).equals(postcondition.names().getString(0))){
                        if((((JSONObject) previousResults.get(i)).getString("chosen")).contains(postcondition.getString(postcondition.names().getString(0)))){
                            terminationForPostcondition = true;
                        }
                    }
                }
            } // forends

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return terminationForPostcondition;
    }

    /**
     * A malformed or empty postconditions string yields an empty array, which turns off early
     * termination for this question.
     */
    public void getPostConditions(String stringPostconditions){
        try {
            postconditions = new JSONArray(stringPostconditions);
        } catch (JSONException e) {
            postconditions = new JSONArray();
        }
    }

    /**
     * Binds ProductCells to row views; it keeps the activity's own list, so selection changes made
     * in the click handler show after notifyDataSetChanged.
     */
    public class ProductArrayAdapter extends ArrayAdapter<ProductCell> {
        private Context context;
        private int layoutResourceId;
        private ArrayList<ProductCell> data = null;

        public ProductArrayAdapter(Context context, int layoutResourceId, ArrayList<ProductCell> data) {
            super(context, layoutResourceId, data);
            this.context = context;
            this.layoutResourceId = layoutResourceId;
            this.data = data;
        } // constructor ends

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            android.graphics.Typeface roboto = android.graphics.Typeface.createFromAsset(getAssets(), "fonts/Roboto-Regular.ttf");
            Typeface robotoCondensed = Typeface.createFromAsset(getAssets(), "fonts/RobotoCondensed-Bold.ttf");
            final ViewHolder holder;

            ProductCell pCell = getItem(position);

            if(convertView==null) {
                LayoutInflater inflater = LayoutInflater.from(getContext());
                convertView = inflater.inflate(layoutResourceId, parent, false);

                holder = new ViewHolder();
                holder.textCaption = (TextView) convertView.findViewById(R.id.textCaption);
                if(type.equals("list")){
                    holder.textCaption.setVisibility(View.INVISIBLE);
                }else{
                    holder.textCaption.setVisibility(View.VISIBLE);
                }
                holder.textCaption.setTypeface(roboto);
                holder.imageProduct = (ImageView) convertView.findViewById(R.id.imageProduct);
                holder.imageBgnd = (ImageView) convertView.findViewById(R.id.imageBgnd);

                convertView.setTag(holder);
            }else{
                holder = (ViewHolder) convertView.getTag();
            } // elseends

            holder.textCaption.setText(pCell.caption);
            // The cell's product string is loaded as an image location into the product view.
            Picasso.with(context).load(pCell.product).into(holder.imageProduct);
            // The background is set on every bind so recycled rows do not keep another cell's
            // highlight.
            if(pCell.selected){
                holder.imageBgnd.setImageResource(R.drawable.roundbutton_qgreen);
            }else{
                holder.imageBgnd.setImageResource(R.drawable.roundbutton_qgrey);
            }

            return convertView;
        } // getView ends

        @Override
        public int getCount() {
            // Returns 0 rows when the adapter has no list.
            if(data != null){
                return data.size();
            }
            return 0;
        } // getCount ends

        @Override
        public ProductCell getItem(int position) {
            return data.get(position);
        } // getItem ends

        @Override
        public long getItemId(int position) {
            // Uses the position as the row id, matching the index the tap handler uses.
            return position;
        } // getItemId ends

    } // Custom Product Array Adapter ends

    /**
     * Keeps a row's child views as its tag so getView does not look them up again.
     */
    public static class ViewHolder {

        TextView textCaption;
        ImageView imageProduct;
        ImageView imageBgnd;
    } // ViewHolder ends


}
