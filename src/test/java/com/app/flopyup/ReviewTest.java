/*
 * Robolectric tests of the Yup review dialog on DescriptionActivity. yup() clicks the Yup button
 * and returns the dialog shown, and post() types a comment and submits it. The first test checks
 * the review written to Firebase, the item's counters and reviewer list, and the percentage text.
 * The second checks that a short comment writes nothing and that the anonymous box follows the
 * subscription flag. The third covers a signed-out click and an item already reviewed.
 */
package com.app.flopyup;

import android.support.v7.app.AlertDialog;
import android.widget.EditText;

import com.app.flopyup.activities.DescriptionActivity;
import com.app.flopyup.utils.PrefsHandler;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;
import java.util.Map;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static android.view.View.GONE;
import static android.view.View.VISIBLE;
import static com.app.flopyup.network.RequestManager.getBaseUrl;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.shadows.ShadowToast.getTextOfLatestToast;

/** A Yup review from the details, its checks and the anonymous box. */
public class ReviewTest extends AppTestSupport {

    private static AlertDialog yup(DescriptionActivity d) {
        click(d.findViewById(R.id.yup_buton));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void post(AlertDialog dialog, String comment) {
        ((EditText) dialog.findViewById(R.id.review_edit_text)).setText(comment);
        click(dialog.getButton(BUTTON_POSITIVE));
    }

    @Test
    public void yupPostsTheReviewCountsItAndRecordsTheReviewer() throws Exception {
        // The reviewer name and image come from PrefsHandler. They are set before posting so the
        // written review carries them.
        signIn(getBaseUrl(), JANE);
        DescriptionActivity d = openTrendingItem(1, "Blue Cafe");
        PrefsHandler p = PrefsHandler.getInstance(d);
        p.putUserReviewName("Jane D.");
        p.putUserReviewImage("http://localhost:5051/images/jane-doe.jpg");
        post(yup(d), "Great cafe");
        assertEquals("Awesome sauce, review posted!", getTextOfLatestToast());
        // The review is stored under a key the test cannot know, so it is reached through the
        // values of the item's review node, which must hold exactly one entry.
        Map<String, Map> reviews = (Map) read(getBaseUrl().child("reviews/blue-cafe"));
        assertEquals(1, reviews.size());
        Map r = reviews.values().iterator().next();
        assertEquals("Yup", r.get("flopYup"));
        assertEquals("Jane D.", r.get("reviewer_name"));
        assertEquals("http://localhost:5051/images/jane-doe.jpg", r.get("reviewer_image"));
        assertEquals("Great cafe", r.get("review_comment"));
        // Firebase returns whole numbers as Long, so numeric fields are compared with 1L and 0L.
        assertEquals(1L, r.get("deviceType"));
        Map c = (Map) read(getBaseUrl().child("content/blue-cafe"));
        assertEquals(1L, c.get("yup_count"));
        assertEquals(0L, c.get("flop_count"));
        assertEquals(true, c.get("has_reviews"));
        Map<String, Map> reviewers = (Map) c.get("reviewers");
        assertEquals(1, reviewers.size());
        // The single reviewer entry holds just the JANE user's uid.
        assertEquals(Collections.singletonMap("reviewer_user_id", "facebook:1000001"), reviewers.values().iterator().next());
        // One Yup out of one review gives 100%, and zero Flops gives 0%.
        waitForText(d, "100% think Yup, 0% think its a Flop");
    }

    @Test
    public void shortCommentPostsNothingAndOnlySubscribersSeeTheAnonymousBox() throws Exception {
        signIn(getBaseUrl(), SAM);
        DescriptionActivity d = openTrendingItem(1, "Blue Cafe");
        // Both nodes are read before posting so they can be compared afterwards.
        Object reviews = read(getBaseUrl().child("reviews/blue-cafe")), item = read(getBaseUrl().child("content/blue-cafe"));
        AlertDialog dialog = yup(d);
        // The SAM user has no subscription here, so the anonymous box is hidden.
        assertEquals(GONE, dialog.findViewById(R.id.anonymous_check).getVisibility());
        // "Too short" is nine characters and is refused with the toast.
        post(dialog, "Too short");
        assertEquals("Oops, please write just a little more. We want solid reviews!", getTextOfLatestToast());
        // The refused post left both the review node and the item node unchanged.
        assertEquals(reviews, read(getBaseUrl().child("reviews/blue-cafe")));
        assertEquals(item, read(getBaseUrl().child("content/blue-cafe")));
        // Setting the flag is enough; the next dialog opened shows the box without relaunching the
        // activity.
        PrefsHandler.getInstance(d).putUserSubscription(true);
        assertEquals(VISIBLE, yup(d).findViewById(R.id.anonymous_check).getVisibility());
    }

    @Test
    public void signedOutOrReviewedBeforeOpensNoDialog() throws Exception {
        // Signs out, so the Yup click asks the user to sign in instead of opening the dialog.
        getBaseUrl().unauth();
        DescriptionActivity d = openTrendingItem(1, "Blue Cafe");
        click(d.findViewById(R.id.yup_buton));
        waitForText(d, "Please sign in.");
        signIn(getBaseUrl(), JANE);
        // After signing in, the click on the second item is refused as already reviewed.
        click(openTrendingItem(2, "Sunset Diner").findViewById(R.id.yup_buton));
        assertEquals("Looks like you've already reviewed this", getTextOfLatestToast());
        // Neither click in this test opened any dialog.
        assertNull(ShadowDialog.getLatestDialog());
    }
}
