/*
 * Signs the user in with Facebook and then Firebase, stores the profile both remotely and locally,
 * and opens HomeActivity. The visible login button shows the host's loading state and clicks the
 * Facebook button. The Facebook result comes back through onActivityResult to the callback manager
 * and then to the registered callback. A successful token is exchanged with Firebase, the friend
 * count is requested, and a user record is written under the user's uid. The user node and the
 * subscription node are then each read once, and prefs are updated. The profile row is saved in a
 * local SQLite database before HomeActivity starts and the current activity finishes. Cancel,
 * error and null-token paths hide the loading state and log out of Facebook.
 */
package com.app.flopyup.fragments;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.app.flopyup.R;
import com.app.flopyup.activities.HomeActivity;
import com.app.flopyup.db.DaoMaster;
import com.app.flopyup.db.DaoSession;
import com.app.flopyup.db.UserItem;
import com.app.flopyup.db.UserItemDao;
import com.app.flopyup.models.SubscriptionResponse;
import com.app.flopyup.models.UserResponse;
import com.app.flopyup.network.RequestManager;
import com.app.flopyup.utils.DeviceUUID;
import com.app.flopyup.utils.PrefsHandler;
import com.app.flopyup.utils.Utility;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.firebase.client.AuthData;
import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

public class LoginFragment extends Fragment {

