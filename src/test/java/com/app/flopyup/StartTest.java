/*
 * Robolectric tests of MainActivity's start screen and menus. Trending is loaded from Firebase,
 * cached in the TrendingItem table of the "user-db" database, and the refreshed flag is set. While
 * that flag is set, the list is read from the table instead. Further tests cover closing on an
 * emulator build, tab switching across a recreate, the two-step back behaviour, and the chooser
 * intents for share, feedback and Email us.
 */
package com.app.flopyup;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.app.flopyup.activities.DescriptionActivity;
import com.app.flopyup.activities.MainActivity;
import com.app.flopyup.db.DaoMaster;
import com.app.flopyup.db.TrendingItem;
import com.app.flopyup.db.TrendingItemDao;
import com.app.flopyup.utils.PrefsHandler;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start, the tabs, share, feedback and Email us. */
public class StartTest extends AppTestSupport {

    /**
     * Opens a DAO on the same "user-db" database the app uses, so tests can count the cached rows
     * or seed them.
     */
    private static TrendingItemDao trendingTable(Context context) {
        SQLiteDatabase db = new DaoMaster.DevOpenHelper(context, "user-db", null).getWritableDatabase();
        return new DaoMaster(db).newSession().getTrendingItemDao();
    }

    @Test
    public void opensOnTrendingReadFromFirebaseAndCachesIt() throws Exception {
        MainActivity activity = launch();
        assertEquals("Trending", activity.getSupportActionBar().getTitle());
        waitForText(activity, "Sunset Diner");
        // After the first load the refreshed flag is set and three items are cached.
        assertTrue(PrefsHandler.getInstance(activity).getIsRefreshed());
        assertEquals(3, trendingTable(activity).loadAll().size());

        // A row opens the item's details.
        clickRow((RecyclerView) activity.findViewById(R.id.trending_recycler_view), 0);
        // The shadow records the started intent instead of starting DescriptionActivity, so its
        // extras can be checked.
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(DescriptionActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("joes-pizza", details.getStringExtra("ITEM_KEY"));
    }

    @Test
    public void whileRefreshedTrendingComesFromTheTable() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // With the flag set and a single row seeded, the adapter holds exactly that row right
        // after launch, before any wait.
        PrefsHandler.getInstance(context).putIsRefreshed(true);
        trendingTable(context).insert(new TrendingItem(null, "Cached Only", "Shopping", "http://localhost:5051/images/cached.jpg", "cached"));

        MainActivity activity = launch();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.trending_recycler_view);
        assertEquals(1, list.getAdapter().getItemCount());
        waitForText(activity, "Cached Only");
    }

    @Test
    public void closesOnAnEmulator() {
        // Sets the build fingerprint seen by the app. Launching then finishes the activity and
        // shows the emulator toast.
        ShadowBuild.setFingerprint("generic/sdk_gphone_x86/generic_x86:9/PSR1.180720.075/5124027:user/release-keys");
        MainActivity activity = launch();
        assertTrue(activity.isFinishing());
        assertEquals("Cannot run app on emulator", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tabsSwitchAndBackReturnsToTrendingThenExits() throws Exception {
        // The controller is kept so the activity can be recreated later.
        ActivityController<MainActivity> controller = launchController();
        MainActivity activity = controller.get();
        click(waitForText(activity, "Login"));
        assertEquals("Login", activity.getSupportActionBar().getTitle());
        assertTrue(activity.findViewById(R.id.login_button).isShown());

        click(waitForText(activity, "FAQ"));
        assertEquals("Frequently Asked", activity.getSupportActionBar().getTitle());

        // Recreated (the phone turned) on FAQ: the FAQ tab stays marked and its page shows.
        activity = controller.recreate().get();
        assertEquals("Frequently Asked", activity.getSupportActionBar().getTitle());
        // Bottom navigation child 2 is the FAQ tab and child 0 is Trending. After the recreate
        // only FAQ is marked.
        assertTrue(activity.bottomNavigation.getChildAt(2).isSelected());
        assertFalse(activity.bottomNavigation.getChildAt(0).isSelected());
        waitForText(activity, activity.getString(R.string.faq_q1));

        // The first back from FAQ returns to Trending without finishing the activity.
        activity.onBackPressed();
        assertEquals("Trending", activity.getSupportActionBar().getTitle());
        assertFalse(activity.isFinishing());

        // The flag is set first so the reset can be seen. Back on Trending finishes the activity
        // and sets the refreshed flag back to false.
        PrefsHandler.getInstance(activity).putIsRefreshed(true);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertFalse(PrefsHandler.getInstance(activity).getIsRefreshed());
    }

    @Test
    public void shareFeedbackAndEmailUsOpenAnEmailChooser() {
        MainActivity activity = launch();
        selectMenu(activity, R.id.action_share);
        Intent share = chosen(activity);
        assertEquals("FlopYup on Google Play!", share.getStringExtra(Intent.EXTRA_SUBJECT));
        // Share sets only a subject, with no recipients.
        assertNull(share.getStringArrayExtra(Intent.EXTRA_EMAIL));

        selectMenu(activity, R.id.action_feedback);
        Intent feedback = chosen(activity);
        assertEquals("Feedback and Suggestions on Android", feedback.getStringExtra(Intent.EXTRA_SUBJECT));
        assertArrayEquals(new String[]{"support@mail.example"}, feedback.getStringArrayExtra(Intent.EXTRA_EMAIL));

        click(activity.findViewById(R.id.email_us_button));
        Intent email = chosen(activity);
        assertEquals("Send Email", email.getStringExtra(Intent.EXTRA_SUBJECT));
        assertArrayEquals(new String[]{"support@mail.example"}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
    }

    /**
     * Takes the next started intent, checks that it is a chooser, and unwraps the ACTION_SEND
     * intent it carries. Each call consumes one intent, so each menu action must be checked right
     * after it.
     */
    private static Intent chosen(MainActivity activity) {
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        return email;
    }
}
