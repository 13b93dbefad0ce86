/*
 * Robolectric tests of the premium upgrade on HomeActivity. home() signs in the SAM user, clears
 * that user's subscription node and opens the card dialog from the account tab. pay() fills in the
 * dialog and presses its positive button. The first test checks the month-and-year expiry picker
 * and a first attempt that ends in the card error toast. It then points Stripe at a local
 * HttpServer that answers with a token and a paid charge, and checks the subscription record
 * written to Firebase. The second test walks through each validation toast and checks that nothing
 * is written.
 */
package com.app.flopyup;

import android.content.Intent;
import android.content.res.Resources;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;

import com.app.flopyup.activities.HomeActivity;
import com.app.flopyup.db.UserItem;
import com.app.flopyup.network.RequestManager;
import com.app.flopyup.utils.PrefsHandler;
import com.firebase.client.Firebase;
import com.stripe.Stripe;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.atomic.AtomicReference;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static java.util.Calendar.YEAR;
import static org.junit.Assert.*;
import static org.robolectric.shadows.ShadowToast.getTextOfLatestToast;

/** Sam Lee upgrades to premium with a card. */
public class PaymentTest extends AppTestSupport {

    /**
     * Read once when the class loads. Expiry years are built relative to it, so Y + 1 is always in
     * the future and Y - 1 is always in the past.
     */
    private static final int Y = Calendar.getInstance().get(YEAR);

    /**
     * The subscription node keyed by id 1000002, the same id as the UserItem passed in home().
     * Tests read it to see whether a subscription was written.
     */
    private static Firebase sub() {
        return RequestManager.getUserSubscription().child("facebook:1000002");
    }

