/*
 * Drives the payout flow end to end against the test server. Each test signs a player in, opens
 * the method list and follows the tap into the form for one method, then either submits it or
 * reads the message the form shows. Because form() waits for the calculated earnings before
 * returning, every assertion runs after the amount has loaded. Requests reach the server as
 * lana_register_payment_request events. The tests count and read these events to see what was sent
 * and whether the player's pending and in-progress balances moved.
 */
package com.valterix.ganalana;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.valterix.ganalana.globals.Singleton;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Getting paid: the method list, the form for the method, the request and the return home. */
public class PaymentTest extends AppTest {

    /**
     * Key under which the test server keeps Ana López's account; her balances are read through it
     * after a request.
     */
    private static final String ANA = "1000000000000901";
    private static final String REQUEST = "lana_register_payment_request";

    @Before
    public void parameters() throws Exception {
        // Installed before each test so the form finds its settings such as min_withdrawals; the
        // minimum test then overwrites one of them in place.
        Singleton.getInstance().setParameters(server.parameters());
    }

    /** Opens the method list, picks a method and waits for the form to show the earnings. */
    private PaymentFormActivity form(int method) throws Exception {
        // Clears screens started earlier, so started(PaymentFormActivity) finds the one this tap
        // opens rather than one left from an earlier round of the loop.
        shadowOf(app).clearNextStartedActivities();
        open(PaymentActivity.class).findViewById(method).performClick();
        PaymentFormActivity form = (PaymentFormActivity) follow(started(PaymentFormActivity.class));
        // Without this wait the form could be inspected before the earnings arrive, while
        // textAmountCalculated is still empty.
        waitUntil("the earnings", () -> text(form, R.id.textAmountCalculated).length() > 0);
        return form;
    }

    /**
     * Sets only the method's own field before tapping submit; other fields, such as the
     * beneficiary, keep whatever the form already holds.
     */
    private static void submit(PaymentFormActivity form, int field, String value) {
        ((TextView) form.findViewById(field)).setText(value);
        form.findViewById(R.id.textSubmitRequest).performClick();
    }

    @Test
    public void withdrawsByEachMethodAndReturnsHome() throws Exception {
        // Each row holds the method's button, the method name the request must carry, the field
        // shown for it and a valid value. The request also stores that value under a key equal to
        // the method name (checked below).
        Object[][] methods = {
                {R.id.heartBgnd4, "clabe", R.id.editClabe, "012180001234567891"},
                {R.id.heartBgnd2, "card", R.id.editCard, "4152313412341234"},
                {R.id.heartBgnd3, "bitso", R.id.editBitso, "ana@bitso.mx"},
                {R.id.heartBgnd1, "paypal", R.id.editPaypal, "ana@paypal.mx"}};
        for (Object[] m : methods) {
            // Server and toasts are reset each round, so events(REQUEST).get(0) is this method's
            // request and the balance starts again at $120.00.
            server.reset();
            ShadowToast.reset();
            signIn("Ana López", "ana@ejemplo.mx");
            PaymentFormActivity form = form((int) m[0]);
            assertEquals("$120.00", text(form, R.id.textAmountCalculated));
            assertEquals(View.VISIBLE, form.findViewById((int) m[2]).getVisibility());

            submit(form, (int) m[2], (String) m[3]);

            // An accepted request sends the player to the home screen, shows the up-to-48 toast
            // and closes the form.
            started(MainActivity.class);
            assertTrue(ShadowToast.showedToast(app.getString(R.string.upto48)));
            assertTrue(form.isFinishing());
            JSONObject request = server.events(REQUEST).get(0);
            assertEquals(m[1], request.getString("method"));
            assertEquals(m[3], request.getString((String) m[1]));
            assertEquals("Ana López", request.getString("beneficiary"));
            // The whole $120.00 moves from pending to in progress: 120 in progress, 0 pending.
            assertEquals(120, server.user(ANA).getDouble("in_progress"), 0.001);
            assertEquals(0, server.user(ANA).getDouble("pending"), 0.001);
        }
    }

