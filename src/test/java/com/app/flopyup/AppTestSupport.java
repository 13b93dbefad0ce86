package com.app.flopyup;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.app.flopyup.activities.DescriptionActivity;
import com.app.flopyup.activities.MainActivity;
import com.firebase.client.AuthData;
import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as its launcher does and waits on the stand-ins of stubs/, which the README's test
 * command runs. Each test class runs in a JVM of its own (see the pom), so Firebase's listeners and
 * sign-in do not outlive it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestSupport {

    protected static final String JANE = "stand-in-facebook-token";
    protected static final String SAM = "stand-in-premium-token";
    protected static final String MAX = "stand-in-member-token";

    /** Runs the main looper until the condition holds, for at most 20 seconds. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** Clicks the view and runs what the click posted. */
    protected static void click(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the list's rows, then clicks the one at the position. */
    protected static void clickRow(RecyclerView list, int position) throws Exception {
        waitFor(() -> list.getChildCount() > position);
        click(list.getChildAt(position));
    }

    /** MainActivity, opened through the manifest's launcher intent. */
    protected static MainActivity launch() {
        return launchController().get();
    }

    /** The same start, keeping the controller, which can recreate the activity. */
    protected static ActivityController<MainActivity> launchController() {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.app.flopyup");
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    /** Opens a Trending row's details and waits for the item's name. */
    protected static DescriptionActivity openTrendingItem(int row, String name) throws Exception {
        MainActivity main = launch();
        clickRow((RecyclerView) main.findViewById(R.id.trending_recycler_view), row);
        DescriptionActivity details = next(main, DescriptionActivity.class);
        waitForText(details, name);
        return details;
    }

    /** Opens the activity that the given one started last, with its intent. */
    protected static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    protected static void selectMenu(Activity activity, int id) {
        activity.onOptionsItemSelected(new RoboMenuItem(id));
    }

    /** Opens the search bar, types the term and presses the search key. */
    protected static void search(MainActivity activity, String term) {
        selectMenu(activity, R.id.action_search);
        EditText field = (EditText) activity.findViewById(R.id.searchEditText);
        field.setText(term);
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The first shown view under root whose text is the given one. */
    protected static View findText(View root, String text) {
        if (root.isShown() && root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = findText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    protected static View waitForText(final Activity activity, final String text) throws Exception {
        waitFor(() -> findText(activity.getWindow().getDecorView(), text) != null);
        return findText(activity.getWindow().getDecorView(), text);
    }

    /** The value at ref, read from the Firebase stand-in. */
    protected static Object read(Firebase ref) throws Exception {
        final AtomicReference<DataSnapshot> snapshot = new AtomicReference<>();
        ref.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                snapshot.set(dataSnapshot);
            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {
            }
        });
        waitFor(() -> snapshot.get() != null);
        return snapshot.get().getValue();
    }

    protected static void write(Firebase ref, Object value) throws Exception {
        final AtomicReference<Boolean> done = new AtomicReference<>(false);
        ref.setValue(value, new Firebase.CompletionListener() {
            @Override
            public void onComplete(FirebaseError error, Firebase firebase) {
                done.set(true);
            }
        });
        waitFor(() -> done.get());
    }

    /** Signs in to Firebase with a stand-in Facebook account's token, as LoginFragment does. */
    protected static AuthData signIn(Firebase root, String token) throws Exception {
        final AtomicReference<AuthData> auth = new AtomicReference<>();
        root.authWithOAuthToken("facebook", token, new Firebase.AuthResultHandler() {
            @Override
            public void onAuthenticated(AuthData authData) {
                auth.set(authData);
            }

            @Override
            public void onAuthenticationError(FirebaseError firebaseError) {
            }
        });
        waitFor(() -> auth.get() != null);
        return auth.get();
    }
}
