/*
 * Shows one question of a multi-question survey and records its answer. The question list and
 * survey data arrive as JSON strings in Intent extras, and qID gives the 1-based position of the
 * question to show. Each answer is appended to a JSON array in SharedPreferences under
 * "genericSurvey" plus surveyID, and preconditions and postconditions are checked against that
 * stored log. Moving forward or back launches a new activity for the neighbouring question with
 * qID one higher or lower and finishes this one. On the last question, or when a postcondition
 * matches, the log is deduplicated and posted with Volley; a reply of "OK" marks the survey done,
 * clears the log and opens ComingupActivity.
 */
package com.valterix.ganalana;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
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

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GenericSurvey extends AppCompatActivity {
    String tag = "Lana";

    float density;

    Typeface roboto, robotoCondensed;
    TextView textQuestion;
    TextView textNext;

    TextView text0;
    /**
     * One view per response option, created in adaptLayoutV2 for non-picker questions only.
     * Selection is stored in the views themselves: white text means selected and black means not,
     * and optionClicked and nextClickedV2 both read it back through getCurrentTextColor().
     */
    TextView[] arrayOfTextViews;
    NumberPicker picker;
    TextView textQuestionNr;
    RelativeLayout relLayoutMain;

    ImageView imageReference;
    /**
     * Set by treatReferencedQuestion: the referenced question's q_order, its response1 value
     * (opened as the URL) and its type, later passed to ViewerActivity.
     */
    String referenced_question, referenced_target, referenced_type;

    /**
     * Parsed from listOfQuestions in loadOptions and again in treatReferencedQuestion;
     * onBackPressed indexes into it by array position.
     */
    JSONArray questions;
    /**
     * Number of non-empty keys from response1 to response100 in the current question; it sizes
     * both options and arrayOfTextViews.
     */
    int numberOfResponses;
    String type, chosenResponse;
    boolean singleChoice;
    /**
     * lastIsOpen becomes true only when the question's last_is_open is "Y"; itIsLastQuestion is
     * set by determineIfLastQuestion and decides whether Next sends the survey or opens the next
     * question.
     */
    boolean lastIsOpen, itIsLastQuestion;

    String[] options;
    ImageView whiteSquare;
    EditText editOpenResponse;

    String surveyData;
    String surveyID;
    /**
     * When the matching question has a display_order, qID_original_order holds its q_order, and
     * answers are saved under that value instead of qID. preconditions holds either JSON array
     * text or JSON object text, and "" when there are none.
     */
    String qID, qID_original_order, listOfQuestions, preconditions;
    /**
     * Array of single-key objects mapping a question_id to an expected answer; a value containing
     * "http" is also used as a redirect URL.
     */
    JSONArray postconditions;
    int proprietaryMoneyReward;
    int proprietaryLivesReward;
    String redirectURL;
    /**
     * True when the previous screen was left by going back, so a question that must be skipped
     * keeps moving backwards instead of forwards.
     */
    boolean comesFromBackButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log. d(tag, "onCreate");
        setContentView(R.layout.activity_genericsurveyextended);
        try {
            listOfQuestions = getIntent().getStringExtra("listOfQuestions");
        } catch(Exception e){
            e.printStackTrace();
            listOfQuestions = "[]";
        }
        try {
            surveyData = getIntent().getStringExtra("surveyData");
            JSONObject dataObject = new JSONObject(surveyData);
            // surveyID comes from the survey_id field of surveyData and is the suffix of every
            // SharedPreferences key for this survey's answer log.
            surveyID = dataObject.getString("survey_id");
        } catch(Exception e){
            e.printStackTrace();
        }
        try {
            proprietaryMoneyReward = getIntent().getIntExtra("proprietaryMoneyReward", 0);
        } catch(Exception e){
            e.printStackTrace();
            proprietaryMoneyReward = 0;
        }
        try {
            proprietaryLivesReward = getIntent().getIntExtra("proprietaryLivesReward", 0);
        } catch(Exception e){
            e.printStackTrace();
            proprietaryLivesReward = 0;
        }
        try {
            qID = getIntent().getStringExtra("qID");
        } catch(Exception e){
            e.printStackTrace();
            qID  = "";
        }
        try {
            comesFromBackButton = getIntent().getBooleanExtra("comesFromBackButton",false);
        } catch(Exception e){
            e.printStackTrace();
            comesFromBackButton = false;
        }
        // Cleared before loadOptions so that qID_original_order is non-empty only when the
        // matching question has a display_order.
        qID_original_order = "";
        redirectURL = "";
        // The order matters: prepareLayout finds the views that loadOptions writes text into, and
        // loadOptions sets preconditions, type and options for every later step. When the question
        // is skipped, another activity has already been started, so the UI is not built.
        showPopupIfProceeds();
        prepareLayout();
        loadOptions();
        if  (!skipQuestionIfProceeds()){
            treatReferencedQuestion();
            adaptLayoutV2();
            determineIfLastQuestion();
            populatePicker();
            populateQuestionsV2();
        }
    }

    public void showPopupIfProceeds(){
        // The popup is started only when the showSurveyPopup flag is true; it defaults to false.
        // This activity keeps building its own screen underneath.
        SharedPreferences prefs = getApplicationContext().getSharedPreferences("com.valterix.ganalana", Context.MODE_PRIVATE);
        if(prefs.getBoolean("showSurveyPopup",false)){
            openPopup();
        }
    }

    public void resetIfProceeds(){
        SharedPreferences prefs = getApplicationContext().getSharedPreferences("com.valterix.ganalana", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        try {
            // Only the first question wipes the answer log, so each pass that starts at question 1
            // begins with an empty array; later questions append to what earlier ones saved.
            if(qID.equals("1")) {
                JSONArray surveyJSON = new JSONArray("[]");
                edit.putString("genericSurvey" + surveyID, surveyJSON.toString());
                // commit() writes synchronously, so the empty log is in place before loadOptions
                // and the precondition check read it.
                edit.commit();
            }
        }catch(JSONException e){
            e.printStackTrace();
        }
    }


    public boolean getMustSkip(){
        boolean mustSkip = false;
        Singleton.context = getApplicationContext();
        SharedPreferences prefs = getApplicationContext().getSharedPreferences("com.valterix.ganalana", Context.MODE_PRIVATE);
        String surveyLog = prefs.getString("genericSurvey"+surveyID,"[]");
        try {
            JSONArray surveyLogJSON = new JSONArray(surveyLog);
            // Two formats are accepted. Text containing "[" is an array of single-key objects:
            // operator objects set the combining rules, and the other objects map a question_id to
            // an expected answer. Any other text is parsed as one object whose keys are question
            // ids.
            if(preconditions.contains("[")){
                boolean tmp;
                JSONArray preconditionsUpdated = new JSONArray(preconditions);
                // "inner_operator" defaults to "=" and "outer_operator" to "OR" (AND | OR)
                String outerOper = "OR", innerOper = "=";
                // Operator objects are recognised by their first key only, so each object is
                // expected to hold a single key. Any inner_operator value other than "=" is
                // handled as a substring match.
                for (int i=0;i<preconditionsUpdated.length();i++){
                    if(preconditionsUpdated.getJSONObject(i).names().getString(0).equals("outer_operator")) {
                        outerOper  = preconditionsUpdated.getJSONObject(i).getString("outer_operator");
                    }
                    if(preconditionsUpdated.getJSONObject(i).names().getString(0).equals("inner_operator")){
                        innerOper = preconditionsUpdated.getJSONObject(i).getString("inner_operator");
                    }
                }
                // AND starts from true and OR from false, so a condition whose question has no
                // logged answer leaves the result unchanged. Example:
                // [{"3":"Yes"},{"5":"No"},{"outer_operator":"AND"}] with q3 "Yes" and q5 "Maybe"
                // gives true, then true, then false, so the question is shown.
                mustSkip = outerOper.equals("AND");
                for(int i=0;i<preconditionsUpdated.length();i++){
                    for(int j=0;j<surveyLogJSON.length();j++){
                        // Each condition is compared with every log entry carrying the same
                        // question_id, so a question logged twice adds two terms to the AND/OR
                        // fold.
                        if(surveyLogJSON.getJSONObject(j).getString("question_id").equals(preconditionsUpdated.getJSONObject(i).names().getString(0))){
                            if (innerOper.equals("=")) {
                                tmp = surveyLogJSON.getJSONObject(j).getString("chosen").equals(preconditionsUpdated.getJSONObject(i).getString(preconditionsUpdated.getJSONObject(i).names().getString(0)));
                            }else{ // it is "contains"
                                tmp = surveyLogJSON.getJSONObject(j).getString("chosen").contains(preconditionsUpdated.getJSONObject(i).getString(preconditionsUpdated.getJSONObject(i).names().getString(0)));
                            }
                            if(outerOper.equals("OR")){
                                mustSkip = mustSkip|tmp;
                            } else{ // "AND"
                                mustSkip = mustSkip&tmp;
                            }
                        }
                    }
                }
            }else{
                // Object format: the question is skipped if any key's logged answer equals the
                // given value (an OR). Example: {"2":"No"} skips when question 2 was answered
                // "No". An empty preconditions string fails to parse here, and the catch leaves
                // mustSkip false.
                JSONObject precondition = new JSONObject(preconditions);
                Iterator iter = precondition.keys();
                while(iter.hasNext()){
                    String key = (String) iter.next();
                    String answer = getResponse(key); // because it may have been skipped
                    // An empty answer means the question was never logged or was skipped, so that
                    // key cannot trigger a skip.
                    if(!answer.equals("")) {
                        if (answer.equals(precondition.getString(key))) {
                            mustSkip = true;
                        }
                    }
                }
            }
        }catch(JSONException e){
            e.printStackTrace();
        }
        return mustSkip;
    }


    /**
     * Returns whether the current question was skipped. onCreate relies on this to avoid building
     * a screen that has already been replaced.
     */
    public boolean skipQuestionIfProceeds(){
        boolean mustSkip = false;
        try{
            mustSkip = getMustSkip();
        } catch(Exception e){
            e.printStackTrace();
        }
        if(mustSkip){
            // Going back keeps going back, so a run of skipped questions is passed over in both
            // directions.
            if(comesFromBackButton){
                onBackPressed();
            } else{
                // When this is the question whose position equals the highest q_order, the survey
                // is sent straight away with the answers logged so far, and the skipped question
                // gets no entry.
                if(determineIfPenultimate()) directSendSurvey();
                else openNext();
            }
        }
        return mustSkip;
    }

    /**
     * Finds the highest q_order in the list and returns true when the numeric qID equals it. For
     * example, with q_orders 1 to 5 and qID "5" it returns true. Any parse failure returns false.
     */
    public boolean determineIfPenultimate(){
        boolean isPenultimate = false;
        try {
            JSONArray questionsJSON = new JSONArray(listOfQuestions);
            int maxOrder = 0, currentQuestionOrder;
            for(int i=0;i<questionsJSON.length();i++){
                currentQuestionOrder = questionsJSON.getJSONObject(i).getInt("q_order");
                if(currentQuestionOrder>maxOrder) maxOrder = currentQuestionOrder;
            }
            if(Integer.parseInt(qID)==maxOrder) isPenultimate = true;
        } catch(Exception e){
            e.printStackTrace();
        }
        return isPenultimate;
    }

    public void directSendSurvey(){
        Context context = getApplicationContext();
        Singleton.context = getApplicationContext(); SharedPreferences prefs = context.getSharedPreferences("com.valterix.ganalana", Context.MODE_PRIVATE);
        String surveyLog = prefs.getString("genericSurvey"+surveyID,"[]"); JSONArray surveyJSON = new JSONArray();
        try{
            surveyJSON = new JSONArray(surveyLog);
            // false means this send is not an early termination, so no early_termination parameter
            // is added.
            sendFilledSurvey(surveyJSON,false);
        } catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Scans the whole log and keeps overwriting msg, so if a question was answered more than once
     * the latest entry wins. Returns "" when nothing matches or the log fails to parse.
     */
    public String getResponse(String toFind){
        String msg = "";
        Context context = getApplicationContext();
        SharedPreferences prefs = context.getSharedPreferences("com.valterix.ganalana", Context.MODE_PRIVATE);
        String surveyLog = prefs.getString("genericSurvey"+surveyID,"[]"); JSONArray surveyJSON = new JSONArray();
        try {
            surveyJSON = new JSONArray(surveyLog);

            for(int i =0; i<surveyJSON.length();i++){
                JSONObject surveyObj = surveyJSON.getJSONObject(i);
                if(surveyObj.getString("question_id").equals(toFind)){
                    msg = surveyObj.getString("chosen");
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return msg;
    }

    public void prepareLayout(){
        Context context = getApplicationContext();
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // density converts dp values to pixels in adaptLayoutV2; for example, at density 2.0, 20
        // dp becomes 40 px.
        density = metrics.density;

        robotoCondensed = Typeface.createFromAsset(getAssets(),"fonts/RobotoCondensed-Regular.ttf");
        roboto = Typeface.createFromAsset(getAssets(),"fonts/RobotoCondensed-Bold.ttf");

        textQuestionNr = (TextView) findViewById(R.id.textQuestionNr);
        textQuestionNr.setTypeface(robotoCondensed);

        relLayoutMain = (RelativeLayout) findViewById(R.id.relLayoutMain);

        text0 = (TextView) findViewById(R.id.textR0Bgnd);
        textQuestion = (TextView) findViewById(R.id.textQuestion);
        picker = (NumberPicker) findViewById(R.id.pickerGeneric);
        textNext = (TextView) findViewById(R.id.textNext);
        textNext.setClickable(false);
        // Any movement of the picker counts as an answer and enables Next.
        picker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener(){
            @Override
            public void onValueChange(NumberPicker numberPicker, int oldValue, int newValue) {
                enableNext();
            }
        });
        textNext=(TextView) findViewById(R.id.textNext);
        textNext.setClickable(false);
        whiteSquare = (ImageView) findViewById(R.id.whiteSquare);
        editOpenResponse = (EditText) findViewById(R.id.editOpenResponse);
        // Kept hidden and disabled until adaptLayoutV2 turns it on for questions whose last option
        // is open text.
        editOpenResponse.setEnabled(false);
        editOpenResponse.setVisibility(View.INVISIBLE);
        imageReference = (ImageView) findViewById(R.id.imageReference);
        imageReference.setVisibility(View.INVISIBLE);
        // Starts as an empty array so terminationForPostcondition, getRedirectURL and
        // nextClickedV2 can iterate over it or call toString() when the question has no
        // postconditions.
        postconditions = new JSONArray();


        editOpenResponse.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) {
                // enable/disable the options
                if(s.toString().equals("")){
                    enableRest();
                }
                else{
                    disableRest();
                }
            }
        });

    }

    public void loadOptions(){
        try {
            // Runs before anything else reads the log, so the first question starts from an empty
            // log.
            resetIfProceeds();
            questions = new JSONArray(listOfQuestions);
            // Defaults used when no question matches qID: a "regular" single-choice question with
            // no options and no preconditions.
            numberOfResponses = 0; type = "regular"; singleChoice = true; preconditions = "";
            for(int i = 0; i <questions.length(); i++){
                JSONObject surveyObj = questions.getJSONObject(i);
                String orderTag = "";
                // A question matches when its display_order, or its q_order when it has none,
                // equals qID as a string.
                if(surveyObj.has("display_order")) orderTag = surveyObj.getString("display_order");
                else orderTag = surveyObj.getString("q_order");
                if(orderTag.equals(qID)){
                    if(surveyObj.has("display_order")) qID_original_order = surveyObj.getString("q_order");
                    type = surveyObj.getString("type");
                    // type, last_is_open and single_choice are read with getString, so a matching
                    // question that lacks any of them throws, and the catch stops loading at that
                    // point.
                    if(surveyObj.getString("last_is_open").equals("Y")){
                        lastIsOpen = true;
                    }
                    for(int j=1;j<=100;j++){
                        if(surveyObj.has("response" + Integer.toString(j))){
                            if(!surveyObj.getString("response" + Integer.toString(j)).equals("")){
                                numberOfResponses++;
                            }
                        }
                    }
                    if(surveyObj.getString("single_choice").equals("N")){
                        singleChoice = false;
                    }
                }
            }
            // A second pass is needed because options must be sized by the count from the first
            // pass. Options are then read from response1 up to responseN in order, so filled
            // responses are expected to start at response1 and have no gaps.
            options = new String[numberOfResponses];
            for(int i = 0; i <questions.length(); i++) {
                JSONObject surveyObj = questions.getJSONObject(i);
                String orderTag = "";
                if(surveyObj.has("display_order")) orderTag = surveyObj.getString("display_order");
                else orderTag = surveyObj.getString("q_order");
                if(orderTag.equals(qID)) {
                    if(surveyObj.has("display_order")) qID_original_order = surveyObj.getString("q_order");
                    // The progress label uses the question's position tag and the total number of
                    // questions in the list.
                    textQuestionNr.setText(getInfoForQuestionNr(Integer.parseInt(orderTag), questions.length()));
                    textQuestion.setText(surveyObj.getString("survey_text"));
                    for(int k=0;k<numberOfResponses;k++){
                        options[k] = surveyObj.getString("response" + Integer.toString(k+1));
                    }
                    if(surveyObj.has("preconditions")){
                        // An empty preconditions value is ignored, so preconditions stays "" and
                        // nothing is skipped by object parsing.
                        if(!surveyObj.getString("preconditions").equals("")){
                            preconditions = surveyObj.getString("preconditions");
                        }
                    }
                    if(surveyObj.has("postconditions")){
                        getPostConditions(surveyObj.getString("postconditions"));
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds either "nr/total" or a rounded percentage, depending on the survey's progress_format.
     * For example, nr 3 of 8 gives "3/8", or 3*100/8 = 37.5, which rounds to "38%". Any failure
     * returns "".
     */
    public String getInfoForQuestionNr(int nr, int totalNr){
        String msj = "";
        try {
            JSONObject dataObject = new JSONObject(surveyData);
            boolean isPercentage = false;
            if(dataObject.has("progress_format")){
                if(dataObject.getString("progress_format").equals("percentage")) isPercentage = true;
            }
            if(!isPercentage){
                msj = Integer.toString(nr) + "/" + Integer.toString(totalNr);
            } else{
                double pct = nr*100.0/totalNr;
                msj = Integer.toString((int) Math.round(pct)) + "%";
            }
        }catch(Exception e){
            msj = "";
            e.printStackTrace();
        }
        return msj;
    }

    public void treatReferencedQuestion(){
        try {
            questions = new JSONArray(listOfQuestions);
            String orderTag = "";
            // Unlike loadOptions, this matches the current question by q_order only, not by
            // display_order.
            for (int i = 0; i < questions.length(); i++) {
                JSONObject surveyObj = questions.getJSONObject(i);
                orderTag = surveyObj.getString("q_order");
                if(orderTag.equals(qID)) {
                    if(surveyObj.has("referenced_question")){
                        referenced_question = surveyObj.getString("referenced_question");
                    } else{
                        referenced_question = "";
                    }
                }
            }
            if(!referenced_question.equals("")) {
                for (int i = 0; i < questions.length(); i++) {
                    JSONObject surveyObj = questions.getJSONObject(i);
                    orderTag = surveyObj.getString("q_order");
                    if (orderTag.equals(referenced_question)) {
                        // The referenced question's response1 and type are stored for
                        // referenceClicked, and the icon is chosen by whether its type contains
                        // "video".
                        referenced_target = surveyObj.getString("response1"); // contains the URL
                        referenced_type = surveyObj.getString("type");
                        if (surveyObj.getString("type").contains("video")) {
                            imageReference.setImageResource(R.drawable.videoicon);
                        } else {
                            imageReference.setImageResource(R.drawable.imageicon);
                        }
                        imageReference.setVisibility(View.VISIBLE);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens ViewerActivity with the referenced media's type and URL as extras.
     */
    public void referenceClicked(View view){
        Intent videoScreen = new Intent(GenericSurvey.this, ViewerActivity.class);
        videoScreen.putExtra("type",referenced_type);
        videoScreen.putExtra("url",referenced_target);
        startActivity(videoScreen);
    }


    public void determineIfLastQuestion(){
        try {
            JSONArray questions = new JSONArray(listOfQuestions);
            // Compares qID with the number of questions, not with the highest q_order. For
            // example, with 6 questions and qID "6", Next reads "finish" and the answer is sent
            // instead of opening another question.
            if (Integer.parseInt(qID) == questions.length()) {
                itIsLastQuestion = true;
                textNext.setText(getResources().getString(R.string.finish));
            } else{
                itIsLastQuestion = false;
                textNext.setText(getResources().getString(R.string.next));
            }
        } catch(Exception e){
            e.printStackTrace();
        }
    }

    public void populatePicker(){
        // The picker shows options by index from 0 to length-1, and nextClickedV2 maps
        // picker.getValue() back into options with the same index.
        if(type.equals("picker")) {
            picker.setMinValue(0);
            picker.setMaxValue(options.length - 1);
            picker.setDisplayedValues(options);
        }
    }

    public void adaptLayoutV2(){
        RelativeLayout.LayoutParams lpNext = (RelativeLayout.LayoutParams) textNext.getLayoutParams();
        RelativeLayout.LayoutParams lpR7 = (RelativeLayout.LayoutParams) whiteSquare.getLayoutParams();
        RelativeLayout.LayoutParams lpOpenAnswer = (RelativeLayout.LayoutParams) editOpenResponse.getLayoutParams();

        // Picker questions reuse the layout's picker, align whiteSquare's bottom with it and hide
        // text0. Every other type builds option views from text0's layout parameters.
        if(type.equals("picker")){
            picker.setVisibility(View.VISIBLE);
            picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS); // avoids opening the keyboard
            lpR7.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.pickerGeneric);
            whiteSquare.setLayoutParams(lpR7);
            text0.setVisibility(View.INVISIBLE);
        } else {

            arrayOfTextViews = new TextView[numberOfResponses];

            for (int i = 0; i < numberOfResponses; i++) {
                RelativeLayout.LayoutParams lpNewTV = Utils.copyLayout((RelativeLayout.LayoutParams) (text0.getLayoutParams()));
                TextView newTextView = new TextView(getApplicationContext());
                // Generated ids are needed because each new view is placed BELOW the previous one
                // by id; the first view keeps text0's original placement.
                newTextView.setId(View.generateViewId());
                if (i > 0) lpNewTV.addRule(RelativeLayout.BELOW, arrayOfTextViews[i - 1].getId());
                lpNewTV.leftMargin = (int) (20 * density);
                lpNewTV.rightMargin = (int) (20 * density);
                lpNewTV.topMargin = (int) (10 * density);
                lpNewTV.bottomMargin = (int) (10 * density);
                // Sizes are given in dp and scaled by density; for example, 349 dp at density 3.0
                // is 1047 px wide.
                lpNewTV.width = (int) (349 * density);
                lpNewTV.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
                lpNewTV.addRule(RelativeLayout.RIGHT_OF, 15);
                newTextView.setBackground(getResources().getDrawable(R.drawable.roundbutton_qgrey));
                newTextView.setPadding((int) (10 * density), (int) (9 * density), (int) (10 * density), (int) (9 * density));
                newTextView.setTextColor(getResources().getColor(R.color.black));
                newTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                newTextView.setLayoutParams(lpNewTV);
                newTextView.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        optionClicked(v);
                    }
                });
                arrayOfTextViews[i] = newTextView;
                relLayoutMain.addView(newTextView);
            }

            // set the white square to the position
            RelativeLayout.LayoutParams lpR7Fixed = (RelativeLayout.LayoutParams) whiteSquare.getLayoutParams();
            // whiteSquare is stretched down to the last option. With no options, an "open"
            // question hides both the template and the square.
            if (numberOfResponses > 0) lpR7Fixed.addRule(RelativeLayout.ALIGN_BOTTOM, arrayOfTextViews[arrayOfTextViews.length - 1].getId());
            else {
                // for the open questions
                if(type.equals("open")){
                    text0.setVisibility(View.INVISIBLE);
                    whiteSquare.setVisibility(View.INVISIBLE);
                }
            }
            whiteSquare.setLayoutParams(lpR7Fixed);

            // For questions whose last option is open text, the text field goes under the last
            // option at the same width. Next is enabled right away, so the question can be
            // submitted without picking an option.
            if(lastIsOpen){
                editOpenResponse.setVisibility(View.VISIBLE);
                editOpenResponse.setEnabled(true);
                lpOpenAnswer.addRule(RelativeLayout.BELOW, arrayOfTextViews[arrayOfTextViews.length - 1].getId());
                lpOpenAnswer.addRule(RelativeLayout.ALIGN_LEFT, arrayOfTextViews[arrayOfTextViews.length - 1].getId());
                lpOpenAnswer.addRule(RelativeLayout.ALIGN_RIGHT, arrayOfTextViews[arrayOfTextViews.length - 1].getId());
                lpOpenAnswer.topMargin = (int) (10 * density);
                lpOpenAnswer.bottomMargin = (int) (10 * density);
                editOpenResponse.setLayoutParams(lpOpenAnswer);
                lpR7.addRule(RelativeLayout.ALIGN_BOTTOM, editOpenResponse.getId());
                whiteSquare.setLayoutParams(lpR7);
                enableNext();
            }

        }
        lpNext.topMargin = (int)(20*density);
        lpNext.bottomMargin = (int)(20*density);
        lpNext.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
        // In both branches Next sits below whiteSquare, so it follows whatever content the square
        // was aligned to.
        lpNext.addRule(RelativeLayout.BELOW, whiteSquare.getId());

        textNext.setLayoutParams(lpNext);

    }

    /**
     * Resets every option to the unselected look. Because selection is read from the text colour,
     * this also clears the selection, not just the clickability.
     */
    public void disableRest(){
        for(int i=0;i<arrayOfTextViews.length;i++){
            arrayOfTextViews[i].setBackgroundResource(R.drawable.roundbutton_qgrey);
            arrayOfTextViews[i].setTextColor(Color.BLACK);
            arrayOfTextViews[i].setClickable(false);
        }
    }

    /**
     * Only restores clickability; options cleared by disableRest stay unselected.
     */
    public void enableRest(){
        for(int i=0;i<arrayOfTextViews.length;i++){
            arrayOfTextViews[i].setClickable(true);
        }
    }

    /**
     * Single choice selects the clicked option and deselects the rest; multiple choice toggles
     * only the clicked one. Next is then enabled only while at least one option has white text.
     * For example, in multiple choice, clicking A enables Next and clicking A again disables it.
     */
    public void optionClicked(View view){
        if(singleChoice) {
            // turn off all other options and turn on that that was clicked
            for (int i = 0; i < arrayOfTextViews.length; i++) {
                if (arrayOfTextViews[i].getId() == view.getId()) {
                    arrayOfTextViews[i].setBackgroundResource(R.drawable.roundbutton_qolive);
                    arrayOfTextViews[i].setTextColor(Color.WHITE);
                } else {
                    arrayOfTextViews[i].setBackgroundResource(R.drawable.roundbutton_qgrey);
                    arrayOfTextViews[i].setTextColor(Color.BLACK);
                }
            }
        }else{
            for (int i = 0; i < arrayOfTextViews.length; i++) {
                if (arrayOfTextViews[i].getId() == view.getId()) {
                    if(arrayOfTextViews[i].getCurrentTextColor()==Color.WHITE) {
                        arrayOfTextViews[i].setTextColor(Color.BLACK);
                        arrayOfTextViews[i].setBackgroundResource(R.drawable.roundbutton_qgrey);
                    }else{
                        arrayOfTextViews[i].setTextColor(Color.WHITE);
                        arrayOfTextViews[i].setBackgroundResource(R.drawable.roundbutton_qolive);
                    }
                }
            }
        }
        // enable next if any option is selected (white text)
        boolean anyWhite = false;
        for(int i=0;i<arrayOfTextViews.length;i++){
            if(arrayOfTextViews[i].getCurrentTextColor()==Color.WHITE){
                anyWhite = true;
            }
        }
        if(anyWhite){
            enableNext();
        }else{
            disableNext();
        }
    }


    public void populateQuestionsV2(){
        try{
            // Texts are assigned by index, so options[i] goes on the i-th stacked view created in
            // adaptLayoutV2.
            for(int i =0; i<options.length;i++){
                arrayOfTextViews[i].setText(options[i]);
            }
        } catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Next is usable only while clickable, and nextClickedV2 turns that off at once, so only the
     * network callbacks or a new selection turn it back on.
     */
    public void enableNext(){
        textNext.setBackgroundResource(R.drawable.roundbutton_pink);
        textNext.setTextColor(Color.WHITE);
        textNext.setClickable(true);
    }

    public void disableNext(){
        textNext.setBackgroundResource(R.drawable.roundbutton_grey);
        textNext.setTextColor(0xFF9f9f9f);
        textNext.setClickable(false);
    }

    public void nextClickedV2(View view){
        textNext.setClickable(false); // avoids double clicking
        // save response locally
        Context context = getApplicationContext();
        Singleton.context = getApplicationContext(); SharedPreferences prefs = context.getSharedPreferences("com.valterix.ganalana", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        String surveyLog = prefs.getString("genericSurvey"+ surveyID,"[]"); JSONArray surveyJSON = new JSONArray();

        if(type.equals("picker")){
            // A picker question always yields exactly one answer: the option at the picker's
            // current index.
            chosenResponse = options[picker.getValue()]; // only one
        }
        if(!type.equals("picker")){
            chosenResponse = "";
            // get all the ones that are positive
            for(int i=0;i<arrayOfTextViews.length;i++){
                if(arrayOfTextViews[i].getCurrentTextColor()==Color.WHITE){
                    // Multiple choice puts a tab before each selected text, so A and C selected
                    // give "\tA\tC". Single choice keeps the selected option's text.
                    if(!singleChoice) {
                        // multiple choice case
                        chosenResponse = chosenResponse + "\t" + arrayOfTextViews[i].getText().toString();
                    } else{
                        chosenResponse = arrayOfTextViews[i].getText().toString();
                    }
                }
            }
        }
        // Non-empty open text replaces any option-based answer; disableRest has already cleared
        // the selection while text is present.
        if(lastIsOpen){
            if(editOpenResponse.length()>0){
                chosenResponse = editOpenResponse.getText().toString();
            }
        }

        try {
            // The entry is appended, not replaced, so revisiting a question adds a second entry;
            // eliminateDuplicates keeps the newest one when the log is sent.
            surveyJSON = new JSONArray(surveyLog);
            JSONObject obj = new JSONObject();
            final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
            DateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT);
            Calendar cal = Calendar.getInstance();
            // The timestamp is device-local time in the pattern above, for example "2000-01-31
            // 13:05:09".
            String timeStamp =  dateFormat.format(cal.getTime());
            obj.put("survey_id",surveyID);
            // Answers are keyed by the original q_order when the question has a display order, so
            // preconditions and postconditions refer to q_order values.
            if(!qID_original_order.equals("")){
                obj.put("question_id",qID_original_order);
            } else{
                obj.put("question_id",qID);
            }
            obj.put("chosen",chosenResponse);
            obj.put("timestamp",timeStamp);
            obj.put("type",type);
            surveyJSON.put(obj);
            edit.putString("genericSurvey"+surveyID,surveyJSON.toString());
            edit.commit();
        } catch(Exception e){
            e.printStackTrace();
        }

        // The last question is sent directly unless some postcondition contains "http". Otherwise
        // the whole log is checked against the postconditions, and a match ends the survey early
        // with a redirect; no match opens the next question or sends on the last one.
        if(itIsLastQuestion&&!postconditions.toString().contains("http")){
            sendFilledSurvey(surveyJSON,false);
        } else{
            if(terminationForPostcondition()){
                redirectURL = getRedirectURL();
                sendFilledSurvey(surveyJSON,true);
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.earlyTermination), Toast.LENGTH_SHORT).show();
            } else {
                if (!itIsLastQuestion) openNext();
                else sendFilledSurvey(surveyJSON,false);
            }
        }

    }

    /**
     * Posts the deduplicated log together with the rewards to the save endpoint. early_termination
     * is sent as "Y" only for an early end and is left out otherwise. The reply is handled
     * asynchronously by sendGenericSuccess or globalFailure.
     */
    public void sendFilledSurvey(JSONArray filledSurvey, boolean early_termination) {
        //for each question, add the response, including open response when necessary
        //Send it to the server. When getting a success, clear the survey_data SharedPreferences
        Map<String, String> params = new HashMap<String, String>();
        filledSurvey = eliminateDuplicates(filledSurvey);
        try {
            params.put("token", Singleton.getInstance().generateToken());
            params.put("username", User.getInstance().facebook_id);
            params.put("survey_id", surveyID);
            params.put("survey_data",filledSurvey.toString());
            params.put("lives_reward", Integer.toString(proprietaryLivesReward));
            params.put("money_reward", Integer.toString(proprietaryMoneyReward));
            if(early_termination) params.put("early_termination", "Y");
        } catch (Exception e) {
            e.printStackTrace();
        }
        String BASE_URL = Constants.BASE_URL + "data_models/";
        String SAVE_GENERIC_URL = BASE_URL + "lana_save_generic_survey";
        // Volley's JsonObjectRequest sends a POST when a body object is given, with the params map
        // serialised as a JSON body.
        JsonObjectRequest request = new JsonObjectRequest(SAVE_GENERIC_URL, new JSONObject(params), sendGenericSuccess(), globalFailure());
        VolleyManager.getInstance(getApplicationContext()).getRequestQueue().add(request);
    }

    /**
     * Walks the log from newest to oldest and keeps the first entry seen for each question_id, so
     * the latest answer wins and the result is in reverse order. For example, [q1 "A", q2 "B", q1
     * "C"] becomes [q1 "C", q2 "B"]. On a JSON error, what was built so far is returned.
     */
    public JSONArray eliminateDuplicates(JSONArray filledSurvey){
        // need to eliminate duplicates, the older ones.
        JSONArray filledSurveyNoDuplicates = new JSONArray();
        try {
            int position = filledSurvey.length();
            JSONObject questionObject;
            boolean alreadyInAnswers;
            for (int i = position-1; i>= 0; i--) {
                questionObject = filledSurvey.getJSONObject(i);
                alreadyInAnswers = false;
                for (int j = 0; j < filledSurveyNoDuplicates.length(); j++) {
                    if (filledSurveyNoDuplicates.getJSONObject(j).getString("question_id").equals(questionObject.getString("question_id"))) {
                        alreadyInAnswers = true;
                    }
                }
                if(!alreadyInAnswers) filledSurveyNoDuplicates.put(questionObject);
            }
        }catch(JSONException e){
            e.printStackTrace();
        }
        return filledSurveyNoDuplicates;
    }

    private Response.Listener<JSONObject> sendGenericSuccess() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // Any reply other than "OK" re-enables Next so the same log can be sent again;
                    // a reply without a "response" key throws and is only logged.
                    if(!response.get("response").equals("OK")) {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.somethingwentwrong), Toast.LENGTH_SHORT).show();
                        enableNext(); //  if there is an error, then let it be submitted again
                    } else{
                        Context context = getApplicationContext();
                        Singleton.context = getApplicationContext(); SharedPreferences prefs = context.getSharedPreferences("com.valterix.ganalana", Context.MODE_PRIVATE);
                        SharedPreferences.Editor edit = prefs.edit();
                        String doneSurveysString = prefs.getString("doneSurvey","[]"); JSONArray doneSurveysJSON = new JSONArray(doneSurveysString);
                        // surveyID is appended to the doneSurvey list, and this survey's answer
                        // log is reset to an empty array in the same commit.
                        doneSurveysJSON.put(surveyID); // add the survey to the list of done ones
                        edit.putString("doneSurvey",doneSurveysJSON.toString());
                        //  clear the cache of genericSurvey + surveyID content from SharedPrefs
                        edit.putString("genericSurvey"+surveyID, "[]");
                        edit.commit();
                        // A default_redirect from the server replaces any redirect URL taken from
                        // the postconditions.
                        if(response.has("default_redirect")){
                            redirectURL = response.getString("default_redirect");
                        }
                        finishIt();
                    }
                }catch(Exception e){e.printStackTrace();}
            }
        };
    }

    /**
     * Leaves flags that ComingupActivity or others can act on, then replaces this screen with
     * ComingupActivity.
     */
    public void finishIt(){
        // add the flags for notifications and giving lives
        Context context = getApplicationContext(); Singleton.context = getApplicationContext();
        SharedPreferences prefs = context.getSharedPreferences("com.valterix.ganalana", MODE_PRIVATE); SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean("needToGiveLivesForSurvey",true);
        edit.putBoolean("needToCheckMoreSurveys",true);
        // A URL is stored only when redirectURL contains "http"; an empty redirect sets no URL
        // flag.
        if(redirectURL.contains("http")) {
            edit.putBoolean("needToOpenURL",true);
            edit.putString("urlToOpen",redirectURL);
        }
        edit.commit();
        startActivity(new Intent(getApplicationContext(), ComingupActivity.class));
        finish();
    }

    private Response.ErrorListener globalFailure(){
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On a network or HTTP error the log stays in SharedPreferences and Next is
                // re-enabled, so the user can retry.
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.generalconnectionerror) + " globalFailure", Toast.LENGTH_SHORT).show();
                enableNext();
            }
        };
    }

    public void openNext(){
        Intent newSurvey = new Intent( getApplicationContext(), GenericSurvey.class);
        try {
            // According to the proper type, change the class of newSurvey
            int index = Integer.parseInt(qID);
            JSONArray questionArray = new JSONArray(listOfQuestions);
            JSONObject nextQuestion = questionArray.getJSONObject(index);
            // Types not listed here, such as "picker" or "regular", stay on GenericSurvey. A
            // responseless type also passes its full type string as subtype. If the index is out
            // of range, the catch keeps GenericSurvey.
            if(nextQuestion.has("type")){
                if(nextQuestion.getString("type").equals("grid")||nextQuestion.getString("type").equals("list")) { newSurvey = new Intent( getApplicationContext(), GenericImageSurvey.class); }
                if(nextQuestion.getString("type").equals("open")) { newSurvey = new Intent( getApplicationContext(), GenericOpenSurvey.class); }
                if(nextQuestion.getString("type").equals("slider")) { newSurvey = new Intent( getApplicationContext(), GenericSliderSurvey.class); }
                if(nextQuestion.getString("type").contains("responseless")){ newSurvey = new Intent( getApplicationContext(), GenericResponselessSurvey.class);
                    newSurvey.putExtra("subtype",nextQuestion.getString("type")); }
            }
        } catch (Exception e){
            e.printStackTrace();
        }
        newSurvey.putExtra("surveyData", surveyData);
        newSurvey.putExtra("listOfQuestions", listOfQuestions);
        newSurvey.putExtra("qID", Integer.toString(Integer.parseInt(qID) + 1));
        newSurvey.putExtra("proprietaryLivesReward", proprietaryLivesReward).putExtra("proprietaryMoneyReward", proprietaryMoneyReward);
        startActivity(newSurvey);
        // finish() removes this screen from the back stack, so going back is handled by
        // onBackPressed launching the previous question instead of returning here.
        finish();
        overridePendingTransition(R.animator.fade_in, R.animator.fade_out);
    }

    @Override
    public void onBackPressed() {
        Intent newSurvey;
        // From the first question, going back leaves the survey for ComingupActivity without the
        // comesFromBackButton flag.
        if(qID.equals("1")){
            newSurvey = new Intent( getApplicationContext(), ComingupActivity.class);
        } else {
            newSurvey = new Intent(GenericSurvey.this, GenericSurvey.class);
            try {
                // According to the proper type, change the class of newSurvey
                int index = Integer.parseInt(qID) - 2;
                // The previous question is at 0-based index qID - 2 of the questions field.
                JSONObject previousQuestion = questions.getJSONObject(index);
                if (previousQuestion.has("type")) {
                    if (previousQuestion.getString("type").equals("grid") || previousQuestion.getString("type").equals("list")) {
                        newSurvey = new Intent(getApplicationContext(), GenericImageSurvey.class);
                    }
                    if (previousQuestion.getString("type").equals("open")) {
                        newSurvey = new Intent(getApplicationContext(), GenericOpenSurvey.class);
                    }
                    if (previousQuestion.getString("type").equals("slider")) {
                        newSurvey = new Intent(getApplicationContext(), GenericSliderSurvey.class);
                    }
                    if (previousQuestion.getString("type").contains("responseless")) {
                        newSurvey = new Intent(getApplicationContext(), GenericResponselessSurvey.class);
                        newSurvey.putExtra("subtype", previousQuestion.getString("type"));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            newSurvey.putExtra("surveyData", surveyData);
            newSurvey.putExtra("listOfQuestions", listOfQuestions);
            newSurvey.putExtra("qID", Integer.toString(Integer.parseInt(qID) - 1));
            newSurvey.putExtra("proprietaryLivesReward", proprietaryLivesReward).putExtra("proprietaryMoneyReward", proprietaryMoneyReward);
            // Marks the previous screen so that, if its preconditions say to skip it, it keeps
            // going back instead of forward.
            newSurvey.putExtra("comesFromBackButton",true);
        }

        startActivity(newSurvey);
        finish();
        overridePendingTransition(R.animator.fade_in_right, R.animator.fade_out_right);
    }

    /**
     * The on-screen arrow behaves exactly like the system back button.
     */
    public void arrowClicked(View view){
        onBackPressed();
    }

    public void openPopup(){
        // Joins three Spanish sentences with newlines into the text that PopupDemoSurveyActivity
        // shows; returnTo "generic" tells that activity where it came from.
        Intent intent = new Intent(this, PopupDemoSurveyActivity.class);
        String popupText = "";
        // explanation of the data privacy protection
        popupText = popupText + "Participas voluntariamente a cambio de vidas o dinero. \n";
        popupText = popupText + "Tus respuestas son confidenciales y no se recopilan correo, teléfono, nombre o IP.\n";
        popupText = popupText + "Te pedimos que pongas atención y contestes de forma correcta y sincera para poder seguir calificando a futuras encuestas.";
        intent.putExtra("textToDisplay", popupText);
        intent.putExtra("returnTo", "generic");
        startActivity(intent);
    }

    // checks whether any saved answer matches a postcondition
    public boolean terminationForPostcondition(){
        // A log entry matches when its question_id equals the condition's key and its chosen text
        // contains the expected value. Substring matching lets multiple-choice answers such as
        // "\tA\tB" match "B", and the check covers every logged answer, not only the current one.
        boolean early_termination = false;
        Singleton.context = getApplicationContext();
        SharedPreferences prefs = getApplicationContext().getSharedPreferences("com.valterix.ganalana", Context.MODE_PRIVATE);
        int i, j; String surveyLog = prefs.getString("genericSurvey"+surveyID,"[]"); JSONArray surveyLogJSON = new JSONArray();
        try {
            surveyLogJSON = new JSONArray(surveyLog);
            for(i=0;i<surveyLogJSON.length();i++){
                JSONObject condition;
                for(j = 0; j<postconditions.length(); j++){
                    condition = (JSONObject) postconditions.get(j);
                    if( ((JSONObject)surveyLogJSON.get(i)).getString("question_id").equals(condition.names().getString(0)) ) {
                        if(((JSONObject)surveyLogJSON.get(i)).getString("chosen").contains(condition.getString(condition.names().getString(0))) ) { // there could be multi-response questions
                            early_termination = true;
                        }
                    }
                }
            }
        }catch(JSONException e){
            e.printStackTrace();
        }
        return early_termination;
    }

    /**
     * The URL picked does not depend on which answer matched: it is the value of the last
     * postcondition that contains "http". Because that check sits inside the loop over log
     * entries, an empty log returns "".
     */
    public  String getRedirectURL(){
        String redirect = "";
        Singleton.context = getApplicationContext();
        SharedPreferences prefs = getApplicationContext().getSharedPreferences("com.valterix.ganalana", Context.MODE_PRIVATE);
        int i, j; String surveyLog = prefs.getString("genericSurvey"+surveyID,"[]"); JSONArray surveyLogJSON = new JSONArray();
        try {
            surveyLogJSON = new JSONArray(surveyLog);
            for(i=0;i<surveyLogJSON.length();i++){
                JSONObject condition;
                for(j = 0; j<postconditions.length(); j++){
                    condition = (JSONObject) postconditions.get(j);
                    if( ((JSONObject)surveyLogJSON.get(i)).getString("question_id").equals(condition.names().getString(0)) ) {
                        if(((JSONObject)surveyLogJSON.get(i)).getString("chosen").contains(condition.getString(condition.names().getString(0))) ) {
                            ((JSONObject)surveyLogJSON.get(i)).getString("question_id");
                        }
                    }
                    if(condition.getString(condition.names().getString(0)).contains("http")){
                        redirect = condition.getString(condition.names().getString(0));
                    }
                }
            }
        }catch(JSONException e){
            e.printStackTrace();
        }
        return redirect;
    }

    /**
     * Called only when the question has a postconditions key; text that fails to parse leaves an
     * empty array, so nothing ends the survey early.
     */
    public void getPostConditions(String postconditionsString){
        try{
            postconditions = new JSONArray(postconditionsString);
        } catch(JSONException e){
            postconditions = new JSONArray();
        }
    }

}