    @Test
    public void belowTheMinimumOrWithARequestInProgressTheFormDoesNotSubmit() throws Exception {
        signIn("Carla Núñez", "carla@ejemplo.mx");
        // With the minimum raised to 100, Carla's earnings fall under it, so the form shows the
        // minimum and the submit button is not clickable.
        Singleton.getInstance().getParam("min_withdrawals").p_value = "100";
        PaymentFormActivity form = form(R.id.heartBgnd4);
        assertEquals("El retiro mínimo es de $100.00", text(form, R.id.textMessage));
        assertFalse(form.findViewById(R.id.textSubmitRequest).isClickable());

        signIn("Ana López", "ana@ejemplo.mx");
        // Ana's first request succeeds and puts $120.00 in progress, so a new form for her refuses
        // a second one and names the amount already requested.
        submit(form(R.id.heartBgnd4), R.id.editClabe, "012180001234567891");
        started(MainActivity.class);
        form = form(R.id.heartBgnd4);
        assertEquals("Ya tienes $120.00 solicitados.", text(form, R.id.textMessage));
        assertFalse(form.findViewById(R.id.textSubmitRequest).isClickable());
    }

    @Test
    public void theClabeFormChecksItsFieldsAlsoOnASecondTry() throws Exception {
        signIn("Ana López", "ana@ejemplo.mx");
        PaymentFormActivity form = form(R.id.heartBgnd4);
        ((TextView) form.findViewById(R.id.editBeneficiary)).setText(" ");
        // A beneficiary of one space counts as missing, so submit stops at the beneficiary check
        // before the CLABE is looked at.
        submit(form, R.id.editClabe, "012180001234567891");
        assertEquals("Complete datos de beneficiario", text(form, R.id.textMessage));

        ((TextView) form.findViewById(R.id.editBeneficiary)).setText("Ana López");
        // Seventeen digits, one short of the 18 the CLABE check needs; no request reaches the
        // server.
        submit(form, R.id.editClabe, "01218000123456789");
        assertEquals("Revise el campo CLABE. Debe tener 18 dígitos", text(form, R.id.textMessage));
        assertEquals(0, server.events(REQUEST).size());

        // The server refuses the first request (the earnings went down meanwhile); the form stays.
        server.user(ANA).put("pending", 20);
        submit(form, R.id.editClabe, "012180001234567891");
        // The refusal arrives as a toast while the form stays open, so a second submit on the same
        // form can be checked.
        waitUntil("the refusal", () -> app.getString(R.string.somethingwentwrong).equals(lastToast()));
        // On the second try the field is still validated before sending: the server keeps its
        // single request and nothing moves into progress.
        submit(form, R.id.editClabe, "01218000123456789");
        assertEquals("Revise el campo CLABE. Debe tener 18 dígitos", text(form, R.id.textMessage));
        assertEquals(1, server.events(REQUEST).size());
        assertEquals(0, server.user(ANA).getDouble("in_progress"), 0.001);
    }

    @Test
    public void theOtherMethodsCheckTheirFields() throws Exception {
        signIn("Ana López", "ana@ejemplo.mx");
        // Each row holds a method's button, its field, a malformed value and the expected message.
        // The card value has 14 digits, and the Bitso and PayPal values are not in e-mail form.
        Object[][] cases = {
                {R.id.heartBgnd2, R.id.editCard, "41523134123412", "Revise el número de tarjeta por favor."},
                {R.id.heartBgnd3, R.id.editBitso, "ana.bitso.mx", "La cuenta de Bitso debe tener formato email."},
                {R.id.heartBgnd1, R.id.editPaypal, "ana@paypal", "La cuenta de Paypal debe tener formato email."}};
        for (Object[] c : cases) {
            PaymentFormActivity form = form((int) c[0]);
            submit(form, (int) c[1], (String) c[2]);
            assertEquals(c[3], text(form, R.id.textMessage));
        }
        // No malformed value reaches the server, whatever the method.
        assertEquals(0, server.events(REQUEST).size());
    }
}
