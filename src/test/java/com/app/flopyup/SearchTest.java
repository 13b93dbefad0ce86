/*
 * Robolectric tests of search in MainActivity. rows() runs search(), waits until the results list
 * has one laid-out child per expected name, and checks that each name is shown. The tests cover
 * opening a result and going back, a reply that arrives after the activity is destroyed, the rules
 * for search terms, and the add fab when signed out.
 */
package com.app.flopyup;

import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.app.flopyup.activities.DescriptionActivity;
import com.app.flopyup.activities.MainActivity;
import com.app.flopyup.network.RequestManager;
import com.firebase.client.Firebase;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static com.app.flopyup.activities.MainActivity.FRAGMENT_SEARCH;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Search, and the not-signed-in fab in the results. */
public class SearchTest extends AppTestSupport {

    private static RecyclerView rows(MainActivity a, String term, String... names) throws Exception {
        search(a, term);
        RecyclerView l = a.findViewById(R.id.search_recycler_view);
        // Results arrive asynchronously, so the test polls for the adapter and child count. It
        // then checks the adapter's item count, so no rows lie beyond the visible ones.
        waitFor(() -> l.getAdapter() != null && l.getChildCount() == names.length);
        assertEquals(names.length, l.getAdapter().getItemCount());
        for (String n : names) assertNotNull(n, findText(l, n));
        return l;
    }

    @Test
    public void searchListsMatchesOpensARowAndBackLeaves() throws Exception {
        MainActivity a = launch();
        selectMenu(a, R.id.action_search);
        assertTrue(a.findViewById(R.id.search_bar_layout).isShown());
        // Opening the first result hides the bottom navigation and starts DescriptionActivity with
        // that item's key.
        clickRow(rows(a, "pizza", "Joe's Pizza"), 0);
        assertFalse(a.bottomNavigation.isShown());
        assertEquals("joes-pizza", next(a, DescriptionActivity.class).getIntent().getStringExtra("ITEM_KEY"));
        // Back removes the search list and returns to the Trending page with the navigation
        // showing.
        a.onBackPressed();
        waitFor(() -> a.findViewById(R.id.trending_recycler_view) != null && a.findViewById(R.id.trending_recycler_view).isShown());
        assertNull(a.findViewById(R.id.search_recycler_view));
        assertTrue(a.bottomNavigation.isShown());
        assertEquals("Trending", a.getSupportActionBar().getTitle());
    }

    // Offline, the search's answer waits until the activity is gone.
    @Test
    public void answerAfterTheActivityIsDestroyedIsDropped() throws Exception {
        // Offline, the search cannot finish. The activity is paused, stopped and destroyed before
        // going back online, and the test then only checks that the search node exists, so a reply
        // reaching a destroyed activity must not throw.
        ActivityController<MainActivity> c = launchController();
        Firebase.goOffline();
        search(c.get(), "pizza");
        c.pause().stop().destroy();
        Firebase.goOnline();
        assertNotNull(read(RequestManager.getSearch()));
    }

    @Test
    public void emptyShortLettersOnlyAnyCaseAndNoMatchTerms() throws Exception {
        MainActivity a = launch();
        search(a, "");
        assertEquals("Please enter a search term", ShadowToast.getTextOfLatestToast());
        // A two-letter term adds no search fragment and leaves the bottom navigation in place.
        search(a, "pi");
        assertNull(a.getSupportFragmentManager().findFragmentByTag(FRAGMENT_SEARCH));
        assertTrue(a.bottomNavigation.isShown());
        // The expected rows fit matching on letters only and ignoring case: "JOE S" becomes joes,
        // as in Joe's, and "NE R" becomes ner, found in Diner and Corner.
        rows(a, "JOE S", "Joe's Pizza");
        rows(a, "NE R", "Sunset Diner", "Corner Books & Co.");
        // A term with no match shows the no_search view and hides the list.
        search(a, "xyzzy");
        waitFor(() -> a.findViewById(R.id.no_search).isShown());
        assertFalse(a.findViewById(R.id.search_recycler_view).isShown());
    }

    @Test
    public void fabSignedOutAsksToSignInAndContinueOpensLogin() throws Exception {
        // Signing out before launch makes the fab ask for sign-in.
        RequestManager.getBaseUrl().unauth();
        MainActivity a = launch();
        rows(a, "cafe", "Blue Cafe");
        click(a.findViewById(R.id.fab));
        // The fab starts no activity; it only shows the dialog.
        assertNull(shadowOf(a).getNextStartedActivity());
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Please sign in to add content.", ((TextView) d.findViewById(android.R.id.message)).getText().toString());
        // The positive button switches to the Login tab inside the same activity and removes the
        // search list.
        click(d.getButton(BUTTON_POSITIVE));
        assertEquals("Login", a.getSupportActionBar().getTitle());
        waitFor(() -> a.findViewById(R.id.login_button) != null && a.findViewById(R.id.login_button).isShown());
        assertNull(a.findViewById(R.id.search_recycler_view));
        assertTrue(a.bottomNavigation.isShown());
    }
}