    /**
     * Set in onAttach and null after onDetach. That is why the Firebase read callbacks check it
     * before use.
     */
    public FragmentCallBacks mListener;
    private CallbackManager callbackmanager;
    private LoginButton facebookButton;
    private PrefsHandler prefsHandler;
    private View view;
    private SubscriptionResponse subscriptionResponse;
    /**
     * Holds the row reloaded in handleDAO, which is passed to HomeActivity as an extra.
     */
    private UserItem userItem;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        prefsHandler = PrefsHandler.getInstance(getActivity());
        // Must exist before onCreateView, because handleFacebookLogin registers the login callback
        // on it there.
        callbackmanager = CallbackManager.Factory.create();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.fragment_login, container, false);

        handleFacebookLogin();

        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_search, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Without this forward, the Facebook SDK never learns the login result and none of the
        // registered callbacks run.
        callbackmanager.onActivityResult(requestCode, resultCode, data);

    }

    private void handleFacebookLogin() {

        facebookButton = (LoginButton) view.findViewById(R.id.facebook_button);
        // user_friends is needed for the later /me/friends request that supplies the friend count.
        facebookButton.setReadPermissions("email", "public_profile", "user_friends");
        // Routes the login activity result to this fragment's onActivityResult rather than the
        // activity's.
        facebookButton.setFragment(this);

        Button loginButton = (Button) view.findViewById(R.id.login_button);

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onShowLoginLoading();
                // The Facebook button itself is not the one the user taps; this click starts the
                // SDK login flow.
                facebookButton.performClick();
            }
        });

        facebookButton.registerCallback(callbackmanager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                onFacebookAccessTokenChange(loginResult.getAccessToken());
            }

            @Override
            public void onCancel() {
                mListener.onHideLoginLoading();
                // Logging out clears the partial Facebook session, so the next attempt starts
                // fresh.
                LoginManager.getInstance().logOut();
            }

            @Override
            public void onError(FacebookException exception) {
                mListener.onHideLoginLoading();
                LoginManager.getInstance().logOut();
            }
        });

    }

    private void onFacebookAccessTokenChange(AccessToken result) {

        if (result != null) {

        // Exchanges the Facebook token for a Firebase session under the "facebook" provider.
        RequestManager.getBaseUrl().authWithOAuthToken("facebook", result.getToken(),
                new Firebase.AuthResultHandler() {

                    @Override
                    public void onAuthenticated(final AuthData authData) {

                        // Reads summary.total_count from the friends edge. Only the user record
                        // depends on this request.
                        new GraphRequest(AccessToken.getCurrentAccessToken(), "/me/friends", null, HttpMethod.GET, new GraphRequest.Callback() {

                            @Override
                            public void onCompleted(GraphResponse response) {

                                Map<String, Object> userObject = new HashMap<>();
                                userObject.put("provider", authData.getProvider());
                                // Without provider data, no record is written and the login does
                                // not go on to beginLogin.
                                if (authData.getProviderData() != null) {
                                    userObject.put("displayName", authData.getProviderData().get("displayName").toString());
                                    userObject.put("profileImageURL", authData.getProviderData().get("profileImageURL").toString());
                                    // Absent when the account has no email or the permission
                                    // was declined; the record is then written without it.
                                    userObject.put("email", authData.getProviderData().get("email"));
                                    // The provider id arrives as text and is stored as a Long.
                                    userObject.put("id", Long.valueOf(authData.getProviderData().get("id").toString()));
                                    userObject.put("cachedUserProfile", authData.getProviderData().get("cachedUserProfile").toString());
                                    userObject.put("deviceId", new DeviceUUID(getContext()).getDeviceUuid().toString());
                                    userObject.put("deviceType", Integer.valueOf("1"));
                                    // Uses the address from the call with true, and falls back to
                                    // the call with false when that returns null.
                                    userObject.put("ip", Utility.getIPAddress(true) != null ? Utility.getIPAddress(true) : Utility.getIPAddress(false));
                                    // If the request failed, or summary.total_count is missing
                                    // (the error is logged), the record is written without
                                    // "friends".
                                    try {
                                        if (response.getJSONObject() != null) {
                                            userObject.put("friends", response.getJSONObject().getJSONObject("summary").get("total_count").toString());
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    // setValue replaces the whole node under users/uid, so fields
                                    // absent from this map are removed from it.
                                    RequestManager.getUsers().child(authData.getUid()).setValue(userObject);
                                    beginLogin(authData);
                                }

                            }
                        }

                        ).executeAsync();

                    }

                    @Override
                    public void onAuthenticationError(FirebaseError firebaseError) {

                        mListener.onHideLoginLoading();
                        LoginManager.getInstance().logOut();
                    }
                });

    } else {

            // A null token means no Facebook session, so both the Firebase auth and Facebook login
            // are cleared.
            RequestManager.getBaseUrl().unauth();
            LoginManager.getInstance().logOut();
            mListener.onHideLoginLoading();
        }

    }

    /**
     * The user node is read once, so later changes to it do not run checkUserSubscription again.
     */
    private void beginLogin(AuthData authData) {

        RequestManager.getUsers().child(authData.getUid()).addListenerForSingleValueEvent

                (new ValueEventListener() {

                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                       checkUserSubscription(dataSnapshot);
                    }

                    @Override
                    public void onCancelled(FirebaseError firebaseError) {

                        RequestManager.getBaseUrl().unauth();
                        LoginManager.getInstance().logOut();
                        if (mListener != null) {
                            mListener.onHideLoginLoading();
                        }

                    }
                });

    }

    private void checkUserSubscription(final DataSnapshot userData) {

        // Keyed by the current Firebase auth uid. Read once, so the login opens HomeActivity once.
        RequestManager.getUserSubscription().child(RequestManager.getBaseUrl().getAuth().getUid())

                .addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                // A missing subscription node yields null, which is stored as an inactive
                // subscription.
                subscriptionResponse = dataSnapshot.getValue(SubscriptionResponse.class);

                if (subscriptionResponse != null) {
                    prefsHandler.putUserSubscription(subscriptionResponse.getIsActive());
                } else {
                    prefsHandler.putUserSubscription(false);
                }

                // Converts the user node read in beginLogin, which holds the record written above,
                // into a UserResponse.
                UserResponse userResponse = userData.getValue(UserResponse.class);

                handleDAO(userResponse);

                // The activity is finished after HomeActivity starts, so going back does not
                // return to the login screen.
                Intent intent = new Intent(getActivity(), HomeActivity.class);
                intent.putExtra("USER_DETAILS", userItem);
                startActivity(intent);
                getActivity().finish();
                Toast.makeText(getActivity(), "Welcome, awesome sauce!", Toast.LENGTH_LONG).show();
            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {

                RequestManager.getBaseUrl().unauth();
                LoginManager.getInstance().logOut();
                if (mListener != null) {
                    mListener.onHideLoginLoading();
                }
            }
        });

    }

    private void handleDAO(UserResponse userResponse) {

        // Opens the "user-db" database for this one write and read. The helper is closed once the
        // row is loaded.
        DaoMaster.DevOpenHelper helper = new DaoMaster.DevOpenHelper(getActivity(), "user-db", null);
        SQLiteDatabase db = helper.getWritableDatabase();
        DaoMaster daoMaster = new DaoMaster(db);
        DaoSession daoSession = daoMaster.newSession();
        UserItemDao userItemDao = daoSession.getUserItemDao();
        // insertOrReplace keys the row by the user id, so logging in again overwrites the earlier
        // row. load then reads it back by the same id.
        userItemDao.insertOrReplace(new UserItem(userResponse.getId(), userResponse.getDisplayName(), userResponse.getEmail(), userResponse.getProfileImageURL()));
        userItem = userItemDao.load(userResponse.getId());
        helper.close();
        setUserDetails(userItem);

    }

    public void setUserDetails(UserItem userDetails) {

        prefsHandler.putUserReviewImage(userDetails.getProfileImageURL());

        String[] items = userDetails.getDisplayName().split(" ");
        // Keeps the first word and the first letter of the last word, so "Ada King Lovelace"
        // becomes "Ada L.". A single word such as "Ada" becomes "Ada A.".
        String finalName = items[0] + " " + items[items.length - 1].charAt(0) + ".";

        prefsHandler.putUserReviewName(finalName);

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement FragmentCallBacks; any other context fails at attach
        // time.
        if (context instanceof FragmentCallBacks) {
            mListener = (FragmentCallBacks) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement LoginFragment");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    public interface FragmentCallBacks {

        void onShowLoginLoading();

        void onHideLoginLoading();
    }

}
