/*
 * Charges a Stripe card token for a one-year subscription on a background thread, then records the
 * result. doInBackground creates the charge and keeps its id in userChargeData. onPostExecute,
 * back on the UI thread, adds the subscription fields, marks the subscription in preferences and
 * writes the map under the signed-in user's uid. The fragment callback receives the success flag
 * whether the charge succeeded or failed.
 */
package com.app.flopyup.async;

import android.annotation.SuppressLint;
import android.util.Log;

import com.app.flopyup.db.UserItem;
import com.app.flopyup.fragments.ProfileFragment;
import com.app.flopyup.network.RequestManager;
import com.app.flopyup.utils.PrefsHandler;
import com.stripe.android.compat.AsyncTask;
import com.stripe.android.model.Token;
import com.stripe.exception.APIConnectionException;
import com.stripe.exception.APIException;
import com.stripe.exception.AuthenticationException;
import com.stripe.exception.CardException;
import com.stripe.exception.InvalidRequestException;
import com.stripe.model.Charge;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class ChargeCardAsync extends AsyncTask<Token, Void, Boolean> {

    private PrefsHandler prefsHandler;
    private ProfileFragment.FragmentCallbacks fragmentCallbacks;
    private UserItem user;
    private Map<String, Object> userChargeData;

    public ChargeCardAsync(UserItem user, ProfileFragment.FragmentCallbacks fragmentCallbacks, PrefsHandler prefsHandler) {
        this.user = user;
        this.prefsHandler = prefsHandler;
        this.fragmentCallbacks = fragmentCallbacks;
    }

    @Override
    protected Boolean doInBackground(Token... params) {
        Charge charge;
        boolean wasSuccess;
        try {

            Map<String, Object> chargeParams = new HashMap<>();
            // Stripe amounts are in the currency's smallest unit, so 99 with usd is a 99-cent
            // charge.
            chargeParams.put("amount", 99);
            chargeParams.put("currency", "usd");
            // Only the first token passed to execute is used.
            chargeParams.put("source", params[0].getId());
            chargeParams.put("description", user.getDisplayName() + "'s subscription ends " + getSubscriptionEndDateFormatted());
            chargeParams.put("receipt_email", user.getEmail());

            charge = Charge.create(chargeParams);

            // userChargeData is only created after Charge.create returns. It therefore exists
            // exactly when the task reports success, which is the only case in which onPostExecute
            // reads it.
            userChargeData = new HashMap<>();
            userChargeData.put("payment_stripe_id", charge.getId());

            wasSuccess = true;

        } catch (CardException | APIException | InvalidRequestException | APIConnectionException | AuthenticationException e) {
            wasSuccess = false;
        }

        return wasSuccess;
    }

    @Override
    protected void onPostExecute(Boolean wasSuccess) {
        super.onPostExecute(wasSuccess);
        if (wasSuccess) {
            userChargeData.put("isActive", true);
            userChargeData.put("receipt_email", user.getEmail());
            userChargeData.put("subscription_details", "Your subscription ends " + getSubscriptionEndDateFormatted());
            userChargeData.put("subscription_end_date", getSubscriptionEndDate());

            prefsHandler.putUserSubscription(true);
            RequestManager.getUserSubscription().child(RequestManager.getBaseUrl().getAuth().getUid()).setValue(userChargeData);
        }
        fragmentCallbacks.onChargeCallback(wasSuccess);
    }

    @Override
    protected void onCancelled() {
        Log.e("CANCELLED", "Charge");
        super.onCancelled();
    }

    @SuppressLint("SimpleDateFormat")
    private String getSubscriptionEndDateFormatted() {
        Calendar cal = Calendar.getInstance();
        // The end date is the current time plus one year, and each call recomputes it from now.
        cal.add(Calendar.YEAR, 1);
        Date nextYear = cal.getTime();
        SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yyyy");
        return formatter.format(nextYear);
    }

    private long getSubscriptionEndDate() {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.YEAR, 1);
        // Returns epoch milliseconds, which are stored as subscription_end_date next to the
        // readable date in subscription_details.
        return cal.getTime().getTime();
    }
}
