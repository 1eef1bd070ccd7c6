/*
 * Keeps app-wide state as the Android Application subclass: server parameters with built-in
 * fallback values, details of the current show, received chat messages kept for duplicate checks,
 * and many static flags and timing values shared across the app. setParameters fills the list that
 * getParam searches before it falls back to hard-coded defaults. updateAlarms reads one of those
 * parameters, the game times, to schedule up to three daily alarms. The token methods build
 * strings from salts, the user's facebook_id and the current UTC date, and most of them hash the
 * result with Utils.md5. getInstance returns an instance held in a static field and creates one
 * when that field is null, and every constructor call resets the shared static fields.
 */
package com.valterix.ganalana.globals;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;

import androidx.multidex.MultiDexApplication;

import com.onesignal.OneSignal;
import com.valterix.ganalana.Managers.Communicator;
import com.valterix.ganalana.Models.ChatCell;
import com.valterix.ganalana.Models.Parameter;
import com.valterix.ganalana.Models.User;
import com.valterix.ganalana.MyReceiver;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Random;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Singleton extends MultiDexApplication {

    /**
     * Set only by getInstance, so it stays null until getInstance is first called, even though the
     * framework has already built its own instance.
     */
    public static Singleton _instance;
    /**
     * Null until setParameters runs; getParam treats both null and a missing name as a reason to
     * use its fallback values.
     */
    public ArrayList<Parameter> listOfParams;
    public static int PARAM_PRACTICE_AFTER_QUESTION;
    public static int PARAM_QUESTION_TIME;
    public static int PARAM_VISIBLE_QUESTION_TIME;
    public static int PARAM_RESPONSE_TIME;
    public static int PARAM_USE_LIFE_PERIOD;
    public static int PARAM_AFTERCONTEST_PERIOD;
    public static int BIG_COUNTDOWN;
    public int show_id;
    public String prize;
    public String sponsor_pic;
    public String theme;
    public int total_questions;
    public String start;
    public String mode;
    public String status;
    public static boolean mustInitiatePollfish;
    public static boolean userStartedLate;
    public static boolean suscribedToCurrentShow;
    public static boolean mustReconnectAtQuiz;
    public static boolean mustReconnectDuel;
    public boolean is_friendly;
    /**
     * Shared context; the constructor tries to fill it and updateAlarms overwrites it with the
     * context it is given.
     */
    public static Context context;
    public ArrayList<ChatCell> listOfMessages;
    public static Communicator comm;
    public static boolean alternativeUrlInUse;
    public static boolean mustReconnectWS;
    public static boolean mustReconnectWSChat;
    public static boolean mustReconnectWSPracticeChat;
    public static boolean backToMasterUrl;
    public static String subStatus;
    public static int ongoing_question;
    public static int reconnectionAttempts;
    public static int lastQuestionReceived;
    public static int lastResponseReceived;

    /**
     * Static fields are assigned here in an instance constructor, so each new Singleton, whether
     * built by the framework or by getInstance, puts all of them back to these defaults and drops
     * any flags set in the meantime.
     */
    public Singleton() {
        PARAM_PRACTICE_AFTER_QUESTION = 12000;
        PARAM_QUESTION_TIME = 11000;
        PARAM_VISIBLE_QUESTION_TIME = 10000;
        PARAM_RESPONSE_TIME = 5000;
        PARAM_USE_LIFE_PERIOD = 5000;
        PARAM_AFTERCONTEST_PERIOD = 280000;
        BIG_COUNTDOWN = 10;
        // Wrapped so that an exception only prints a stack trace and context keeps whatever value
        // it had before.
        try{context = getApplicationContext();} catch (Exception e){e.printStackTrace();}
        sponsor_pic = "";
        mustInitiatePollfish = false;
        userStartedLate = false;
        suscribedToCurrentShow = false;
        mustReconnectAtQuiz = true;
        comm = Communicator.getInstance();
        alternativeUrlInUse = false;
        mustReconnectWS = false;
        mustReconnectWSChat = false;
        mustReconnectWSPracticeChat = false;
        backToMasterUrl = false;
        subStatus = "";
        ongoing_question = 0;
        reconnectionAttempts = 0;
        lastQuestionReceived = 0;
        lastResponseReceived = 0;
    }

    //--------------------------------------
    // List Of Parameters
    //--------------------------------------
    public void setParameters(JSONArray jArr){
        // Replaces any earlier list rather than adding to it; an empty array leaves an empty,
        // non-null list, so getParam then falls back on every lookup.
        this.listOfParams = new ArrayList<>();
        for(int i=0; i<jArr.length(); i++){
            try {
                // An element that is not a JSON object, or that Parameter rejects with
                // JSONException, is skipped and the loop moves on to the next index.
                Parameter param = new Parameter(jArr.getJSONObject(i));
                this.listOfParams.add(param);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns a new default Parameter when the name is neither loaded nor among the fallbacks, so
     * callers always get an object but its fields may be unset.
     */
    public Parameter getParam(String p_name){
        Parameter param = new Parameter();
        boolean parameterFound = false;
        if(this.listOfParams != null) {
            // The loop does not stop at the first hit, so if the server sends the same name twice,
            // the last entry wins.
            for (int i = 0; i < this.listOfParams.size(); i++) {
                String key = this.listOfParams.get(i).p_name;
                if (p_name.equals(key)) {
                    param = this.listOfParams.get(i);
                    parameterFound = true;
                }
            }
        }
        // Fallback values so it works even when there's no connection with the server
        if(this.listOfParams == null || parameterFound == false) {
            if (p_name.equals("version")) {
                param.p_value = "14";
                param.p_name = "version";
                param.p_field = "optional";
            }
            if (p_name.equals("max_lives")) {
                param.p_value = "3";
                param.p_name = "max_lives";
                param.p_field = "max_lives";
            }
            if (p_name.equals("start_delay")) {
                param.p_value = "0";
                param.p_name = "start_delay";
                param.p_field = "minutes";
            }
            if (p_name.equals("streak_active")) {
                param.p_value = "y";
                param.p_name = "streak_active";
                param.p_field = "streak_active";
            }
            if (p_name.equals("streak_number")) {
                param.p_value = "5";
                param.p_name = "streak_number";
                param.p_field = "streak_number";
            }
            if (p_name.equals("streak_reward")) {
                param.p_value = "5";
                param.p_name = "streak_reward";
                param.p_field = "streak_reward";
            }
            if (p_name.equals("redeemable_lives")) {
                param.p_value = "20";
                param.p_name = "redeemable_lives";
                param.p_field = "redeemable_lives";
            }
            // Several fallbacks below set a p_name that differs from the requested key
            // (audio_stream1 gives "audio_stream", max_winners_survival gives
            // "sudden_death_threshold", the demoSurvey keys give "survey"), so callers must match
            // on the key they passed, not on p_name.
            if (p_name.equals("audio_stream1")) {
                param.p_value = "http://friends-of-radius.ethz.ch/kohina.mp3";
                param.p_name = "audio_stream";
                param.p_field = "audio_stream";
            }
            if (p_name.equals("audio_stream2")) {
                param.p_value = "http://ice1.somafm.com/dronezone-128-mp3?t=1529999572";
                param.p_name = "audio_stream";
                param.p_field = "audio_stream";
            }
            if (p_name.equals("min_withdrawals")) {
                param.p_value = "50";
                param.p_name = "min_withdrawals";
                param.p_field = "min_withdrawals";
            }
            if (p_name.equals("max_lives_home")) {
                param.p_value = "3";
                param.p_name = "max_lives_home";
                param.p_field = "max_lives_home";
            }
            if (p_name.equals("max_lives_moneyforall")) {
                param.p_value = "12";
                param.p_name = "max_lives_moneyforall";
                param.p_field = "max_lives_moneyforall";
            }
            if (p_name.equals("comeback_later")) {
                param.p_value = "Vuelve un poco más tarde para seguir acumulando vidas";
                param.p_name = "comeback_later";
                param.p_field = "comeback_later";
            }
            if (p_name.equals("seconds_per_intro_screen")) {
                param.p_value = "5";
                param.p_name = "seconds_per_intro_screen";
                param.p_field = "seconds_per_intro_screen";
            }
            if (p_name.equals("max_lives_survival")) {
                param.p_value = "3";
                param.p_name = "max_lives_survival";
                param.p_field = "max_lives_survival";
            }
            if (p_name.equals("sudden_death_survival")) {
                param.p_value = "11";
                param.p_name = "sudden_death_survival";
                param.p_field = "sudden_death_survival";
            }
            if (p_name.equals("max_winners_survival")) {
                param.p_value = "5";
                param.p_name = "sudden_death_threshold";
                param.p_field = "sudden_death_threshold";
            }
            if (p_name.equals("optin-retries")) {
                param.p_value = "5";
                param.p_name = "retries";
                param.p_field = "retries";
            }
            if (p_name.equals("game_times")) {
                // Single-quoted list text; updateAlarms hands this value to org.json's JSONArray,
                // whose lenient parser accepts single quotes.
                param.p_value = "['20:00','23:00','02:00']";
                param.p_name = "game_times";
                param.p_field = "game_times";
            }
            if (p_name.equals("demoSurveyQ1")) {
                param.p_value = "['Hombre','Mujer']";
                param.p_name = "survey";
                param.p_field = "survey";
            }
            if (p_name.equals("demoSurveyQ3")) {
                param.p_value = "['Belize','Bolivia','Brasil','Chile','Colombia','Costa Rica','Ecuador','El Salvador','España','Estados Unidos','Guatemala','Honduras','México','Nicaragua','Panamá','Paraguay','Perú','Uruguay','Venezuela','Argentina']";
                param.p_name = "survey";
                param.p_field = "survey";
            }
            if (p_name.equals("demoSurveyQ4")) {
                param.p_value = "['Escuela Primaria','Escuela secundaria incompleta','Escuela secundaria completa','Cursó estudios universitarios - Pero no obtuvo un título','Título universitario Associate\\'s Degree (dos años)','Título universitario Bachelor\\'s Degree (cuatro años)','Título de posgrado']";
                param.p_name = "survey";
                param.p_field = "survey";
            }
            if (p_name.equals("demoSurveyQ5")) {
                param.p_value = "['Blanca','Verde','Roja']";
                param.p_name = "survey";
                param.p_field = "survey";
            }
            if (p_name.equals("demoSurveyQ6")) {
                param.p_value = "['Casado/vive con pareja','Soltero, vive solo','Soltero, vive con su(s) padre(s)','Divorciado','Separado','Viudo','Otro','Prefiero no responder']";
                param.p_name = "survey";
                param.p_field = "survey";
            }
            if (p_name.equals("demoSurveyQ7")) {
                param.p_value = "['Empleado en el gobierno o sector público','Tiempo completo en empresa privada','Medio tiempo en empresa privada','Dueño de negocio','Profesional independiente','Jubilado','Estudiante','Desempleado','Prefiero no responder']";
                param.p_name = "survey";
                param.p_field = "survey";
            }
            if (p_name.equals("demoSurveyQ8")) {
                param.p_value = "['1','2','3-4','5-6','Más de 6']";
                param.p_name = "survey";
                param.p_field = "survey";
            }
            if (p_name.equals("demoSurveyQ9")) {
                param.p_value = "['Sí','No']";
                param.p_name = "survey";
                param.p_field = "survey";
            }
            if (p_name.equals("demoSurveyQ10")) {
                param.p_value = "['Sí','No']";
                param.p_name = "survey";
                param.p_field = "survey";
            }
            if (p_name.equals("total_questions_for_duels")) {
                param.p_value = "5";
                param.p_name = "total_questions_for_duels";
                param.p_field = "total_questions_for_duels";
            }
            if (p_name.equals("lives_for_demo_survey")) {
                param.p_value = "3";
                param.p_name = "lives_for_demo_survey";
                param.p_field = "lives_for_demo_survey";
            }
            if (p_name.equals("question_nr")) {
                param.p_value = "";
                param.p_name = "question_nr";
                param.p_field = "question_nr";
            }
        }
        return param;
    }


    public void updateShowFromJSON(JSONObject dict){
        try {
            // show_id, prize, total_question and start are required; if one is missing, getInt or
            // getString throws and the fields after it in this block keep their old values while
            // earlier ones are already updated.
            show_id = dict.getInt("show_id");
            prize = dict.getString("prize");
            total_questions = dict.getInt("total_question");
            start = dict.getString("start");
            // mode and sponsor_pic are optional and keep their previous values when absent.
            if(dict.has("mode"))
                mode = dict.getString("mode");
            if(dict.has("sponsor_pic"))
                sponsor_pic = dict.getString("sponsor_pic");

            // Reset first so that a show without the key, or with any value other than exactly
            // "Y", counts as not friendly.
            is_friendly = false;
            if(dict.has("is_friendly") && dict.getString("is_friendly").equals("Y"))
                is_friendly = true;
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }


    //--------------------------------------
    // Singleton
    //--------------------------------------
    public static Singleton getInstance() {
        // Lazy creation with no locking; the instance made here never gets onCreate, which is why
        // the message methods create their list on demand.
        if (_instance == null)
            _instance = new Singleton();
        return _instance;
    }

    //--------------------------------------
    // token generation
    //--------------------------------------
    public String generateToken(){
        String token = "";
        try{
            // Formatting in UTC and keeping the first ten characters yields the UTC yyyy-MM-dd
            // date, so the token stays the same all UTC day and changes at UTC midnight, not local
            // midnight.
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
            token = formatter.format(Calendar.getInstance().getTime());
            // Keep only the UTC date part (yyyy-MM-dd)
            token = token.substring(0, 10);
            // On an exception the method returns whatever token held at that point: the empty
            // string or the bare date text.
            token = Utils.md5("TOKEN_SALT_PREFIX" + User.getInstance().facebook_id + "TOKEN_SALT_SUFFIX" + token);
        }
        catch (Exception e){
            e.printStackTrace();
        }
        return token;
    }

    public String generateTokenForQuestion(int questionNr){
        String token = "";
        // Scales the question number before appending it, e.g. question 4 appends "52" to the
        // hashed text.
        questionNr *= 13;
        try {
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
            token = formatter.format(Calendar.getInstance().getTime());
            token = token.substring(0, 10);
            token = Utils.md5("TOKEN_SALT_PREFIX" + User.getInstance().facebook_id + "TOKEN_SALT_SUFFIX" + token + Integer.toString(questionNr));
        }
        catch (Exception e){
            e.printStackTrace();
        }
        return token;
    }

    /**
     * Returns the exact unhashed text that generateTokenForQuestion hashes, so on the same UTC day
     * Utils.md5 of this result equals that method's token.
     */
    public String generateTokenForQuestionRaw(int questionNr){
        String token = "";

        questionNr *= 13;
        try {
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
            token = formatter.format(Calendar.getInstance().getTime());
            token = token.substring(0, 10);
            token = "TOKEN_SALT_PREFIX" + User.getInstance().facebook_id + "TOKEN_SALT_SUFFIX" + token + Integer.toString(questionNr);
        }
        catch (Exception e){
            e.printStackTrace();
        }
        return token;
    }

    public String generateTokenEOC(){
        String token = "";
        try{
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
            token = formatter.format(Calendar.getInstance().getTime());
            token = token.substring(0, 10);
            // Unlike generateToken, the date appears twice here, once right after the id and once
            // after the second salt.
            token = Utils.md5("TOKEN_SALT_PREFIX" + User.getInstance().facebook_id + token + "TOKEN_SALT_SUFFIX" + token);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return token;
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Registers push handling with OneSignal so notifications show even while the app is in
        // the foreground, and unsubscribes the device when the user turns notifications off.
        OneSignal.startInit(this)
                .inFocusDisplaying(OneSignal.OSInFocusDisplayOption.Notification)
                .unsubscribeWhenNotificationsAreDisabled(true)
                .init();
        // Starts a fresh, empty chat history each time the application process is created.
        listOfMessages = new ArrayList<>();
    }

    public void addMessage(ChatCell message){
        // Creates the list on demand for an instance whose onCreate has not run, such as one made
        // by getInstance.
        if(listOfMessages == null)
            listOfMessages = new ArrayList<>();
        listOfMessages.add(message);
    }

    /**
     * Detects a duplicate by comparing uuid against every stored message; this is a linear scan
     * that does not stop early, and it relies on each stored message having a non-null uuid.
     */
    public boolean isRepeated(ChatCell chatCell){
        if(listOfMessages == null)
            listOfMessages = new ArrayList<>();

        boolean isRepeated = false;
        for(int i=0; i<listOfMessages.size(); i++) {
            ChatCell currenMessage = listOfMessages.get(i);
            if (currenMessage.uuid.equals(chatCell.uuid)) {
                isRepeated = true;
            }
        }
        return isRepeated;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }

    //--------------------------------------
    // CHECK ALL CONNECTIONS
    //--------------------------------------
    public void checkWSConnection(){
        // The game socket and the chat socket are checked and restored independently, so one
        // closed socket does not affect the other.
        if(!Singleton.comm.isWSOpen())
            Singleton.comm.reEstablishWSIfNeeded();
        if(!Singleton.comm.isWSChatOpen())
            Singleton.comm.reEstablishChatWSIfNeeded();
    }

    //--------------------------------------
    // NOTIFICATIONS
    //--------------------------------------
    // Cancel the daily game alarms and schedule the activated ones again
    public void updateAlarms(Context context){
        String firstTime = "";
        String secondTime = "";
        String thirdTime = "";
        String time = "";

        Singleton.context = context;
        String fcm_preferences = "com.valterix.ganalana";
        SharedPreferences urlSharedPref = context.getSharedPreferences(fcm_preferences, Context.MODE_PRIVATE);

        // Each flag defaults to false, so on a fresh install no alarm is scheduled until the user
        // turns it on.
        boolean alarm1Activated = urlSharedPref.getBoolean("game1Notification", false);
        boolean alarm2Activated = urlSharedPref.getBoolean("game2Notification", false);
        boolean alarm3Activated = urlSharedPref.getBoolean("game3Notification", false);

        Parameter param = Singleton.getInstance().getParam("game_times");
        try {
            JSONArray jArr = new JSONArray(param.p_value);
            for(int i=0; i<jArr.length(); i++) {
                time = jArr.getString(i);
                // The times are given in GMT and converted here to local time text; only the first
                // three entries are used, and all three must exist and be at least five characters
                // long because the parsing below slices them.
                time = Utils.getFormattedLocalTimeFromGMTTime(time);
                if(i == 0) firstTime = time;
                if(i == 1) secondTime = time;
                if(i == 2) thirdTime = time;
                time = "";
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
        }

        //Set the first alarm
        Calendar now = new GregorianCalendar();
        // Reads hour and minute from fixed positions, which assumes an "hh:mm" prefix, as in
        // "08:30 PM".
        int hour = Integer.parseInt(firstTime.substring(0, 2));
        int min = Integer.parseInt(firstTime.substring(3, 5));
        // A "p" anywhere marks PM: "08:30 PM" becomes 20:30 and "12:15 PM" stays 12:15, while an
        // AM or 24-hour "12:15" becomes 00:15.
        if(firstTime.toLowerCase().contains("p")) { //Convert to 24hour time
            if(hour < 12) hour += 12;
        } else if(hour == 12) hour = 0;
        Calendar firstAlarm = new GregorianCalendar(Calendar.getInstance().get(Calendar.YEAR), Calendar.getInstance().get(Calendar.MONTH),Calendar.getInstance().get(Calendar.DAY_OF_MONTH), hour, min, 0);
        // Fires 6 to 9 minutes before the game, since nextInt(4) gives 0 to 3; e.g. a 20:00 game
        // with nextInt returning 2 schedules the alarm at 19:52.
        firstAlarm.add(Calendar.MINUTE, (new Random().nextInt(4) + 6) * -1);
        // A time already past today moves to tomorrow so that setRepeating does not fire at once
        // for a missed slot.
        if(firstAlarm.getTimeInMillis() < now.getTimeInMillis())
            firstAlarm.add(Calendar.DAY_OF_MONTH, 1);
        AlarmManager alarmMgr0 = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Request codes 101, 102 and 103 keep the three PendingIntents distinct even though they
        // share the same Intent; with one shared code, each alarm would cancel or replace the
        // others.
        PendingIntent alarmIntent0 = PendingIntent.getBroadcast(context, 101, new Intent(context, MyReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT);
        // Cancelling first makes each call idempotent: an earlier schedule is removed before the
        // new time is set, so alarms never pile up.
        alarmMgr0.cancel(alarmIntent0);
        if(alarm1Activated)
            alarmMgr0.setRepeating(AlarmManager.RTC_WAKEUP, firstAlarm.getTimeInMillis(), AlarmManager.INTERVAL_DAY, alarmIntent0);


        //Set the second alarm
        hour = Integer.parseInt(secondTime.substring(0, 2));
        min = Integer.parseInt(secondTime.substring(3, 5));
        if(secondTime.toLowerCase().contains("p")) { //Convert to 24hour time
            if(hour < 12) hour += 12;
        } else if(hour == 12) hour = 0;
        Calendar secondAlarm = new GregorianCalendar(Calendar.getInstance().get(Calendar.YEAR), Calendar.getInstance().get(Calendar.MONTH),Calendar.getInstance().get(Calendar.DAY_OF_MONTH), hour, min, 0);
        // Draws a new random offset for each alarm, so the three lead times can differ from one
        // another and from one call to the next.
        secondAlarm.add(Calendar.MINUTE, (new Random().nextInt(4) + 6) * -1);
        if(secondAlarm.getTimeInMillis() < now.getTimeInMillis())
            secondAlarm.add(Calendar.DAY_OF_MONTH, 1);
        AlarmManager alarmMgr1 = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent alarmIntent1 = PendingIntent.getBroadcast(context, 102, new Intent(context, MyReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT);
        alarmMgr1.cancel(alarmIntent1);
        if(alarm2Activated)
            alarmMgr1.setRepeating(AlarmManager.RTC_WAKEUP, secondAlarm.getTimeInMillis(), AlarmManager.INTERVAL_DAY, alarmIntent1);

        //Set the third alarm
        hour = Integer.parseInt(thirdTime.substring(0, 2));
        min = Integer.parseInt(thirdTime.substring(3, 5));
        if(thirdTime.toLowerCase().contains("p")) { //Convert to 24hour time
            if(hour < 12) hour += 12;
        } else if(hour == 12) hour = 0;
        Calendar thirdAlarm = new GregorianCalendar(Calendar.getInstance().get(Calendar.YEAR), Calendar.getInstance().get(Calendar.MONTH),Calendar.getInstance().get(Calendar.DAY_OF_MONTH), hour, min, 0);
        thirdAlarm.add(Calendar.MINUTE, (new Random().nextInt(4) + 6) * -1);
        if(thirdAlarm.getTimeInMillis() < now.getTimeInMillis())
            thirdAlarm.add(Calendar.DAY_OF_MONTH, 1);
        AlarmManager alarmMgr2 = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Third slot, using the same parsing, offset and next-day rule as the first; an empty
        // thirdTime from a game_times list with fewer than three entries would make the substring
        // calls above throw.
        PendingIntent alarmIntent2 = PendingIntent.getBroadcast(context, 103, new Intent(context, MyReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT);
        alarmMgr2.cancel(alarmIntent2);
        if(alarm3Activated)
            alarmMgr2.setRepeating(AlarmManager.RTC_WAKEUP, thirdAlarm.getTimeInMillis(), AlarmManager.INTERVAL_DAY, alarmIntent2);
    }
}
