/*
 * Robolectric tests of the profile on HomeActivity's account tab for the MAX user, id 1000003.
 * open() signs in, writes or clears the subscription node, builds the activity with or without the
 * USER_DETAILS extra and clicks Login to show the profile. The tests cover the name, email and
 * image fallback, an active subscription's dialog, an end date already passed, and a profile read
 * from the local user table.
 */
package com.app.flopyup;

import android.content.Context;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.app.flopyup.activities.HomeActivity;
import com.app.flopyup.db.DaoMaster;
import com.app.flopyup.db.UserItem;
import com.app.flopyup.network.RequestManager;
import com.app.flopyup.utils.PrefsHandler;
import com.app.flopyup.utils.TextDrawable;
import com.firebase.client.Firebase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The profile on HomeActivity's account tab. */
public class ProfileTest extends AppTestSupport {

    /**
     * A path under the user's subscription node. An empty child addresses the node itself, which
     * is how open() and the ended test write the whole record.
     */
    private static Firebase ref(String child) {
        return RequestManager.getUserSubscription().child("facebook:1000003/" + child);
    }

    /**
     * A null sub clears the node. With extra false the intent carries no USER_DETAILS, so the
     * activity must find the user some other way.
     */
    private static HomeActivity open(Object sub, boolean extra) throws Exception {
        signIn(RequestManager.getBaseUrl(), MAX);
        write(ref(""), sub);
        Context c = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(c, HomeActivity.class);
        // The image URL is built from the facebook_graph_url string resource.
        if (extra) intent.putExtra("USER_DETAILS", new UserItem(1000003L, "Max Moss", "max.moss@mail.example",
                c.getString(R.string.facebook_graph_url) + "/images/max-moss.jpg"));
        HomeActivity a = Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
        click(waitForText(a, "Login"));
        return a;
    }

    private static String text(HomeActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * An active subscription ending at the given time, with a fixed details string that the dialog
     * test compares word for word.
     */
    private static Map<String, Object> sub(long end) {
        Map<String, Object> m = new HashMap<>();
        m.put("isActive", true);
        m.put("subscription_end_date", end);
        m.put("subscription_details", "Your subscription ends soon");
        return m;
    }

    /**
     * Opens the subscription dialog and checks, through the drawable's shadow, which resource id
     * its logo was created from.
     */
    private static AlertDialog dialog(HomeActivity a, int logo) {
        click(a.findViewById(R.id.subscription_button));
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(logo, shadowOf(((ImageView) d.findViewById(R.id.sub_logo)).getDrawable()).getCreatedFromResId());
        return d;
    }

    @Test
    public void profileShowsNameEmailRoundInitialAndUpgrade() throws Exception {
        HomeActivity a = open(null, true);
        assertEquals("Max Moss", text(a, R.id.user_name));
        assertEquals("max.moss@mail.example", text(a, R.id.user_email));
        // The button label changes only after the subscription has been read, so the test polls
        // for it.
        waitFor(() -> text(a, R.id.subscription_button).equals("Upgrade to Premium"));
        assertTrue(a.findViewById(R.id.premium_text).isShown());
        // Picasso delivers its result 200 ms later: move the clock on.
        waitFor(() -> { ShadowSystemClock.advanceBy(Duration.ofMillis(50));
            return ((ImageView) a.findViewById(R.id.imageView_round)).getDrawable() instanceof TextDrawable; });
    }

    @Test
    public void activeSubscriptionIsPremiumWithCheckAndOkay() throws Exception {
        // 365 days × 86400000 ms is 31,536,000,000, which does not fit in an int. The L suffix
        // keeps the multiplication in long.
        HomeActivity a = open(sub(System.currentTimeMillis() + 365L * 86400000), true);
        waitFor(() -> text(a, R.id.subscription_button).equals("Premium Member"));
        assertEquals(View.GONE, a.findViewById(R.id.premium_text).getVisibility());
        AlertDialog d = dialog(a, R.drawable.ic_check);
        assertEquals("Your subscription ends soon", ((TextView) d.findViewById(R.id.sub_text)).getText().toString());
        assertEquals("Okay", d.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        // An active subscription is left active in Firebase.
        assertEquals(true, read(ref("isActive")));
    }

    @Test
    public void pastEndDateIsMarkedEndedWithInvalidAndRenew() throws Exception {
        // The flag is set to true first so the test can see the app turn it to false.
        PrefsHandler.getInstance(RuntimeEnvironment.getApplication()).putUserSubscription(true);
        HomeActivity a = open(null, true);
        // Written while open, else earlier tests' profiles mark it ended first.
        write(ref(""), sub(System.currentTimeMillis() - 86400000L));
        // For an end date in the past, the app shows the ended text, writes isActive false and the
        // ended details to Firebase, and clears the local flag.
        waitFor(() -> text(a, R.id.premium_text).equals("Your subscription has ended"));
        assertTrue(a.findViewById(R.id.premium_text).isShown());
        waitFor(() -> Boolean.FALSE.equals(read(ref("isActive"))));
        assertEquals("Your subscription has ended", read(ref("subscription_details")));
        assertFalse(PrefsHandler.getInstance(a).getUserSubscription());
        // An ended subscription's dialog shows the invalid logo and offers Renew.
        AlertDialog d = dialog(a, R.drawable.ic_invalid);
        assertEquals("Renew", d.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
    }

    @Test
    public void withoutUserDetailsTheProfileComesFromTheUserTable() throws Exception {
        // Inserts a row into the "user-db" user table with the same id 1000003 and no image. The
        // activity, opened without the extra, then shows this row's name and email.
        new DaoMaster(new DaoMaster.DevOpenHelper(RuntimeEnvironment.getApplication(), "user-db", null).getWritableDatabase())
                .newSession().getUserItemDao().insertOrReplace(new UserItem(1000003L, "Max Table", "max.table@mail.example", null));
        HomeActivity a = open(null, false);
        assertEquals("Max Table", text(a, R.id.user_name));
        assertEquals("max.table@mail.example", text(a, R.id.user_email));
    }
}
