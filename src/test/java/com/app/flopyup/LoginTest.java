/*
 * Robolectric tests of Facebook sign-in from the Login tab. The button shows a progress dialog and
 * signs in to Firebase with the Facebook token. It then writes the user under users/facebook:<id>,
 * caches a row in the local user database and stores the review name and image in PrefsHandler.
 * Finally it opens HomeActivity and finishes. Tests that set the facebook.access_token system
 * property to switch the token clear it in finally, so later tests see the default.
 */
package com.app.flopyup;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.view.View;

import com.app.flopyup.activities.HomeActivity;
import com.app.flopyup.activities.MainActivity;
import com.app.flopyup.db.DaoMaster;
import com.app.flopyup.db.UserItem;
import com.app.flopyup.fragments.LoginFragment;
import com.app.flopyup.network.RequestManager;
import com.app.flopyup.utils.PrefsHandler;
import com.facebook.AccessToken;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sign in with Facebook from the Login tab. */
public class LoginTest extends AppTestSupport {

    /**
     * waitForText returns the matching view, so the tab can be clicked as soon as it is shown.
     */
    private static MainActivity loginTab() throws Exception {
        MainActivity activity = launch();
        click(waitForText(activity, "Login"));
        return activity;
    }

    // The loader, Firebase auth, users/<uid> written and read back, the cached row, prefs, Home.
    @Test
    public void facebookSignInWritesAndCachesTheUserAndOpensHome() throws Exception {
        MainActivity activity = loginTab();
        activity.findViewById(R.id.login_button).performClick();
        Dialog loader = ShadowDialog.getLatestDialog();
        // Checked right after the click, before any looper idle, while the sign-in is still
        // running.
        assertTrue(loader instanceof ProgressDialog && loader.isShowing());
        // The activity finishes after Home has been started, which ends the whole flow.
        waitFor(activity::isFinishing);
        assertEquals("Welcome, awesome sauce!", ShadowToast.getTextOfLatestToast());

        Map<?, ?> user = (Map<?, ?>) read(RequestManager.getUsers().child("facebook:1000001"));
        assertEquals("Jane Doe", user.get("displayName"));
        assertEquals("jane.doe@mail.example", user.get("email"));
        // The Firebase client returns whole JSON numbers as Long, hence 1000001L, while friends is
        // stored as a string.
        assertEquals(1000001L, user.get("id"));
        assertEquals("3", user.get("friends"));
        assertEquals("facebook", user.get("provider"));

        // Opens the same database name the app uses and loads the row cached under the user's id.
        UserItem row = new DaoMaster(new DaoMaster.DevOpenHelper(activity, "user-db", null).getWritableDatabase())
                .newSession().getUserItemDao().load(1000001L);
        assertEquals("Jane Doe", row.getDisplayName());
        assertEquals("jane.doe@mail.example", row.getEmail());
        PrefsHandler prefs = PrefsHandler.getInstance(activity);
        // The review name and image are stored in PrefsHandler before Home opens.
        assertEquals("Jane D.", prefs.getUserReviewName());
        assertEquals("http://localhost:5051/images/jane-doe.jpg", prefs.getUserReviewImage());

        // The user reaches Home as a Parcelable extra under USER_DETAILS.
        UserItem extra = next(activity, HomeActivity.class).getIntent().getParcelableExtra("USER_DETAILS");
        assertEquals(1000001L, (long) extra.getId());
        assertEquals("Jane Doe", extra.getDisplayName());

        // The user and the subscription are read once: later writes open nothing more.
        write(RequestManager.getUsers().child("facebook:1000001/friends"), "4");
        // The subscription flag is changed and the record is then removed, and neither change may
        // start another activity.
        write(RequestManager.getUserSubscription().child("facebook:1000001/isActive"), false);
        write(RequestManager.getUserSubscription().child("facebook:1000001"), null);
        // HomeActivity was already taken off the queue by next above, so any activity found here
        // would be a new one.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    // Kim declined the email and friends permissions: no email, and the friends request fails.
    @Test
    public void signInWithoutEmailOrFriendsStillWritesTheUserAndOpensHome() throws Exception {
        MainActivity activity = loginTab();
        try {
            // Set inside try so that finally clears it even if the wait times out; otherwise later
            // tests would sign in with this token.
            System.setProperty("facebook.access_token", "stand-in-private-token");
            activity.findViewById(R.id.login_button).performClick();
            waitFor(activity::isFinishing);
        } finally {
            System.clearProperty("facebook.access_token");
        }
        Map<?, ?> user = (Map<?, ?>) read(RequestManager.getUsers().child("facebook:1000004"));
        assertEquals("Kim Park", user.get("displayName"));
        // Declined permissions leave the keys out entirely instead of storing empty values.
        assertFalse(user.containsKey("email") || user.containsKey("friends"));
        // next asserts that HomeActivity is still started despite the missing fields.
        next(activity, HomeActivity.class);
    }

    // Firebase refusing the token, then a cancelled Facebook sign-in over an earlier session.
    @Test
    public void unknownTokenOrCancelHidesTheLoaderAndSignsOutOfFacebook() throws Exception {
        MainActivity activity = loginTab();
        View button = activity.findViewById(R.id.login_button);
        try {
            System.setProperty("facebook.access_token", "unknown-token");
            button.performClick();
            // The same dialog object is kept, so its hiding can be observed after the refusal.
            Dialog loader = ShadowDialog.getLatestDialog();
            assertTrue(loader.isShowing());
            waitFor(() -> !loader.isShowing());
            // A Firebase refusal also clears the Facebook session.
            assertNull(AccessToken.getCurrentAccessToken());

            // The empty property is used for the cancelled sign-in; an earlier session is set
            // first to show that cancelling clears it.
            System.setProperty("facebook.access_token", "");
            AccessToken.setCurrentAccessToken(new AccessToken(JANE));
            button.performClick();
            // After a cancel no loader is left showing, checked without waiting.
            assertFalse(loader.isShowing());
            assertNull(AccessToken.getCurrentAccessToken());
        } finally {
            System.clearProperty("facebook.access_token");
        }
        // Neither failure finishes the activity or starts Home.
        assertFalse(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    // LoginFragment.setUserDetails keeps the first word and the last word's initial.
    @Test
    public void reviewNameIsFirstNameAndLastInitial() throws Exception {
        MainActivity activity = loginTab();
        // The fragment is found by the tag MainActivity adds it under, so setUserDetails can be
        // called on it directly.
        LoginFragment fragment = (LoginFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(MainActivity.FRAGMENT_ACCOUNT);
        PrefsHandler prefs = PrefsHandler.getInstance(activity);
        fragment.setUserDetails(new UserItem(1L, "Jane Ann Doe", "jane@mail.example", "http://localhost/a.jpg"));
        // A middle word is dropped: three words give the first word plus the last word's initial.
        assertEquals("Jane D.", prefs.getUserReviewName());
        assertEquals("http://localhost/a.jpg", prefs.getUserReviewImage());
        fragment.setUserDetails(new UserItem(2L, "Cher", "cher@mail.example", "http://localhost/b.jpg"));
        // A single word is both first and last, so it is followed by its own initial.
        assertEquals("Cher C.", prefs.getUserReviewName());
    }
}
