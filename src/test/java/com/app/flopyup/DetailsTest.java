/*
 * Robolectric tests that open an item's details from the Trending list or from a search. They
 * check the text fields, the rating sentence, the claim-business email chooser and the reviews
 * screen opened by the floating button. Each test launches MainActivity afresh through
 * AppTestSupport and waits for the asynchronously loaded rows before reading them.
 */
package com.app.flopyup;

import android.content.Intent;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.app.flopyup.activities.DescriptionActivity;
import com.app.flopyup.activities.MainActivity;
import com.app.flopyup.activities.ReviewActivity;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** An item's details and its reviews. */
public class DetailsTest extends AppTestSupport {

    /**
     * Casts without checking, so every id passed in must belong to a TextView.
     */
    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    @Test
    public void trendingRowShowsDetailsSplitAndClaimEmail() throws Exception {
        // Row 0 must be the expected first trending entry; waiting for its name ensures the
        // details have loaded before any field is read.
        DescriptionActivity details = openTrendingItem(0, "Joe's Pizza");
        assertEquals("Restaurants", text(details.findViewById(R.id.item_subtitle)));
        assertEquals("Thin-crust pizza by the slice since 1975.", text(details.findViewById(R.id.item_blurb)));
        assertEquals("Open late", text(details.findViewById(R.id.attribute_title)));
        assertTrue(details.findViewById(R.id.attribute_layout).isShown());
        // The whole sentence is compared, so any change to its wording or number format fails
        // here.
        assertEquals("66% think Yup, 33% think its a Flop", text(details.findViewById(R.id.item_rating_text)));

        click(details.findViewById(R.id.claim_business_text));
        // The click must start a chooser rather than the send intent itself, so the real email
        // intent is read from the chooser's EXTRA_INTENT.
        Intent chooser = shadowOf(details).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        // EXTRA_EMAIL holds a String array, hence assertArrayEquals.
        assertArrayEquals(new String[]{"info@mail.example"}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Claim this Business: Joe's Pizza", email.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void fabListsTheItemsReviewsWithTheirVerdict() throws Exception {
        DescriptionActivity details = openTrendingItem(0, "Joe's Pizza");
        click(details.findViewById(R.id.fab));
        ReviewActivity reviews = next(details, ReviewActivity.class);
        RecyclerView list = (RecyclerView) reviews.findViewById(R.id.recycler_view);
        // The review list fills asynchronously, so the wait comes before the adapter count is
        // read; this item has exactly one review.
        waitFor(() -> list.getChildCount() > 0);
        assertEquals(1, list.getAdapter().getItemCount());
        View row = list.getChildAt(0);
        assertEquals("Alex K.", text(row.findViewById(R.id.reviewer_name)));
        assertEquals("Great crust and quick service.", text(row.findViewById(R.id.reviewer_comment)));
        assertEquals("YUP", text(row.findViewById(R.id.reviewer_decision)));
        // getCurrentTextColor returns an ARGB int, so the expected colour is parsed to the same
        // form.
        assertEquals(Color.parseColor("#4CAF50"), ((TextView) row.findViewById(R.id.reviewer_decision)).getCurrentTextColor());
        // Once a review is listed, the empty-state view must stay hidden.
        assertFalse(reviews.findViewById(R.id.no_reviews).isShown());
    }

    @Test
    public void claimedItemHidesTheClaimText() throws Exception {
        DescriptionActivity details = openTrendingItem(1, "Blue Cafe");
        // Row 1 holds a claimed item, so its claim link must not be shown.
        assertFalse(details.findViewById(R.id.claim_business_text).isShown());
    }

    @Test
    public void unratedSearchedItemAsksForFirstRatingAndHasNoReviews() throws Exception {
        MainActivity main = launch();
        // search idles the main looper after the search key is pressed, and clickRow then waits
        // for the result rows.
        search(main, "corner");
        clickRow((RecyclerView) main.findViewById(R.id.search_recycler_view), 0);
        DescriptionActivity details = next(main, DescriptionActivity.class);
        waitForText(details, "Corner Books & Co.");
        // With no ratings the percentage sentence is replaced by this prompt, and the unclaimed
        // item keeps its claim link visible.
        assertEquals("Be the first to rate this.", text(details.findViewById(R.id.item_rating_text)));
        assertTrue(details.findViewById(R.id.claim_business_text).isShown());

        click(details.findViewById(R.id.fab));
        ReviewActivity reviews = next(details, ReviewActivity.class);
        // The empty-state view appears only after the reviews query returns nothing, so the test
        // waits for it before checking that the list is hidden.
        waitFor(() -> reviews.findViewById(R.id.no_reviews).isShown());
        assertFalse(reviews.findViewById(R.id.recycler_view).isShown());
    }
}