    /**
     * After the Upgrade click the latest dialog is the card dialog. The cast fails if some other
     * kind of dialog was shown last.
     */
    private static AlertDialog card() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Signed in as Sam without a subscription, HomeActivity opened as LoginFragment does, Upgrade clicked. */
    private static HomeActivity home() throws Exception {
        // Sign in first. Writing null then removes any subscription left by an earlier test, so
        // the account page offers Upgrade rather than Premium Member.
        signIn(RequestManager.getBaseUrl(), SAM);
        write(sub(), null);
        HomeActivity a = Robolectric.buildActivity(HomeActivity.class, new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class)
                .putExtra("USER_DETAILS", new UserItem(1000002L, "Sam Lee", "sam.lee@mail.example", "http://localhost/sam.jpg"))).setup().get();
        // The Login tab has to be opened before the Upgrade button exists to be clicked.
        click(waitForText(a, "Login"));
        click(waitForText(a, "Upgrade to Premium"));
        return a;
    }

    /**
     * Fills in the card name, number and CVV, optionally sets the expiry, then submits through the
     * dialog's positive button.
     */
    private static void pay(HomeActivity a, AlertDialog d, String number, String cvv, int year) {
        ((EditText) d.findViewById(R.id.cardName)).setText("Sam Lee");
        ((EditText) d.findViewById(R.id.cardNumber)).setText(number);
        ((EditText) d.findViewById(R.id.cardCVV)).setText(cvv);
        // Calls onDateSet directly with month 12, skipping the picker. A year of 0 leaves whatever
        // expiry the field already holds.
        if (year > 0) a.onDateSet(year, 12, 1);
        click(d.getButton(BUTTON_POSITIVE));
    }

    @Test
    @Config(qualifiers = "en-rGB")
    public void standInDeclinesTheCardThenAPaidChargeWritesTheSubscription() throws Exception {
        HomeActivity a = home();
        AlertDialog d = card();
        EditText exp = d.findViewById(R.id.cardExp);
        // Clicking the expiry field shows a DialogFragment tagged "Date Dialog". The picker's
        // dialog is reached through the fragment manager.
        click(exp);
        android.app.AlertDialog picker = (android.app.AlertDialog) ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag("Date Dialog")).getDialog();
        // The day spinner is hidden, not the month, though this locale puts the day first.
        assertEquals(View.GONE, picker.findViewById(Resources.getSystem().getIdentifier("day", "id", "android")).getVisibility());
        assertTrue(picker.findViewById(Resources.getSystem().getIdentifier("month", "id", "android")).isShown());
        ((DatePicker) picker.findViewById(R.id.datePicker)).updateDate(Y + 1, 2, 1);
        click(picker.getButton(BUTTON_POSITIVE));
        assertEquals("03/" + (Y + 1), exp.getText().toString());
        // Year 0 keeps the March expiry picked above.
        pay(a, d, "4242424242424242", "123", 0);
        // With the default Stripe API base, this first submit ends in the card error toast and the
        // subscription node stays null.
        waitFor(() -> "Oops, we experienced an error with your card. Please try again.".equals(getTextOfLatestToast()));
        assertNull(read(sub()));

        // Our own Stripe: a token, then a paid charge.
        AtomicReference<String> charge = new AtomicReference<>();
        // Port 0 lets the system pick a free port, which is read back through getAddress() when
        // overriding the API base.
        HttpServer s = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        s.createContext("/", x -> {
            // Requests to /v1/tokens get the token reply. Any other path is treated as the charge,
            // and its whole form body is captured, because the \A delimiter makes the Scanner
            // return the stream as one token.
            boolean token = x.getRequestURI().getPath().equals("/v1/tokens");
            if (!token) charge.set(new Scanner(x.getRequestBody()).useDelimiter("\\A").next());
            byte[] b = (token ? "{\"id\":\"tok_1\",\"object\":\"token\",\"livemode\":false,\"created\":1700000000,\"used\":false,\"card\":{\"id\":\"card_1\",\"object\":\"card\",\"last4\":\"4242\",\"brand\":\"Visa\",\"type\":\"Visa\",\"exp_month\":12,\"exp_year\":2099,\"country\":\"US\",\"name\":\"Sam Lee\"}}"
                    : "{\"id\":\"ch_1\",\"object\":\"charge\",\"paid\":true,\"amount\":99,\"currency\":\"usd\",\"livemode\":false}").getBytes();
            // The content length given equals the byte count of the body. Closing the exchange
            // ends the response.
            x.sendResponseHeaders(200, b.length);
            x.getResponseBody().write(b);
            x.close();
        });
        s.start();
        // The old base is kept so the finally block can restore it and stop the server even when a
        // wait fails. Later tests then never reach this server.
        String base = Stripe.getApiBase();
        Stripe.overrideApiBase("http://localhost:" + s.getAddress().getPort());
        try {
            // The first card dialog is gone, so the subscription button is clicked again to open a
            // fresh one for card() to return.
            click(a.findViewById(R.id.subscription_button));
            pay(a, card(), "4242424242424242", "123", Y + 1);
            waitFor(() -> "Success! You're now a premium member.".equals(getTextOfLatestToast()));
        } finally {
            Stripe.overrideApiBase(base);
            s.stop(0);
        }
        // The charge body is form-encoded, so the @ in the email is sent as %40. The body itself
        // is the failure message, so a mismatch shows what was actually sent.
        assertTrue(charge.get(), charge.get().contains("amount=99") && charge.get().contains("source=tok_1") && charge.get().contains("receipt_email=sam.lee%40mail.example"));
        Map<?, ?> m = (Map<?, ?>) read(sub());
        assertEquals(true, m.get("isActive"));
        assertEquals("sam.lee@mail.example", m.get("receipt_email"));
        assertEquals("ch_1", m.get("payment_stripe_id"));
        // The end date should be one year from now. A 120000 ms (two-minute) tolerance absorbs the
        // gap between the app's clock reading and this one.
        long end = ((Number) m.get("subscription_end_date")).longValue();
        Calendar c = Calendar.getInstance();
        c.add(YEAR, 1);
        assertTrue(Math.abs(c.getTimeInMillis() - end) < 120000);
        // The details text formats that same end timestamp as MM/dd/yyyy.
        assertEquals("Your subscription ends " + new SimpleDateFormat("MM/dd/yyyy").format(end), m.get("subscription_details"));
        assertTrue(PrefsHandler.getInstance(a).getUserSubscription());
        waitForText(a, "Premium Member");
    }

    @Test
    public void cardChecksRefuseMissingFieldsBadNumberBadCvvAndPastDates() throws Exception {
        HomeActivity a = home();
        // Pressing pay with every field empty gives the missing-details toast.
        click(card().getButton(BUTTON_POSITIVE));
        assertEquals("Oops, missing card details", getTextOfLatestToast());
        // "1234" fails the number check even though the expiry year is valid.
        pay(a, card(), "1234", "123", Y);
        assertEquals("Looks like you entered an invalid card number", getTextOfLatestToast());
        // A one-digit CVV is refused even with a valid card number.
        pay(a, card(), "4242424242424242", "1", Y);
        assertEquals("Incorrect CVV number", getTextOfLatestToast());
        EditText exp = card().findViewById(R.id.cardExp);
        // A date in last year is refused with a toast and leaves the expiry field empty.
        a.onDateSet(Y - 1, 12, 1);
        assertEquals("You entered a wrong date", getTextOfLatestToast());
        assertEquals("", exp.getText().toString());
        // Calendar.MONTH is zero-based, hence the +1. The current month of the current year is
        // accepted and shown with a two-digit month, for example 5 becomes "05/" followed by Y.
        int m = Calendar.getInstance().get(Calendar.MONTH) + 1;
        a.onDateSet(Y, m, 1);
        assertEquals(String.format("%02d/%d", m, Y), exp.getText().toString());
        // None of the refused attempts wrote a subscription.
        assertNull(read(sub()));
    }
}
