/*
 * Shows the how-to-play screen. prepareLayout styles the views, fills the body with HTML
 * instructions rendered by Html.fromHtml, and shows the user's invite line only when the user has
 * data. Tapping share opens PopupActivity at once and, through a CountDownTimer started in holdOn,
 * opens the system share chooser with the referral text three seconds later. The timer is kept in
 * shareTimer so that a repeated tap or onDestroy can cancel it.
 */
package com.valterix.ganalana;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.valterix.ganalana.Managers.EventTracker;
import com.valterix.ganalana.Models.User;

public class InfoActivity extends AppCompatActivity {

    String tag = "Lana";

    TextView textInstructions;
    TextView textInstructionsBody;
    TextView textShare;

    Typeface robotoCondensed;
    Typeface roboto;

    ImageView imageShare;

    /**
     * Holds the pending delay from holdOn, so it can be cancelled before a new one starts and when
     * the activity is destroyed.
     */
    CountDownTimer shareTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(tag, "onCreate");
        setContentView(R.layout.activity_info);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        prepareLayout();


    }

    public void prepareLayout(){
        robotoCondensed = Typeface.createFromAsset(getAssets(),"fonts/RobotoCondensed-Regular.ttf");
        roboto = Typeface.createFromAsset(getAssets(), "fonts/RobotoCondensed-Bold.ttf");

        textInstructions = (TextView) findViewById(R.id.textInstructions);
        textInstructions.setTypeface(roboto);

        textInstructionsBody = (TextView) findViewById(R.id.textInstructionsBody);
        textInstructionsBody.setTypeface(robotoCondensed);

        textShare = (TextView) findViewById(R.id.textShare);
        textShare.setTypeface(robotoCondensed);
        imageShare = (ImageView) findViewById(R.id.imageShare);

        // Without user data, the share icon and line are set to INVISIBLE, so they are hidden but
        // still take up their space in the layout.
        if (User.getInstance().hasData()) {
            // The line reads inviteHead + " '<code>'" + inviteTail, with no space added after the
            // closing quote.
            textShare.setText( getApplicationContext().getResources().getString(R.string.inviteHead) + " '" + getRefCode() + "'" + getApplicationContext().getResources().getString(R.string.inviteTail) );
        } else {
            imageShare.setVisibility(View.INVISIBLE);
            textShare.setVisibility(View.INVISIBLE);
        }

        String instructions = "<br>HORARIOS DE JUEGOS";
        instructions = instructions + "<br>\u00a0- Cada vez que abras la aplicación, podrás ver la hora y el premio del siguiente juego.\u00a0 Suelen ser a las 3PM, 6PM y 9PM, aunque a veces tenemos juegos espontáneos.";
        instructions = instructions + "<br>";
        instructions = instructions + "<br>COMO JUGAR";
        instructions = instructions + "<br>\u00a0- Cinco minutos antes de que comience el juego, empezará una cuenta regresiva.\u00a0 Es importante abrir la aplicación durante esta etapa para poder conectarte al sistema de juego antes de que se muestre la primera pregunta.";
        instructions = instructions + "<br>\u00a0- Cada juego tiene cierta cantidad de preguntas y hay 10 segundos para contestar cada una de ellas.";
        instructions = instructions + "<br>";
        instructions = instructions + "<br>COMO GANAR";
        instructions = instructions + "<br>\u00a0- Tenemos tres formatos de juegos. El formato regular requiere llegar a la última pregunta (se pueden usar hasta tres vidas) y contestarla bien. En esta modalidad, los ganadores se reparten el premio.";
        instructions = instructions + "<br>\u00a0- En el formato de juego llamado 'Todos Ganan' se gana dinero por cada pregunta correcta. En promedio cada pregunta correcta resultará en $0.20 - $0.80, pero al sacar varias bien y jugar seguido se acumulan las ganancias.";
        instructions = instructions + "<br>\u00a0- Por último, en el formato 'Survivor' solo puede quedar un ganador. A partir de cierta pregunta, se pasa a la fase de muerte súbita, donde no se pueden usar vidas y habrá rondas de preguntas mientras haya más de un acertante.";
        instructions = instructions + "<br>";
        instructions = instructions + "<br>COMO COBRAR";
        instructions = instructions + "<br>\u00a0- Cada quien puede ver lo que ha ganado y lo que tiene por cobrar. Para intercambiar entre las ganancias totales y lo que hay por cobrar simplemente presione donde sale esta información.";
        instructions = instructions + "<br>\u00a0- Puedes retirar tus ganancias cuando acumules al menos $50 MXN.";
        instructions = instructions + "<br>\u00a0- Para retirar tus ganancias, utiliza el botón COBRAR de la pantalla principal y proporciona la información solicitada.";
        instructions = instructions + "<br>\u00a0- Tienes cuatro opciones distintas pata cobrar: CLABE, tarjeta de crédito, Bitso y Paypal.";
        instructions = instructions + "<br>";
        instructions = instructions + "<br>USAR Y RECUPERAR TUS VIDAS";
        instructions = instructions + "<br>\u00a0- Si contestas una pregunta mal, puedes usar una vida extra para seguir jugando.\u00a0 Puedes usar hasta tres vidas por juego.";
        instructions = instructions + "<br>\u00a0- Si llegas a perder, es importante quedarse observando el juego hasta el final, ya que en la pantalla de ganadores saldrá una opción para poder recuperar vidas que podrás usar en los próximos juegos";
        instructions = instructions + "<br>\u00a0- Adicionalmente puedes conseguir más presionando el botón '+Vidas' en el app";
        instructions = instructions + "<br>¡Mucha suerte!";

        // Html.fromHtml turns the <br> tags into line breaks before the text is set.
        textInstructionsBody.setText(Html.fromHtml(instructions));
    }

    /**
     * Uses the same rule as the other screens: the name plus the last two characters of
     * facebook_id, with spaces removed. On a null or too-short id, the exception is printed and ""
     * is returned.
     */
    public String getRefCode(){
        String refCode = "";
        try {
            int size = User.getInstance().facebook_id.length();
            String facebook_end = User.getInstance().facebook_id.substring(size -2);

            String refCodeBase = User.getInstance().name + facebook_end;
            refCode = refCodeBase.replaceAll(" ", "");
        } catch (Exception e){
            e.printStackTrace();
        }

        return refCode;
    }

    public void noClicked(View view){
        finish();
    }

    /**
     * Shares head + " '<code>' " + tail with no fallback for an empty code, so an empty code
     * leaves " '' " in the text. The share event is logged right away.
     */
    public void OldshareClicked(View view){
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);

        sendIntent.setType("text/plain");
        String textToUseA = getResources().getString(R.string.shareTextHead);
        String refCode = getRefCode();
        String textToUseB = " '" + refCode + "' ";
        String textToUseC = getResources().getString(R.string.shareTextTail);
        String textToUseMid = textToUseA + textToUseB;


        String shareBodyText = textToUseMid + textToUseC;
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Gana Lana");
        sendIntent.putExtra(Intent.EXTRA_TEXT, shareBodyText);
        startActivity(Intent.createChooser(sendIntent, "Share via"));
        new EventTracker("share", "");
    }

    /**
     * The order matters: holdOn starts the 3000 ms timer first and the popup opens on top, so the
     * chooser appears about three seconds after the popup.
     */
    public void shareClicked(View view){
        holdOn();
        openPopup();
        selfDestruction();
    }
    /**
     * Passes the message under textToDisplay and false under chachin.
     */
    public void openPopup(){
        Intent intent = new Intent(this, PopupActivity.class);
        intent.putExtra("textToDisplay", "¡Por cada persona que utilice tu código, recibirás tres vidas");
        intent.putExtra("chachin", false);
        startActivity(intent);
    }

    public void holdOn(){
        // Only onFinish does work, 3000 ms after start. The event is logged when the chooser
        // opens, not when a share completes. A tap again restarts the wait, for one chooser.
        if (shareTimer != null) shareTimer.cancel();
        shareTimer = new CountDownTimer(3000, 1000) {

            public void onTick(long millisUntilFinished) {

            }

            // Runs on the thread that created the timer once the 3000 ms elapse. It rebuilds the
            // share text at that moment, so the code reflects the user data at that time.
            public void onFinish() {
                new EventTracker("shared_lives", "");
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);

                sendIntent.setType("text/plain");
                String textToUseA = getResources().getString(R.string.shareTextHead);
                String refCode = getRefCode();
                String textToUseB = " '" + refCode + "' ";
                String textToUseC = getResources().getString(R.string.shareTextTail);
                String textToUseMid = textToUseA + textToUseB;


                String shareBodyText = textToUseMid + textToUseC;
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Gana Lana");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareBodyText);
                startActivity(Intent.createChooser(sendIntent, "Share via"));
            }
        }.start();
    }

    @Override
    protected void onDestroy() {
        // Cancelling here stops a pending onFinish from opening the chooser after this activity is
        // gone.
        if (shareTimer != null) shareTimer.cancel();
        super.onDestroy();
    }

    public void selfDestruction(){
        new CountDownTimer(6000, 1000) {

            public void onTick(long millisUntilFinished) {

            }

            public void onFinish() {

            }
        }.start();

    }
}
