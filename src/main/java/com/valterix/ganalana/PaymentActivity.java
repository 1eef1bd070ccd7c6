/*
 * Presents the choice of withdrawal methods. onCreate inflates the layout, then prepareLayout
 * binds the views, sets fonts, loads a banner ad, opens a warning popup when the User singleton
 * reports an unverified email, and hides the international rows for a Mexican country value. Each
 * click handler passes a mode string to openForm, which starts PaymentFormActivity and finishes
 * this screen. Back navigation goes to MainActivity rather than to whatever was below.
 */
package com.valterix.ganalana;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.valterix.ganalana.Models.User;

public class PaymentActivity extends AppCompatActivity {

    /**
     * Log tag used only by onCreate.
     */
    String                 tag = "Lana";
    Typeface               roboto;
    Typeface               robotoCondensed;
    private AdView         adViewHomepage;
    TextView               textWithdraw;
    TextView               textSelect;
    TextView               heartBgnd1;
    ImageView              imagePaypal;
    TextView               textPaypalAccount;
    TextView               heartBgnd2;
    ImageView              imageCard;
    TextView               textTransferCard;
    TextView               heartBgnd3;
    ImageView              imageBitso;
    TextView               textBitsoAccount;
    View                   lineSeparator;
    ImageView              imageEarth;
    TextView               textEarth;
    TextView               heartBgnd4;
    ImageView              imageMexiFlag;
    ImageView              imageBank;
    TextView               textTransferSPEI;
    TextView               textMexOnly;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(tag,"onCreate");

        setContentView(R.layout.activity_payment);
        prepareLayout();
    }

    public void prepareLayout() {
        // The file under the name roboto is the bold face; only the regular condensed face is
        // applied on this screen.
        robotoCondensed = Typeface.createFromAsset(getAssets(), "fonts/RobotoCondensed-Regular.ttf");
        roboto          = Typeface.createFromAsset(getAssets(), "fonts/RobotoCondensed-Bold.ttf");

        textWithdraw     = (TextView)  findViewById(R.id.textWithdraw); textWithdraw.setTypeface(robotoCondensed);
        textSelect       = (TextView) findViewById(R.id.textSelect); textSelect.setTypeface(robotoCondensed);
        heartBgnd1       = (TextView) findViewById(R.id.heartBgnd1);
        heartBgnd2       = (TextView) findViewById(R.id.heartBgnd2);
        heartBgnd3       = (TextView) findViewById(R.id.heartBgnd3);
        heartBgnd4       = (TextView) findViewById(R.id.heartBgnd4);
        imagePaypal      = (ImageView) findViewById(R.id.imagePaypal);
        textPaypalAccount= (TextView) findViewById(R.id.textPaypalAccount);
        imageCard        = (ImageView) findViewById(R.id.imageCard);
        textTransferCard = (TextView) findViewById(R.id.textTransferCard);
        imageBitso       = (ImageView) findViewById(R.id.imageBitso);
        textBitsoAccount = (TextView) findViewById(R.id.textBitsoAccount);
        imageEarth       = (ImageView) findViewById(R.id.imageEarth);
        textEarth        = (TextView) findViewById(R.id.textEarth);
        imageMexiFlag    = (ImageView) findViewById(R.id.imageMexiFlag);
        imageBank        = (ImageView) findViewById(R.id.imageBank);
        textTransferSPEI = (TextView) findViewById(R.id.textTransferSPEI);
        textMexOnly      = (TextView) findViewById(R.id.textMexOnly);
        lineSeparator    = (View) findViewById(R.id.lineSeparator);

        // Bound to the payment screen's ad view despite the field name; a fresh AdRequest is built
        // every time the layout is prepared.
        adViewHomepage = (AdView)findViewById(R.id.adViewPayment);
        AdRequest adRequest = new AdRequest.Builder().build();
        adViewHomepage.loadAd(adRequest);

        // The popup is started on top without finishing this screen, so the method list is still
        // there when the popup closes, after 3 seconds unless a "seconds" extra says otherwise.
        if (!User.getInstance().email_verified) {
            openWarning();
        }

        if (User.getInstance().country.equals("M" + Character.toString('\u00E9') + "xico") || User.getInstance().country.equals( "Mexico")) {
            // INVISIBLE rather than GONE keeps the hidden rows' space, so the remaining options
            // stay where the layout puts them.
            heartBgnd1.setVisibility(View.INVISIBLE);
            imagePaypal.setVisibility(View.INVISIBLE);
            textPaypalAccount.setVisibility(View.INVISIBLE);

            imageEarth.setVisibility(View.INVISIBLE);
            textEarth.setVisibility(View.INVISIBLE);
            lineSeparator.setVisibility(View.INVISIBLE);
       } //if for mexicanos, paypal y transferencia van ocultos

    }

    /**
     * Overrides the default back behaviour: it opens MainActivity and finishes this activity.
     */
    public void onBackPressed() {
        Intent next = new Intent(getApplicationContext(), MainActivity.class);
        startActivity(next);
        finish();
    }

    /**
     * The unused View argument gives the public void name(View) shape that an XML onClick
     * attribute requires; the string is the mode PaymentFormActivity branches on.
     */
    public void speiClicked(View v) {
        openForm("spei");
    }

    public void debitClicked(View v) {
        openForm("card");
    }

    public void bitsoClicked(View v) {
        openForm("bitso");
    }

    public void paypalClicked(View v) {
        openForm("paypal");
    }

    /**
     * The method travels in the "mode" extra. This screen is finished here, so it only comes back
     * when PaymentFormActivity.onBackPressed starts it again.
     */
    public void openForm(String method) {
        Intent next = new Intent(getApplicationContext(), PaymentFormActivity.class);
        next.putExtra("mode", method);
        startActivity(next);
        finish();
    }

    /**
     * Unlike the form screen's popup, this one uses the activity itself as context and passes no
     * duration.
     */
    public void openWarning() {
        Intent next = new Intent(this, PopupActivity.class);
        next.putExtra("textToDisplay", getResources().getString(R.string.verifyEmailWarningMsg));
        startActivity(next);
    } //method
}
