/*
 * Shows the signed-in user's profile and premium status, and takes a card payment to upgrade. The
 * user comes from the arguments, or failing that from the local database via handleDAO. A live
 * listener on the user's subscription node sets what the button does: with a record it opens the
 * status dialog, without one it opens the card form. Payment runs from the form through
 * verifyFields, makeCardCharge (Stripe card checks), fetchKey (reads a key from the database),
 * beginTransaction (tokenizes the card) and ChargeCardAsync. The host activity hears of loading
 * and failures through FragmentCallbacks, and the card fields plus the month and year set by
 * onDateSet are shared state read when Pay Now is pressed.
 */
package com.app.flopyup.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.app.flopyup.R;
import com.app.flopyup.async.ChargeCardAsync;
import com.app.flopyup.db.DaoMaster;
import com.app.flopyup.db.DaoSession;
import com.app.flopyup.db.UserItem;
import com.app.flopyup.db.UserItemDao;
import com.app.flopyup.models.SubscriptionResponse;
import com.app.flopyup.network.RequestManager;
import com.app.flopyup.utils.CircleImageView;
import com.app.flopyup.utils.ColorGenerator;
import com.app.flopyup.utils.PrefsHandler;
import com.app.flopyup.utils.TextDrawable;
import com.firebase.client.DataSnapshot;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.stripe.Stripe;
import com.stripe.android.TokenCallback;
import com.stripe.android.compat.AsyncTask;
import com.stripe.android.model.Card;
import com.stripe.android.model.Token;
import com.stripe.exception.AuthenticationException;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class ProfileFragment extends Fragment {

    private View view;
    private PrefsHandler prefsHandler;
    private UserItem user;
    private Button premiumButton;
    private TextView premiumText;
    private SubscriptionResponse subscriptionResponse;
    private EditText cardName;
    private EditText cardNumber;
    private EditText cardCVV;
    private EditText expDate;
    private ChargeCardAsync chargeCardAsync;
    /**
     * Host activity, cast in onAttach and set to null in onDetach; fetchKey and beginTransaction
     * report loading and failure through it, and it is handed on to ChargeCardAsync.
     */
    private FragmentCallbacks mCallbacks;
    /**
     * Expiry month and full year, set only by onDateSet, where the month is compared with
     * Calendar.MONTH + 1. They stay 0 until a date is picked, and makeCardCharge passes them to
     * the card builder as they are.
     */
    private int cardMonth;
    private int cardYear;

    /**
     * Stores the user as a Parcelable under USER_DETAILS, so onCreate can read it back from the
     * arguments.
     */
    public static ProfileFragment newInstance(UserItem user) {
        ProfileFragment fragment = new ProfileFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable("USER_DETAILS", user);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Implemented by the host activity. onShowLoginLoading is called before the key lookup, and
     * onChargeCallback(false) on each failure in fetchKey or beginTransaction.
     */
    public interface FragmentCallbacks {
        void onChargeCallback(boolean success);

        void onShowLoginLoading();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for onCreateOptionsMenu to be called, so the search menu is added.
        setHasOptionsMenu(true);
        Bundle bundle = getArguments();
        if (bundle != null) {
            user = bundle.getParcelable("USER_DETAILS");
            prefsHandler = PrefsHandler.getInstance(getActivity());
            // A missing parcel falls back to loading the user from the local database by the auth
            // provider id.
            if (user == null) {
                handleDAO();
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_search, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_profile, container,
                false);
        initUI();
        // Runs after initUI because its listener writes to premiumButton and premiumText, which
        // initUI looks up.
        checkUserSubscription();
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops a pending or running charge when the fragment leaves the foreground.
        cancelTask();
    }

    /**
     * Set on the button when a subscription record exists; paymentListener is used when none does.
     */
    View.OnClickListener premiumListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            showSubscribeDialog();
        }
    };

    View.OnClickListener paymentListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            showPaymentDialog();
        }
    };

    private void initUI() {

        premiumButton = (Button) view.findViewById(R.id.subscription_button);
        premiumText = (TextView) view.findViewById(R.id.premium_text);

        final CircleImageView imageView = (CircleImageView) view.findViewById(R.id.imageView_round);
        Picasso.with(getActivity())
                .load(user.getProfileImageURL())
                .placeholder(R.drawable.ic_image_profile_holder)
                .into(imageView, new Callback() {
                    @Override
                    public void onSuccess() {

                    }

                    @Override
                    public void onError() {
                        // Fallback avatar is the first letter of the display name, upper-cased, on
                        // a random material colour; a user named "ada" gets a round "A".
                        String content = user.getDisplayName().substring(0, 1).toUpperCase();
                        ColorGenerator generator = ColorGenerator.MATERIAL;
                        int color = generator.getRandomColor();
                        TextDrawable drawable = TextDrawable.builder()
                                .buildRound(content, color);
                        imageView.setImageDrawable(drawable);
                    }
                });
        TextView userName = (TextView) view.findViewById(R.id.user_name);
        userName.setText(user.getDisplayName());
        TextView userEmail = (TextView) view.findViewById(R.id.user_email);
        userEmail.setText(user.getEmail());
    }

    private void checkUserSubscription() {
        // A persistent listener on the current user's node. It reruns on every change, so the
        // button and text follow the stored subscription for as long as it stays registered.
        RequestManager.getUserSubscription()
                .child(RequestManager.getBaseUrl().getAuth().getUid())
                .addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        // A missing node gives null, which is read as the user having no
                        // subscription record.
                        subscriptionResponse = dataSnapshot.getValue(SubscriptionResponse.class);
                        if (subscriptionResponse != null) {
                            premiumButton.setText("Premium Member");
                            premiumText.setVisibility(View.GONE);
                            handleSubscription();
                            premiumButton.setOnClickListener(premiumListener);
                        } else {
                            premiumButton.setText("Upgrade to Premium");
                            premiumText.setVisibility(View.VISIBLE);
                            premiumButton.setOnClickListener(paymentListener);
                        }
                    }

                    @Override
                    public void onCancelled(FirebaseError firebaseError) {

                    }
                });
    }

    /**
     * Compares the current time with the stored end date. Once the date has passed it shows the
     * ended message in red. Only if the record still says active does it also mark the
     * subscription inactive in prefs and in the remote node.
     */
    private void handleSubscription() {
        Calendar cal = Calendar.getInstance();
        Date current = cal.getTime();
        Date subscriptionEnd = new Date(subscriptionResponse.getSubscription_end_date());

        if (current.after(subscriptionEnd)) {
            premiumText.setText("Your subscription has ended");
            premiumText.setTextColor(Color.parseColor("#E57373"));
            premiumText.setVisibility(View.VISIBLE);

            // The isActive guard limits the write to one pass. updateChildren changes the node,
            // the listener in checkUserSubscription fires again, and on that pass isActive is
            // already false, so nothing more is written.
            if (subscriptionResponse.getIsActive()) {
                Map<String, Object> map = new HashMap<>();
                map.put("subscription_details", "Your subscription has ended");
                map.put("isActive", false);

                prefsHandler.putUserSubscription(false);
                RequestManager.getUserSubscription()
                        .child(RequestManager.getBaseUrl().getAuth().getUid())
                        .updateChildren(map);
            }
        }
    }

    /**
     * Shows the stored subscription_details text. An active record gets a check icon and an Okay
     * button; an inactive one gets an invalid icon and a Renew button that opens the card form.
     */
    private void showSubscribeDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.layout_subscription, null);

        ImageView subLogo = (ImageView) view.findViewById(R.id.sub_logo);
        TextView subMessage = (TextView) view.findViewById(R.id.sub_text);
        subMessage.setText(subscriptionResponse.getSubscription_details());

        if (subscriptionResponse.getIsActive()) {
            subLogo.setImageResource(R.drawable.ic_check);
            builder.setPositiveButton("Okay", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                }
            });
        } else {
            subLogo.setImageResource(R.drawable.ic_invalid);
            builder.setPositiveButton("Renew", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                    showPaymentDialog();
                }
            });
        }

        builder.setView(view);
        builder.create().show();
    }

    /**
     * Each call inflates a new form and points the card field members at it, so verifyFields and
     * makeCardCharge read the form shown most recently; a reopened form starts empty.
     */
    private void showPaymentDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.layout_credit_card, null);

        cardName = (EditText) view.findViewById(R.id.cardName);
        cardNumber = (EditText) view.findViewById(R.id.cardNumber);
        cardCVV = (EditText) view.findViewById(R.id.cardCVV);
        expDate = (EditText) view.findViewById(R.id.cardExp);
        // The expiry field is not typed into; its text is filled by onDateSet, which also sets
        // cardMonth and cardYear.
        expDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DatePickerDialogFragment datePicker = new DatePickerDialogFragment();
                datePicker.show(getActivity().getSupportFragmentManager(), "Date Dialog");
            }
        });

        builder.setNegativeButton("Close", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });

        builder.setPositiveButton("Pay Now", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // The positive button dismisses the dialog, so missing fields bring up a new,
                // empty form rather than keeping this one.
                if (verifyFields()) {
                    makeCardCharge();
                } else {
                    Toast.makeText(getActivity(), "Oops, missing card details", Toast.LENGTH_LONG).show();
                    showPaymentDialog();
                }
            }
        });

        builder.setView(view);

        AlertDialog dialog = builder.create();
        // A tap outside the dialog does not close it; only Close or Pay Now do.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    private boolean verifyFields() {

        // Only checks that each field is non-empty; the number, CVC and card checks happen in
        // makeCardCharge.
        return !(TextUtils.isEmpty(cardName.getText().toString()) ||
                TextUtils.isEmpty(cardNumber.getText().toString()) ||
                TextUtils.isEmpty(cardCVV.getText().toString()) ||
                TextUtils.isEmpty(expDate.getText().toString()));
    }

    private void makeCardCharge() {

        // Number and CVV are trimmed; the name is passed as typed.
        Card.Builder cardBuilder = new Card.Builder(
                cardNumber.getText().toString().trim(),
                cardMonth, cardYear, cardCVV.getText().toString().trim())
                .name(cardName.getText().toString());

        Card card = cardBuilder.build();

        // The checks run number, then CVC, then the whole card. The first failure shows its own
        // message and reopens an empty form, so only a card passing all three reaches fetchKey.
        if (!card.validateNumber()) {
            Toast.makeText(getActivity(), "Looks like you entered an invalid card number", Toast.LENGTH_LONG).show();
            showPaymentDialog();
        } else if (!card.validateCVC()) {
            Toast.makeText(getActivity(), "Incorrect CVV number", Toast.LENGTH_LONG).show();
            showPaymentDialog();
        } else if (!card.validateCard()) {
            // Validation errors exist
            Toast.makeText(getActivity(), "Your card looks be invalid. Please retry with another one.", Toast.LENGTH_LONG).show();
            showPaymentDialog();
        } else {
            fetchKey(card);
        }
    }

    private void fetchKey(final Card card) {

        // The host shows its loading state here; every failure path after this reports
        // onChargeCallback(false).
        mCallbacks.onShowLoginLoading();

        // Reads the string stored under "prod" into the static Stripe.apiKey, then starts
        // tokenizing the card.
        RequestManager.getKeyValues().child("prod").addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                Stripe.apiKey = dataSnapshot.getValue(String.class);
                beginTransaction(card);
            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {
                mCallbacks.onChargeCallback(false);
            }
        });
    }

    private void beginTransaction(final Card card) {
        try {
            // Tokenizes the card with the Android Stripe client. On success a new ChargeCardAsync
            // is stored in chargeCardAsync, so cancelTask can stop it, and runs with the token.
            com.stripe.android.Stripe stripe = new com.stripe.android.Stripe("YOUR_STRIPE_PUBLISHABLE_KEY");
            stripe.createToken(
                    card,
                    new TokenCallback() {
                        @Override
                        public void onSuccess(Token token) {
                            chargeCardAsync = new ChargeCardAsync(user, mCallbacks, prefsHandler);
                            chargeCardAsync.execute(token);
                        }

                        @Override
                        public void onError(Exception error) {
                            mCallbacks.onChargeCallback(false);
                        }
                    }
            );
        } catch (AuthenticationException e) {
            // An AuthenticationException from creating the client is reported to the host as a
            // failed charge.
            e.printStackTrace();
            mCallbacks.onChargeCallback(false);
        }
    }

    /**
     * Shows the success toast for true and the card error toast for false.
     */
    public void showChargeMessage(Boolean result) {
        if (result)
            Toast.makeText(getActivity(), "Success! You're now a premium member.", Toast.LENGTH_LONG).show();
        else
            Toast.makeText(getActivity(), "Oops, we experienced an error with your card. Please try again.", Toast.LENGTH_LONG).show();
    }

    private void cancelTask() {
        // Cancels only a PENDING or RUNNING task; a finished task, or none, is left alone.
        // cancel(true) allows the running work to be interrupted.
        if (chargeCardAsync != null &&
                (chargeCardAsync.getStatus() == AsyncTask.Status.RUNNING
                        || chargeCardAsync.getStatus() == AsyncTask.Status.PENDING)) {
            chargeCardAsync.cancel(true);
        }
    }

    /**
     * Opens user-db, loads the UserItem whose key is the auth provider's "id" parsed as a long,
     * then closes the helper. A non-numeric id makes Long.valueOf throw NumberFormatException, and
     * an id with no row leaves user null.
     */
    private void handleDAO() {
        DaoMaster.DevOpenHelper helper = new DaoMaster.DevOpenHelper(getActivity(),
                "user-db", null);
        SQLiteDatabase db = helper.getWritableDatabase();
        DaoMaster daoMaster = new DaoMaster(db);
        DaoSession daoSession = daoMaster.newSession();
        UserItemDao userItemDao = daoSession.getUserItemDao();
        long id = Long.valueOf(RequestManager
                .getUsers()
                .getAuth()
                .getProviderData()
                .get("id")
                .toString());
        user = userItemDao.load(id);
        helper.close();
    }

    /**
     * Sets cardMonth and cardYear before checking the date. A date in the past then only shows a
     * toast and leaves expDate unchanged.
     */
    public void onDateSet(int year, int month) {

        String newMonth;

        // Pads to two digits: month 3 gives "03", so the field reads "03/" followed by the year,
        // while month 11 stays "11".
        if (month >= 10) {
            newMonth = String.valueOf(month);
        } else {
            newMonth = "0" + month;
        }

        cardMonth = Integer.valueOf(newMonth.trim());
        cardYear = year;

        String finalDate = newMonth + "/" + year;
        Calendar c = Calendar.getInstance();
        int mYear = c.get(Calendar.YEAR);
        // Calendar.MONTH is 0-based, so one is added to compare it with the 1-based month; the
        // current month itself still passes.
        int mMonth = c.get(Calendar.MONTH) + 1;
        // Reject expiry dates that lie in the past
        if (year < mYear ||
                (month < mMonth && year == mYear)) {
            Toast.makeText(getActivity(), "You entered a wrong date", Toast.LENGTH_LONG).show();
        } else {
            expDate.setText(finalDate);
        }
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        try {
            // The context must implement FragmentCallbacks, or attaching fails with a
            // ClassCastException.
            mCallbacks = (FragmentCallbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement ProfileFragment");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropped so the fragment no longer holds the detached activity.
        mCallbacks = null;
    }
}
