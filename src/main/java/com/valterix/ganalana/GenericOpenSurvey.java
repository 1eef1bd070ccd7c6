/*
 * Shows one open-ended survey question with up to four free-text fields, and moves through the
 * survey one question per activity. onCreate reads the survey, the question list and the position
 * from the intent, then loads the question. If the question's preconditions match earlier answers,
 * it skips the question at once; otherwise it fills the labels and waits for input. Answers build
 * up as a JSON array in shared preferences under "genericSurvey" plus the survey id: nextClicked
 * appends to it, the precondition and postcondition checks read it, and sendFilledSurvey
 * deduplicates it and posts it to the server. Moving forward or back starts a new activity chosen
 * by that question's type, passes the same extras along and finishes this one.
 */
package com.valterix.ganalana;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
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

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GenericOpenSurvey extends AppCompatActivity {

	TextView textQuestion;
	TextView textQuestionNr;

	TextView textResponse1;
	TextView textResponse2;
	TextView textResponse3;
	TextView textResponse4;

	EditText editResponse1;
	EditText editResponse2;
	EditText editResponse3;
	EditText editResponse4;

	TextView textNext; 

	/**
	 * JSON text of the filled fields, keyed R1 to R4; nextClicked builds it and stores it as the
	 * answer's "chosen" value.
	 */
	String chosenResponse;

	String type;
	boolean singleChoice;
	String [] options;
	int numberOfResponses;
	/**
	 * One-based position of this question as a string, e.g. "3". It is matched against
	 * display_order or q_order, parsed as an int for navigation, and "1" marks the start of the
	 * survey.
	 */
	String qID;
	/**
	 * The question's q_order when it also has a display_order, else empty; nextClicked stores the
	 * answer under this id so answers keep the q_order numbering.
	 */
	String qID_original_order; 
	boolean itIsLastQuestion;
	String listOfQuestions;
	/**
	 * Parsed question list; loadOptions and treatReferencedQuestion set it, and onBackPressed
	 * indexes it to find the previous question's type.
	 */
	JSONArray questionArray;
	String surveyData;
	int proprietaryMoneyReward;
	int proprietaryLivesReward;
	String surveyID;
	Typeface roboto;
	Typeface robotoCondensed;
	boolean comesFromBackButton;
	/**
	 * Skip rule of this question: either a JSON array of single-key objects or a JSON object;
	 * empty when the question has none.
	 */
	String preconditions;
	String tag = "Lana";    
	/**
	 * Redirect target read by finishIt; set from a postcondition on early termination or from the
	 * server's default_redirect.
	 */
	String redirectURL;
	/**
	 * Single-key objects mapping a question id to a text; if that text is found in that question's
	 * answer, the survey ends early.
	 */
	JSONArray postconditions;

	/**
	 * q_order of the question whose media this question refers to, or empty.
	 */
	String referenced_question;
	String referenced_target;
	String referenced_type;

	ImageView imageReference;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(tag,"onCreate");
		setContentView(R.layout.activity_genericopensurvey);

		try{
			listOfQuestions = getIntent().getStringExtra("listOfQuestions");    		
		}catch (Exception e){
			e.printStackTrace();
			listOfQuestions = "[]";
		}

		try{
			surveyData =  getIntent().getStringExtra("surveyData"); 
			JSONObject surveyDataObject =  new JSONObject(surveyData);
			surveyID =  surveyDataObject.getString("survey_id");
		}catch (Exception e){
			e.printStackTrace();
		}

		try{
			qID = getIntent().getStringExtra("qID");    		
		}catch (Exception e){
			e.printStackTrace();
			qID = "";
		}

		try{
			proprietaryMoneyReward = getIntent().getIntExtra("proprietaryMoneyReward", 0);    		
		}catch (Exception e){
			e.printStackTrace();
			proprietaryMoneyReward = 0;
		}

		try{
			proprietaryLivesReward = getIntent().getIntExtra("proprietaryLivesReward", 0);    		
		}catch (Exception e){
			e.printStackTrace();
			proprietaryLivesReward = 0;
		}		


		try{
			comesFromBackButton = getIntent().getBooleanExtra("comesFromBackButton", false);    		
		}catch (Exception e){
			e.printStackTrace();
			comesFromBackButton = false;
		}

		// Cleared here and set only by loadOptions when the matched question has a display_order.
		qID_original_order = "";
		redirectURL = "";

		// Order matters. prepareLayout must bind the views and reset postconditions before
		// loadOptions writes the question text and may replace postconditions. loadOptions must
		// set preconditions before the skip check reads them. When the question is skipped,
		// another activity has already been started, so the rest of the setup is not run.
		showPopupIfProceeds();
		prepareLayout();
		loadOptions();
		if(!skipQuestionIfProceeds()){
			treatReferencedQuestion();
			adaptLayout();
			determineIfLastQuestion();
			populateQuestions();
		}    		

	}

	/**
	 * Opens the participation notice whenever the "showSurveyPopup" preference is true; this
	 * method does not clear the flag.
	 */
	public void showPopupIfProceeds(){

		SharedPreferences mPrefs = getApplicationContext().getSharedPreferences(
				"com.valterix.ganalana", Context.MODE_PRIVATE);

		if (mPrefs.getBoolean("showSurveyPopup",false)){
			openPopup();
		}
	}

	public void prepareLayout(){

		robotoCondensed = Typeface.createFromAsset(getAssets(),  "fonts/RobotoCondensed-Regular.ttf");
		roboto = Typeface.createFromAsset(getAssets(),  "fonts/RobotoCondensed-Bold.ttf");

		textQuestionNr = (TextView) findViewById(R.id.textQuestionNr);
		textQuestionNr.setTypeface(robotoCondensed);
		textQuestion = (TextView) findViewById(R.id.textQuestion);

		textNext = (TextView) findViewById(R.id.textNext);
		// Next starts unclickable; the watchers below make it clickable once any field has text.
		textNext.setClickable(false);

		textResponse1 = (TextView) findViewById(R.id.textResponse1);
		textResponse1.setTypeface(robotoCondensed);
		textResponse2 = (TextView) findViewById(R.id.textResponse2);
		textResponse2.setTypeface(robotoCondensed);
		textResponse3 = (TextView) findViewById(R.id.textResponse3);
		textResponse3.setTypeface(robotoCondensed);
		textResponse4 = (TextView) findViewById(R.id.textResponse4);
		textResponse4.setTypeface(robotoCondensed);

		editResponse1 = (EditText) findViewById(R.id.editResponse1);
		editResponse2 = (EditText) findViewById(R.id.editResponse2);
		editResponse3 = (EditText) findViewById(R.id.editResponse3);
		editResponse4 = (EditText) findViewById(R.id.editResponse4);

		// Each watcher enables Next as soon as its field is non-empty; clearing the field again
		// does not disable it.
		editResponse1.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

				if (editResponse1.getText().toString().length()>0){
					enableNext();   		
				}

			}
		});

		editResponse2.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

				if (editResponse2.getText().toString().length()>0){
					enableNext();   		
				}

			}
		});

		editResponse3.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

				if (editResponse3.getText().toString().length()>0){
					enableNext();   		
				}

			}
		});

		editResponse4.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

				if (editResponse4.getText().toString().length()>0){
					enableNext();   		
				}

			}
		});


		textNext = (TextView) findViewById(R.id.textNext);
		textNext.setClickable(false);

		imageReference = (ImageView) findViewById(R.id.imageReference);
		// Stays hidden unless treatReferencedQuestion finds a referenced question.
		imageReference.setVisibility(View.INVISIBLE);

		// Reset here, before loadOptions runs, so a question without postconditions leaves an
		// empty list for terminationForPostcondition and nextClicked.
		postconditions = new JSONArray();

	}

	/**
	 * Variant of loadOptions that matches qID against q_order alone, formats progress through
	 * getInfoForQuestionNr, and reads neither preconditions nor postconditions.
	 */
	public void loadOptionsold(){
		try {
			questionArray =  new JSONArray(listOfQuestions);
			numberOfResponses = 0;
			type = "regular";
			singleChoice = true;
			for(int i=0;i<questionArray.length();i++){

				final JSONObject singleQuestion = questionArray.getJSONObject(i);
				if(singleQuestion.getString("q_order").equals(qID)){

					type =  singleQuestion.getString("type");

					for(int j=1;j<=100;j++){
						if (singleQuestion.has("response"+Integer.toString(j))){
							if(!singleQuestion.getString("response"+Integer.toString(j)).equals("")){
								numberOfResponses++;
							}
						}
					}	

					if(singleQuestion.getString("single_choice").equals("N")){
						singleChoice = false;
					}         		
				}
			}

			options = new String [numberOfResponses];   

			for(int i=0;i<questionArray.length();i++){

				final JSONObject singleQuestion = questionArray.getJSONObject(i);
				if(singleQuestion.getString("q_order").equals(qID)){

					textQuestionNr.setText(getInfoForQuestionNr(Integer.parseInt(singleQuestion.getString("q_order")),questionArray.length()));
					textQuestion.setText(singleQuestion.getString("survey_text"));

					for(int j=0;j<numberOfResponses;j++){
						options[j] = singleQuestion.getString("response"+Integer.toString(j+1));
					}  		
				}
			}               	
			if (numberOfResponses>9){
				type = "picker";
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}    	
	}

	/**
	 * Makes two passes over the questions. The first finds the question whose display_order (or
	 * q_order, when it has none) equals qID and counts its non-empty response1 to response100 to
	 * size options. The second fills options, the texts and the conditions. If no question
	 * matches, options is empty and type stays "regular".
	 */
	public void loadOptions(){
		try {

			// On the first question this clears the stored answers before anything reads them.
			resetIfProceeds();
			questionArray =  new JSONArray(listOfQuestions);
			numberOfResponses = 0;
			type = "regular";
			singleChoice = true;
			preconditions = "";
			for(int i=0;i<questionArray.length();i++){

				final JSONObject singleQuestion = questionArray.getJSONObject(i);

				String ordering = "";
				if (singleQuestion.has("display_order")){
					ordering = singleQuestion.getString("display_order");
				}else{
					ordering = singleQuestion.getString("q_order");            			
				}

				if(ordering.equals(qID)){


					if (singleQuestion.has("display_order")){
						qID_original_order = singleQuestion.getString("q_order");
					}	                		

					type =  singleQuestion.getString("type");

					// Counts every non-empty responseN key, then options takes response1 to
					// responseN in order. For example, response1 "Age", response2 "" and response3
					// "City" count 2, and options becomes ["Age", ""]; populateQuestions hides the
					// empty slot.
					for(int j=1;j<=100;j++){
						if (singleQuestion.has("response"+Integer.toString(j))){
							if(!singleQuestion.getString("response"+Integer.toString(j)).equals("")){
								numberOfResponses++;
							}
						}
					}	

					if(singleQuestion.getString("single_choice").equals("N")){
						singleChoice = false;
					}         		
				}

			}

			options = new String [numberOfResponses];   

			for(int i=0;i<questionArray.length();i++){

				final JSONObject singleQuestion = questionArray.getJSONObject(i);

				String ordering = "";
				if (singleQuestion.has("display_order")){
					ordering = singleQuestion.getString("display_order");
				}else{
					ordering = singleQuestion.getString("q_order");            			
				}



				if(ordering.equals(qID)){

					if (singleQuestion.has("display_order")){
						qID_original_order = singleQuestion.getString("q_order");
					}	                		
					// Progress shows the display position over the list length, e.g. "3/8".
					textQuestionNr.setText(ordering+"/"+Integer.toString(questionArray.length()));
					textQuestion.setText(singleQuestion.getString("survey_text"));

					for(int j=0;j<numberOfResponses;j++){
						options[j] = singleQuestion.getString("response"+Integer.toString(j+1));
					}  		

					if(singleQuestion.has("preconditions")){
						if (!singleQuestion.getString("preconditions").equals("")){
							preconditions = singleQuestion.getString("preconditions");    		
						}
					}            		

					// Malformed postconditions become an empty list inside getPostConditions.
					if(singleQuestion.has("postconditions")){
						getPostConditions(singleQuestion.getString("postconditions"));

					}
				}
			}               	
			// More than nine responses switch the type to "picker"; the type is saved with each
			// answer.
			if (numberOfResponses>9){
				type = "picker";
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}    	
	}

	/**
	 * When the first question opens, this overwrites the survey's stored answers with an empty
	 * array so a new pass starts clean; commit writes synchronously.
	 */
	public void resetIfProceeds(){

		SharedPreferences mPrefs = getApplicationContext().getSharedPreferences(
				"com.valterix.ganalana", Context.MODE_PRIVATE);
		SharedPreferences.Editor prefsEditor = mPrefs.edit();

		try {
			if (qID.equals("1")){
				JSONArray array;
				array = new JSONArray("[]");
				prefsEditor.putString("genericSurvey"+surveyID,array.toString());
				prefsEditor.commit();    	                				
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Decides from the stored answers whether the preconditions ask to skip this question. The
	 * text is treated as an array if it contains "[" anywhere. An empty preconditions string fails
	 * to parse as a JSONObject; the JSONException is caught and false is returned.
	 */
	public boolean getMustSkip(){


		Singleton singleton =  Singleton.getInstance();
		singleton.context = getApplicationContext();

		boolean mustSkip = false;    	

		SharedPreferences mPrefs = getApplicationContext().getSharedPreferences(
				"com.valterix.ganalana", Context.MODE_PRIVATE);
		String json = mPrefs.getString("genericSurvey"+surveyID, "[]");

		try {

			JSONArray responsesArray =  new JSONArray(json);


			String outerLogic;
			String innerLogic;
			JSONObject logicObject;

			// Preconditions come either as a list of conditions with operators or as a plain question-to-answer map
			if (preconditions.contains("[")){

				JSONArray logicArray =  new JSONArray(preconditions);
				// Defaults are equality and OR. Any element whose only key is "outer_operator" or
				// "inner_operator" overrides them, the last one winning, and a single inner
				// operator applies to every condition.
				innerLogic="=";
				outerLogic = "OR";

				for(int i=0;i<logicArray.length();i++){
					if (logicArray.getJSONObject(i).names().getString(0).equals("outer_operator")){
						outerLogic = logicArray.getJSONObject(i).getString("outer_operator");    					
					}

					if (logicArray.getJSONObject(i).names().getString(0).equals("inner_operator")){
						innerLogic = logicArray.getJSONObject(i).getString("inner_operator");    					
					}
				}

				// AND starts true and can only fall; OR starts false and can only rise. A
				// condition whose question has no stored answer leaves the value unchanged, so AND
				// with no matching answers skips the question.
				if (outerLogic.equals("AND")){   
					mustSkip = true;
				}else{
					mustSkip = false;    					
				}

				for(int j=0;j<logicArray.length();j++){



					for(int i=0;i<responsesArray.length();i++){

						// Example: [{"outer_operator":"AND"},{"2":"B"},{"3":"C"}] with stored
						// answers 2→"B" and 3→"A". The value starts true, stays true after
						// question 2 and becomes false after question 3, so the question is shown.
						// Every stored entry for the same question is combined, older duplicates
						// included.
						if (responsesArray.getJSONObject(i).getString("question_id").equals(logicArray.getJSONObject(j).names().getString(0))){

							boolean isCondFulfilled = false;

							if (innerLogic.equals("=")){
								if (responsesArray.getJSONObject(i).getString("chosen").equals(logicArray.getJSONObject(j).getString(logicArray.getJSONObject(j).names().getString(0)))){
									isCondFulfilled = true;
								}else{
									isCondFulfilled = false;
								}
							}else{
								if (responsesArray.getJSONObject(i).getString("chosen").contains(logicArray.getJSONObject(j).getString(logicArray.getJSONObject(j).names().getString(0)))){
									isCondFulfilled = true;
								}else{
									isCondFulfilled = false;
								}
							}

							if (outerLogic.equals("OR")){    						
								if (mustSkip || isCondFulfilled){
									mustSkip = true;
								}else{
									mustSkip = false;
								}     						
							}else{
								if (mustSkip && isCondFulfilled){
									mustSkip = true;
								}else{
									mustSkip = false;
								}			    				
							} 

						} 					  					
					}

				}

				return mustSkip;

			}else{
				// Map form: skip when any key's newest stored answer equals its value exactly; an
				// unanswered question gives "" and never matches.
				logicObject = new JSONObject (preconditions);
				Iterator<String> iterator = logicObject.keys();								
				while(iterator.hasNext()){    		
					String key = iterator.next();

					String selectedFromUser = getResponse(key);

					if (!selectedFromUser.equals("")){							 		
						if (selectedFromUser.equals(logicObject.getString(key))){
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
	 * Runs the check and, when skipping, navigates at once. If the user arrived by going back, it
	 * goes back again, so skipped questions are passed in both directions. Otherwise it moves
	 * forward, or, when qID is the highest q_order, sends the stored answers straight away. An
	 * exception in the check counts as no skip.
	 */
	public boolean skipQuestionIfProceeds(){

		boolean mustSkip = false;
		try {
			mustSkip = getMustSkip();
		} catch (Exception e) {
			e.printStackTrace();
		}

		if(mustSkip){
			if(comesFromBackButton){
				onBackPressed();
			}else{
				if (determineIfPenultimate()){
					directSendSurvey();					
				}else{
					openNext();					
				}
			}
		}

		return mustSkip;
	}

	/**
	 * Returns the "chosen" text of the last stored entry with this question id, so a re-answered
	 * question yields its newest answer. Returns "" when there is none or parsing fails. The
	 * parameter hides the field qID.
	 */
	public String getResponse(String qID){

		String answer = "";

		SharedPreferences mPrefs = getApplicationContext().getSharedPreferences(
				"com.valterix.ganalana", Context.MODE_PRIVATE);
		String json = mPrefs.getString("genericSurvey"+surveyID, "[]");

		try {

			// A local of the field's name: the field questionArray keeps the question list that
			// onBackPressed reads.
			JSONArray questionArray =  new JSONArray(json);

			for(int i=0;i<questionArray.length();i++){

				final JSONObject singleQuestion = questionArray.getJSONObject(i);
				if(singleQuestion.getString("question_id").equals(qID)){
					answer = singleQuestion.getString("chosen");
				}
			}  

		} catch (JSONException e) {
			e.printStackTrace();
		}     	

		return answer;

	}

	/**
	 * Compares qID with the number of questions; e.g. qID "8" of 8 is last, and Next shows the
	 * finish text. A non-numeric qID is caught, leaving itIsLastQuestion false and the button text
	 * as the layout set it.
	 */
	public void determineIfLastQuestion(){
		try {

			int currentQuestion = 0;
			int lastQuestion = 0;
			JSONArray allQuestions =  new JSONArray(listOfQuestions);
			currentQuestion =  Integer.parseInt(qID);
			lastQuestion = allQuestions.length();

			if(currentQuestion == lastQuestion){
				itIsLastQuestion = true;
				textNext.setText(getResources().getString(R.string.finish));
			}else{
				itIsLastQuestion = false;
				textNext.setText(getResources().getString(R.string.next));
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns true when qID equals the highest q_order in the list, e.g. 8 for orders 1 to 8. A
	 * question without an integer q_order throws; the exception is caught and false is returned.
	 */
	public boolean determineIfPenultimate(){

		boolean isPenultimate = false;
		try {

			JSONArray allQuestions =  new JSONArray(listOfQuestions);

			int highestQOrder = 0;
			for(int i=0;i<allQuestions.length();i++){
				JSONObject singleQuestion = allQuestions.getJSONObject(i);
				int qOrder = singleQuestion.getInt("q_order");
				if (qOrder > highestQOrder){
					highestQOrder = qOrder;
				}
			}    		

			if(Integer.parseInt(qID) == highestQOrder){
				isPenultimate = true;
			}   


		} catch (Exception e) {
			e.printStackTrace();
		}

		return isPenultimate;
	}

	/**
	 * Maps options onto the four slots. Slots 2 to 4 hide both label and field when their option
	 * is missing or empty. Slot 1 hides only its label when empty, and stays as laid out when
	 * there are no options.
	 */
	public void populateQuestions(){

		if (options.length>0){
			if(!options[0].equals("")){
				textResponse1.setText(options[0]);
			}else{
				textResponse1.setVisibility(View.INVISIBLE);
			}    			
		}

		if (options.length>1){
			if(!options[1].equals("")){
				textResponse2.setText(options[1]);
			}else{
				textResponse2.setVisibility(View.INVISIBLE);
				editResponse2.setVisibility(View.INVISIBLE);
			}
		}else{
			textResponse2.setVisibility(View.INVISIBLE);
			editResponse2.setVisibility(View.INVISIBLE);
		}

		if (options.length>2){
			if(!options[2].equals("")){
				textResponse3.setText(options[2]);
			}else{
				textResponse3.setVisibility(View.INVISIBLE);
				editResponse3.setVisibility(View.INVISIBLE);
			}
		}else{
			textResponse3.setVisibility(View.INVISIBLE);
			editResponse3.setVisibility(View.INVISIBLE);
		}

		if (options.length>3){
			if(!options[3].equals("")){
				textResponse4.setText(options[3]);
			}else{
				textResponse4.setVisibility(View.INVISIBLE);
				editResponse4.setVisibility(View.INVISIBLE);
			}
		}else{
			textResponse4.setVisibility(View.INVISIBLE);
			editResponse4.setVisibility(View.INVISIBLE);
		}

	}

	/**
	 * Styles Next as active and makes it clickable. The watchers call it, and so does a failed
	 * send, so the user can retry.
	 */
	public void enableNext(){

		textNext.setBackgroundResource(R.drawable.roundbutton_pink);
		textNext.setTextColor(Color.WHITE);
		textNext.setClickable(true);

	}

	public void nextClicked(View view){
		// Disabled first so repeated taps do not submit twice while a send is pending.
		textNext.setClickable(false);
		Singleton singleton =  Singleton.getInstance();
		singleton.context = getApplicationContext();

		SharedPreferences mPrefs = getApplicationContext().getSharedPreferences(
				"com.valterix.ganalana", Context.MODE_PRIVATE);
		SharedPreferences.Editor prefsEditor = mPrefs.edit();	    
		String json = mPrefs.getString("genericSurvey"+surveyID, "[]");

		JSONObject responseObject =  new JSONObject();
		JSONArray responsesArray = new JSONArray();
		chosenResponse = "";

		// Only non-empty fields are included; e.g. filling the first and third gives
		// {"R1":"blue","R3":"tall"}, and all empty gives {}.
		JSONObject chosenResponses = new JSONObject();
		try {
			if (!editResponse1.getText().toString().equals("")){
				chosenResponses.put("R1",editResponse1.getText().toString());
			}
			if (!editResponse2.getText().toString().equals("")){
				chosenResponses.put("R2",editResponse2.getText().toString());
			}
			if (!editResponse3.getText().toString().equals("")){
				chosenResponses.put("R3",editResponse3.getText().toString());
			}
			if (!editResponse4.getText().toString().equals("")){
				chosenResponses.put("R4",editResponse4.getText().toString());
			}

			chosenResponse =  chosenResponses.toString(); 
		} catch (JSONException e1) {

			e1.printStackTrace();
		}



		try {
			responsesArray =  new JSONArray(json);
			responseObject =  new JSONObject();	    	
			// Device local time in the pattern "yyyy-MM-dd HH:mm:ss", formatted with the default
			// locale.
			String timestamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Calendar.getInstance().getTime());
			responseObject.put("survey_id", surveyID);

			if (!qID_original_order.equals("")){
				responseObject.put("question_id",qID_original_order);    				
			}else{
				responseObject.put("question_id",qID);
			}	    	

			responseObject.put("chosen", chosenResponse);
			responseObject.put("timestamp", timestamp);
			responseObject.put("type", type);
			// Appends rather than replaces, so answering a question again after going back leaves
			// several entries; eliminateDuplicates keeps the newest when sending.
			responsesArray.put(responseObject);
			prefsEditor.putString("genericSurvey"+surveyID, responsesArray.toString());
			prefsEditor.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}	    

		// On the last question with no "http" in postconditions, send plainly. Otherwise a met
		// postcondition ends the survey early with its redirect; if none is met, move on, or send
		// when this is the last question.
		if (itIsLastQuestion && !postconditions.toString().contains("http")){
			sendFilledSurvey(responsesArray,false);
		}else{

			if (terminationForPostcondition()){
				redirectURL =  getRedirectURL();
				sendFilledSurvey(responsesArray,true);
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.earlyTermination), Toast.LENGTH_SHORT).show();
			}else if (!itIsLastQuestion){    	
				openNext();
			}else{
				sendFilledSurvey(responsesArray,false);    			
			}
		}
	}

	/**
	 * Used when the final question is skipped: sends the answers already stored, without adding
	 * one for this question.
	 */
	public void directSendSurvey(){

		Singleton singleton =  Singleton.getInstance();
		singleton.context = getApplicationContext();

		SharedPreferences mPrefs = getApplicationContext().getSharedPreferences(
				"com.valterix.ganalana", Context.MODE_PRIVATE);
		String json = mPrefs.getString("genericSurvey"+surveyID, "[]");

		JSONArray responsesArray = new JSONArray();

		try {
			responsesArray =  new JSONArray(json);   
			sendFilledSurvey(responsesArray,false);	    
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Posts the deduplicated answers together with the token, username, rewards and the optional
	 * early termination flag. Volley's JsonObjectRequest with a non-null body sends a POST. The
	 * listeners then either finish the activity or re-enable Next.
	 */
	public void sendFilledSurvey(JSONArray array,boolean earlyTermination){

		JSONArray uniqueArray = eliminateDuplicates(array);

		Map<String, String> mParams = new HashMap<String, String>();
		try {
			mParams.put("token",Singleton.getInstance().generateToken());
			mParams.put("username",User.getInstance().facebook_id);
			mParams.put("survey_id",surveyID);
			mParams.put("survey_data",uniqueArray.toString());
			mParams.put("lives_reward",Integer.toString(proprietaryLivesReward));
			mParams.put("money_reward",Integer.toString(proprietaryMoneyReward));	
			if (earlyTermination){
				mParams.put("early_termination","Y");
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		String url = Constants.BASE_URL + "data_models/lana_save_generic_survey";
		JsonObjectRequest sendFilledSurvey = new JsonObjectRequest(url, new JSONObject(mParams), sendGenericSuccess(),globalFailure());
		VolleyManager.getInstance(getApplicationContext()).getRequestQueue().add(sendFilledSurvey);
	}

	/**
	 * Example: [q1 "a", q2 "b", q1 "c"] gives [q1 "c", q2 "b"], i.e. the newest entry per question
	 * id, in reverse stored order. Cost grows with the square of the entry count. A parse failure
	 * returns the entries collected so far.
	 */
	public JSONArray eliminateDuplicates(JSONArray origArray){

		boolean isRepeated = false;
		JSONObject newRow;
		JSONArray uniqueArray = new JSONArray();
		try {			
			// Walk backwards so the latest answer for each question is kept
			for(int i=origArray.length()-1;i>=0;i--){
				newRow = origArray.getJSONObject(i);

				isRepeated = false;
				for (int j=0;j<uniqueArray.length();j++){
					if (uniqueArray.getJSONObject(j).getString("question_id").equals(newRow.getString("question_id"))){
						isRepeated = true;
					}
				}

				if(!isRepeated){
					uniqueArray.put(newRow);
				}  
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return uniqueArray;    	
	}

	/**
	 * On "OK", records the survey id in the doneSurvey list, may replace redirectURL with the
	 * server's default_redirect, and finishes. Any other reply shows an error and re-enables Next.
	 * A reply without a "response" key throws inside the try and is only logged.
	 */
	private Response.Listener<JSONObject> sendGenericSuccess() {
		return new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				try {
					if (response.get("response").equals("OK")) {	   	    	
						Singleton singleton =  Singleton.getInstance();
						singleton.context = getApplicationContext();

						SharedPreferences mPrefs = getApplicationContext().getSharedPreferences(
								"com.valterix.ganalana", Context.MODE_PRIVATE);
						SharedPreferences.Editor prefsEditor = mPrefs.edit();
						String json = mPrefs.getString("doneSurvey", "[]");
						JSONArray doneSurveys = new JSONArray(json);
						doneSurveys.put(surveyID);
						prefsEditor.putString("doneSurvey", doneSurveys.toString());
						prefsEditor.commit();

						if (response.has("default_redirect")){
							redirectURL = response.getString("default_redirect");
						}

						finishIt();

					}else {
						Toast.makeText(getApplicationContext(), getResources().getString(R.string.somethingwentwrong), Toast.LENGTH_SHORT).show();
						enableNext();	
					}

				} catch (Exception e) {
					e.printStackTrace();    		
				}
			}
		};
	} 

	/**
	 * Sets preference flags for lives to give, for surveys to check and, when redirectURL contains
	 * "http", for a URL to open. Then it opens ComingupActivity and finishes this activity.
	 */
	public void finishIt(){

		Singleton singleton =  Singleton.getInstance();
		singleton.context = getApplicationContext();

		SharedPreferences mPrefs = getApplicationContext().getSharedPreferences(
				"com.valterix.ganalana", Context.MODE_PRIVATE);
		SharedPreferences.Editor prefsEditor = mPrefs.edit();
		prefsEditor.putBoolean("needToGiveLivesForSurvey",true);
		prefsEditor.putBoolean("needToCheckMoreSurveys", true);

		if (redirectURL.contains("http")){
			prefsEditor.putBoolean("needToOpenURL", true);    		
			prefsEditor.putString("urlToOpen", redirectURL);    		    			
		}

		prefsEditor.commit();			

		Intent intent = new Intent(getApplicationContext(), ComingupActivity.class);	
		startActivity(intent);
		finish();

	}



	/**
	 * Network or HTTP errors show the no-connection text with " globalFailure" appended and
	 * re-enable Next. The answer is already stored, so a retry appends another entry for the same
	 * question.
	 */
	private Response.ErrorListener globalFailure() {
		return new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {

				Toast.makeText(getApplicationContext(), getResources().getString(R.string.noConnection) + " globalFailure", Toast.LENGTH_SHORT).show();
				enableNext();
			}
		};
	}

	public void adaptLayout(){


	}

	/**
	 * The result depends only on postcondition values: the last one containing "http" is returned.
	 * The check runs once per stored answer, so with no stored answers the method returns "".
	 */
	public String getRedirectURL(){

		String redirectTo = "";

		Singleton singleton =  Singleton.getInstance();
		singleton.context = getApplicationContext();

		SharedPreferences mPrefs = getApplicationContext().getSharedPreferences(
				"com.valterix.ganalana", Context.MODE_PRIVATE);
		String json = mPrefs.getString("genericSurvey"+surveyID, "[]");

		JSONArray allAnswers = new JSONArray();

		try {
			allAnswers =  new JSONArray(json);   

			JSONObject questionAndAnswer;

			for (int i=0;i<allAnswers.length();i++){
				for (int j=0;j< postconditions.length();j++){
					JSONObject postcondition = (JSONObject)  postconditions.get(j);
					questionAndAnswer =  (JSONObject) allAnswers.get(i);
					if (questionAndAnswer.getString("question_id").equals(postcondition.names().getString(0))){							 		
						if(questionAndAnswer.getString("chosen").contains(postcondition.getString(postcondition.names().getString(0)))){
							questionAndAnswer.getString("question_id");
						}
					}           

					if (postcondition.getString(postcondition.names().getString(0)).contains("http")){
						redirectTo =  postcondition.getString(postcondition.names().getString(0));
					}

				}
			}



		} catch (JSONException e) {
			e.printStackTrace();
		}     

		return redirectTo;    
	}


	/**
	 * Picks the activity for the next question from that question's type, defaulting to
	 * GenericSurvey. The list is read at index qID, which for a one-based qID is the element after
	 * the current one; e.g. qID "3" reads index 3 and passes qID "4". On the last question the
	 * index is past the end; the exception is caught and the default is used.
	 */
	public void openNext(){

		Intent intent = new Intent(getApplicationContext(), GenericSurvey.class);

		try {
			int currentQuestion = 0;

			currentQuestion =  Integer.parseInt(qID);
			JSONObject singleQuestion = new JSONArray(listOfQuestions).getJSONObject(currentQuestion);    		    		

			if (singleQuestion.has("type")){
				if (singleQuestion.getString("type").equals("grid") || singleQuestion.getString("type").equals("list")){
					intent = new Intent(getApplicationContext(), GenericImageSurvey.class);
				}
				if (singleQuestion.getString("type").equals("open")){
					intent = new Intent(getApplicationContext(), GenericOpenSurvey.class);
				}
				if (singleQuestion.getString("type").equals("slider")){
					intent = new Intent(getApplicationContext(), GenericSliderSurvey.class);
				}
				// Types containing "responseless" also pass the full type as the subtype. The
				// checks run in order, so a later match replaces an earlier intent.
				if (singleQuestion.getString("type").contains("responseless")){
					intent = new Intent(getApplicationContext(), GenericResponselessSurvey.class);
					intent.putExtra("subtype", singleQuestion.getString("type"));
				}        			
			}            			


		} catch (Exception e) {
			e.printStackTrace();
		}

		intent.putExtra("surveyData", surveyData);
		intent.putExtra("listOfQuestions", listOfQuestions);
		intent.putExtra("qID", Integer.toString(Integer.parseInt(qID)+1));
		intent.putExtra("proprietaryLivesReward", proprietaryLivesReward).putExtra("proprietaryMoneyReward", proprietaryMoneyReward);
		startActivity(intent);  
		finish();	
		// The fade transition is set after finish so it applies to this switch.
		overridePendingTransition(R.animator.fade_in, R.animator.fade_out);
	}

	/**
	 * On the first question, returns to ComingupActivity. Otherwise it opens the previous
	 * question, read at index qID-2; e.g. qID "3" reads index 1 and passes qID "2". It sets
	 * comesFromBackButton so that question keeps going back if it is skipped. If questionArray is
	 * null or the index fails, GenericSurvey is used.
	 */
	@Override
	public void onBackPressed(){
		Intent intent =  null;
		if (qID.equals("1")){
			intent = new Intent(getApplicationContext(), ComingupActivity.class);    			    		    		
		}else{
			intent = new Intent(this, GenericSurvey.class);    		
			try {

				JSONObject singleQuestion = questionArray.getJSONObject(Integer.parseInt(qID)-2);    		    		

				if (singleQuestion.has("type")){
					if (singleQuestion.getString("type").equals("grid") || singleQuestion.getString("type").equals("list")){
						intent = new Intent(getApplicationContext(), GenericImageSurvey.class);
					}
					if (singleQuestion.getString("type").equals("open")){
						intent = new Intent(getApplicationContext(), GenericOpenSurvey.class);
					}
					if (singleQuestion.getString("type").equals("slider")){
						intent = new Intent(getApplicationContext(), GenericSliderSurvey.class);
					}
					if (singleQuestion.getString("type").contains("responseless")){
						intent = new Intent(getApplicationContext(), GenericResponselessSurvey.class);
						intent.putExtra("subtype", singleQuestion.getString("type"));
					}        			
				}            			


			} catch (Exception e) {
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
		// Right-side fades mark backward movement, in contrast to the plain fades in openNext.
		overridePendingTransition(R.animator.fade_in_right, R.animator.fade_out_right);    		
	}

	/**
	 * Behaves exactly like the system back button.
	 */
	public void arrowClicked(View view){
		onBackPressed();
	}

	/**
	 * Shows the fixed participation notice in PopupDemoSurveyActivity and passes returnTo
	 * "generic".
	 */
	public void openPopup(){

		Intent intent = new Intent(this, PopupDemoSurveyActivity.class);    		
		String resultText = "";
		resultText+= "Participas voluntariamente a cambio de vidas o dinero. \n";
		resultText+= "Tus respuestas son confidenciales y no se recopilan correo, teléfono, nombre o IP.\n";
		resultText+= "Te pedimos que pongas atención y contestes de forma correcta y sincera para poder seguir calificando a futuras encuestas.";
		intent.putExtra("textToDisplay",resultText);
		intent.putExtra("returnTo","generic");
		startActivity(intent);

	}

	/**
	 * Finds the current question by q_order, not display_order. If it names a referenced_question,
	 * that question's response1 becomes the media target and its type is recorded. A video icon is
	 * shown when the type contains "video", otherwise an image icon.
	 */
	public void treatReferencedQuestion() {

		try {
			questionArray =  new JSONArray(listOfQuestions);

			for(int i=0;i<questionArray.length();i++){

				final JSONObject singleQuestion = questionArray.getJSONObject(i);

				if(singleQuestion.getString("q_order").equals(qID)){

					if (singleQuestion.has("referenced_question")){
						referenced_question =  singleQuestion.getString("referenced_question");    					
					}else{
						referenced_question = "";
					}
				}

			}

			if (!referenced_question.equals("")){


				for(int i=0;i<questionArray.length();i++){

					final JSONObject singleQuestion = questionArray.getJSONObject(i);

					if(singleQuestion.getString("q_order").equals(referenced_question)){

						referenced_target = singleQuestion.getString("response1")	;  
						referenced_type = singleQuestion.getString("type");            			

						if (singleQuestion.getString("type").contains("video")){
							imageReference.setImageResource(R.drawable.videoicon);            				
						}else{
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
	 * Opens ViewerActivity with the referenced type and target as "type" and "url"; both are null
	 * if no reference was found.
	 */
	public void referenceClicked(View view){

		Intent i = new Intent(this, ViewerActivity.class);
		i.putExtra("type", referenced_type);
		i.putExtra("url",referenced_target);    		
		startActivity(i);   

	}

	/**
	 * Example: progress_format "percentage" with 3 of 8 gives 37.5, which rounds to "38%". Any
	 * other format, or none, gives "3/8". Unparsable surveyData gives "".
	 */
	public String getInfoForQuestionNr(int questionNr,int numberOfQuestions){

		try {

			JSONObject surveyDataObject =  new JSONObject(surveyData);
			if (surveyDataObject.has("progress_format")){
				if(surveyDataObject.getString("progress_format").equals("percentage")){
					double tempResult =  questionNr*100/(double)numberOfQuestions; 
					try {        		
						String result = Integer.toString((int) Math.round(tempResult));
						return result+"%";
					} catch (Exception e) {
						e.printStackTrace();
					} 
				}else{
					return Integer.toString(questionNr)+"/"+Integer.toString(numberOfQuestions);  					
				}
			}else{
				return Integer.toString(questionNr)+"/"+Integer.toString(numberOfQuestions);
			}  				
		} catch (Exception e) {
			e.printStackTrace();
		}

		return "";
	}

	/**
	 * True when a stored answer's question id equals a postcondition key and its chosen text
	 * contains the value. For open answers, chosen is the R1 to R4 JSON, so e.g. {"4":"No"}
	 * matches {"R1":"Not sure"} as a substring. Every stored answer is checked, not only this
	 * question's.
	 */
	public boolean terminationForPostcondition(){

		Singleton singleton =  Singleton.getInstance();
		singleton.context = getApplicationContext();

		boolean earlyTermination = false;

		SharedPreferences mPrefs = getApplicationContext().getSharedPreferences(
				"com.valterix.ganalana", Context.MODE_PRIVATE);
		String json = mPrefs.getString("genericSurvey"+surveyID, "[]");

		JSONArray allAnswers = new JSONArray();

		try {
			allAnswers =  new JSONArray(json);   

			JSONObject questionAndAnswer;

			for (int i=0;i<allAnswers.length();i++){
				for (int j=0;j< postconditions.length();j++){
					JSONObject postcondition = (JSONObject)  postconditions.get(j);
					questionAndAnswer =  (JSONObject) allAnswers.get(i);
					if (questionAndAnswer.getString("question_id").equals(postcondition.names().getString(0))){							 		
						if(questionAndAnswer.getString("chosen").contains(postcondition.getString(postcondition.names().getString(0)))){
							earlyTermination = true;
						}
					}           

				}
			}



		} catch (JSONException e) {
			e.printStackTrace();
		}

		return earlyTermination;
	}

	/**
	 * Invalid JSON yields an empty list, so the later loops over postconditions do nothing.
	 */
	public void getPostConditions(String postconditionsString){


		try {
			postconditions = new JSONArray(postconditionsString);    		
		} catch (JSONException e) {    			    				    						
			postconditions =  new JSONArray();
		}  	    					


	}


}
