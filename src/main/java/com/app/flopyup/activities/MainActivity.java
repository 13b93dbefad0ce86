/*
 * Hosts three bottom tabs (trending, account and FAQ) in one container, and overlays a
 * circular-reveal search bar that swaps a SearchFragment into the same container.
 * onBottomTabSelected replaces the fragment, records its tag in the static FRAGMENT_CURRENT and
 * the tab index in currentPosition, which is saved and restored across recreation. The hidden and
 * isSearch flags track the reveal panel and an active search. onBackPressed checks them in order:
 * it closes the search, then the panel, then returns to tab 0, and only then finishes. A shared
 * non-cancelable progress dialog is shown when a search starts and dismissed through the fragment
 * callbacks, and the back key is ignored while it is showing.
 */
package com.app.flopyup.activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.app.flopyup.R;
import com.app.flopyup.fragments.FAQFragment;
import com.app.flopyup.fragments.LoginFragment;
import com.app.flopyup.fragments.SearchFragment;
import com.app.flopyup.fragments.TrendingFragment;
import com.app.flopyup.utils.PrefsHandler;
import com.app.flopyup.utils.Utility;
import com.app.flopyup.utils.bottomtabs.BottomNavigationView;
import com.app.flopyup.utils.reveal.SupportAnimator;
import com.app.flopyup.utils.reveal.SupportViewAnimationUtils;

public class MainActivity extends AppCompatActivity implements BottomNavigationView.BottomNavigationListener, LoginFragment.FragmentCallBacks, SearchFragment.FragmentCallbacks {

    public static final String SELECTED_ITEM_POSITION = "selected_position";
    public static final String FRAGMENT_TRENDING = "fragment_trending";
    public static final String FRAGMENT_ACCOUNT = "fragment_account";
    public static final String FRAGMENT_FAQ = "fragment_faq";
    public static final String FRAGMENT_SEARCH = "fragment_search";

    private FragmentManager mFragmentManager;
    /**
     * Kept from the last pre-Lollipop reveal so that animateHideSearch can play the same animation
     * in reverse.
     */
    private SupportAnimator animator;
    private int currentPosition = 0;
    private LinearLayout mRevealView;
    /**
     * True while the reveal panel is closed. Opening sets it false, and it turns true again only
     * when a hide animation ends.
     */
    private boolean hidden = true;

    public BottomNavigationView bottomNavigation;
    /**
     * Static, so it is shared by all instances. It holds the tag of the last tab fragment, which
     * handleSearchBack uses to find that fragment again.
     */
    public static String FRAGMENT_CURRENT;
    private ProgressDialog progressDialog;
    private RelativeLayout mRevealSearch;
    private EditText searchEditText;
    /**
     * True from a submitted search until handleSearchBack runs.
     */
    private boolean isSearch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        setContentView(R.layout.activity_main);
        // finish only schedules closing, so init and handleSearch below still run.
        if (Utility.isEmulator()) {
            finish();
            Toast.makeText(getApplicationContext(), "Cannot run app on emulator", Toast.LENGTH_LONG).show();
        }
        init(savedInstanceState);
        handleSearch();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void init(Bundle savedInstanceState) {

        mFragmentManager = getSupportFragmentManager();
        progressDialog = new ProgressDialog(this, R.style.NewDialog);
        mRevealView = (LinearLayout) findViewById(R.id.search_layout);
        mRevealSearch = (RelativeLayout) findViewById(R.id.search_bar_layout);
        ImageView mSearchBack = (ImageView) findViewById(R.id.search_back);
        ImageView mSearchClear = (ImageView) findViewById(R.id.search_cancel);
        searchEditText = (EditText) findViewById(R.id.searchEditText);

        if(mSearchBack != null) {
            mSearchBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handleSearchBack();
                }
            });
        }

        if(mSearchClear != null) {
            mSearchClear.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(!TextUtils.isEmpty(searchEditText.getText().toString())) {
                        searchEditText.setText("");
                    }
                }
            });
        }

        Toolbar actionBarToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(actionBarToolbar);

        // Restores the tab index so that a recreated activity reopens the same tab.
        if(savedInstanceState != null) {
            currentPosition = savedInstanceState.getInt(SELECTED_ITEM_POSITION);
        }

        bottomNavigation = (BottomNavigationView) findViewById(R.id.bottom_navigation);
        if (bottomNavigation != null) {
            bottomNavigation.updateSmallItems(currentPosition);
            bottomNavigation.setBottomNavigationListener(this);
        }

        // Called directly, so the container is filled on every creation using the restored index.
        onBottomTabSelected(currentPosition, true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_more, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_share:
                showEmailIntent("FlopYup on Google Play!", false);
                break;
            case R.id.action_feedback:
                showEmailIntent("Feedback and Suggestions on Android", true);
                break;
            case R.id.action_search:
                animateSearchLayout();
                break;
            default:
                break;
        }

        // The super result is returned even for the handled items.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(SELECTED_ITEM_POSITION, currentPosition);
    }

    @Override
    @SuppressLint("CommitTransaction")
    public void onBottomTabSelected(int position, boolean wasSelected) {
        // Every selection, including reselecting the current tab, builds a new fragment and adds a
        // back stack entry.
        currentPosition = position;
        FragmentTransaction transaction = mFragmentManager.beginTransaction()
                .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);

        switch (position) {
            case 0:
                getSupportActionBar().setTitle("Trending");
                FRAGMENT_CURRENT = FRAGMENT_TRENDING;
                transaction.replace(R.id.container, new TrendingFragment(), FRAGMENT_CURRENT)
                        .addToBackStack(null)
                        .commit();
                break;
            case 1:
                getSupportActionBar().setTitle("Login");
                FRAGMENT_CURRENT = FRAGMENT_ACCOUNT;
                transaction.replace(R.id.container, newAccountFragment(), FRAGMENT_CURRENT)
                        .addToBackStack(null)
                        .commit();
                break;
            case 2:
                getSupportActionBar().setTitle("Frequently Asked");
                FRAGMENT_CURRENT = FRAGMENT_FAQ;
                transaction.replace(R.id.container, new FAQFragment(), FRAGMENT_CURRENT)
                        .addToBackStack(null)
                        .commit();
                break;
        }
    }

    /**
     * The account tab's fragment; HomeActivity puts the profile there.
     */
    protected Fragment newAccountFragment() {
        return new LoginFragment();
    }

    private void showEmailIntent(String message, boolean addEmail) {
        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("text/plain");
        String email = "support@mail.example";
        // Only the feedback item and the email button prefill the recipient; sharing leaves the
        // recipient to the user.
        if(addEmail) {
            i.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
        }
        i.putExtra(Intent.EXTRA_SUBJECT, message);
        startActivity(Intent.createChooser(i, "Send Email"));
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void animateSearchLayout() {
        Utility.showKeyboard(getApplicationContext(), searchEditText);

        ScrollView mScrollView = (ScrollView) findViewById(R.id.scroll_layout);
        if(mScrollView != null) {
            mScrollView.fullScroll(View.FOCUS_UP);
        }

        searchEditText.requestFocus();

        if (mRevealView != null) {
            int cx = mRevealView.getLeft() + mRevealView.getRight();
            int cy = mRevealView.getTop();

            // The reveal radius is the larger side of the panel; for a 1080x200 panel it is 1080.
            int radius = Math.max(mRevealView.getWidth(), mRevealView.getHeight());

            animator = SupportViewAnimationUtils.createCircularReveal(mRevealView, cx, cy, 0, radius);
            // Below Lollipop the support animator is used and stored for later reversal; from
            // Lollipop on the framework animator is used. In both cases the panel opens only while
            // hidden, so a second tap does nothing.
            if (Utility.isVersionLessThanLollipop()) {
                animator.setInterpolator(new AccelerateDecelerateInterpolator());
                animator.setDuration(400);
                if (hidden) {
                    mRevealView.setVisibility(View.VISIBLE);
                    mRevealSearch.setVisibility(View.VISIBLE);
                    animator.start();
                    hidden = false;
                }
            } else {
                if (hidden) {
                    Animator anim = ViewAnimationUtils.createCircularReveal(mRevealView, cx, cy, 0, radius);
                    mRevealView.setVisibility(View.VISIBLE);
                    mRevealSearch.setVisibility(View.VISIBLE);
                    anim.start();
                    hidden = false;
                }
            }
        }
    }

    private void animateHideSearch(boolean hideBar) {
        Utility.hideKeyBoard(getApplicationContext(), mRevealView);
        int cx = mRevealView.getLeft() + mRevealView.getRight();
        int cy = mRevealView.getTop();
        int radius = Math.max(mRevealView.getWidth(), mRevealView.getHeight());
        // hideBar is false after a submitted search, which keeps the text and the bar. True clears
        // the text and hides the bar.
        if(hideBar) {
            searchEditText.setText("");
            mRevealSearch.setVisibility(View.INVISIBLE);
        }
        if (Utility.isVersionGreaterOrEqualToLollipop()) {
            Animator anim = ViewAnimationUtils.createCircularReveal(mRevealView, cx, cy, radius, 0);
            anim.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    mRevealView.setVisibility(View.INVISIBLE);
                    mRevealView.setClickable(false);
                    // Set only at the end of the animation, so during it the panel still counts as
                    // open.
                    hidden = true;
                }
            });
            anim.start();
        } else {
            // Relies on animator having been set by an earlier animateSearchLayout call on the
            // same pre-Lollipop device.
            SupportAnimator animatorReverse = animator.reverse();
            animatorReverse.addListener(new SupportAnimator.AnimatorListener() {
                @Override
                public void onAnimationStart() {

                }

                @Override
                public void onAnimationEnd() {
                    mRevealView.setVisibility(View.INVISIBLE);
                    mRevealView.setClickable(false);
                    hidden= true;
                }

                @Override
                public void onAnimationCancel() {

                }

                @Override
                public void onAnimationRepeat() {

                }
            });
            animatorReverse.start();
        }
    }

    private void handleSearch() {
        searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Only the search action is consumed. Other actions return false so that the
                // default handling runs.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    handled = true;
                    String search = searchEditText.getText().toString();
                    if (TextUtils.isEmpty(search)) {
                        Toast.makeText(getApplicationContext(), "Please enter a search term", Toast.LENGTH_LONG).show();
                    } else if (search.length() >= 3) {
                        animateHideSearch(false);
                        isSearch = true;
                        bottomNavigation.setVisibility(View.GONE);
                        // The dialog is shown before the fragment loads and is closed through
                        // onHideLoginLoading.
                        onShowLoginLoading();
                        mFragmentManager.beginTransaction()
                                .replace(R.id.container, SearchFragment.newInstance(search), FRAGMENT_SEARCH)
                                .addToBackStack(null)
                                .commit();
                    }
                }
                return handled;
            }
        });

        Button emailUs = (Button) findViewById(R.id.email_us_button);
        if(emailUs != null) {
            emailUs.setOnClickListener(mListener);
        }
    }

    private View.OnClickListener mListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showEmailIntent("Send Email", true);
        }
    };

    private void handleSearchBack() {
        // If the search results are showing, they are removed and the last tab's fragment, found
        // by FRAGMENT_CURRENT, is put back with a slide. Otherwise only the panel closes.
        Fragment searchFrag = mFragmentManager.findFragmentByTag(FRAGMENT_SEARCH);
        isSearch = false;
        if(searchFrag != null && searchFrag.isVisible()) {
            searchEditText.setText("");
            mRevealSearch.setVisibility(View.INVISIBLE);
            bottomNavigation.setVisibility(View.VISIBLE);
            mFragmentManager.beginTransaction()
                    .remove(searchFrag)
                    .commit();
            Fragment fragment = mFragmentManager.findFragmentByTag(FRAGMENT_CURRENT);
            mFragmentManager.beginTransaction()
                    .setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right)
                    .replace(R.id.container, fragment, FRAGMENT_CURRENT)
                    .addToBackStack(null)
                    .commit();
        } else {
            animateHideSearch(true);
        }
    }

    @Override
    public void onBackPressed() {
        // While the loading dialog is showing, back does nothing at all.
        if(progressDialog == null || !progressDialog.isShowing()) {
            if (isSearch) {
                handleSearchBack();
            } else if (!hidden) {
                animateHideSearch(true);
            } else if (currentPosition > 0) {
                currentPosition = 0;
                bottomNavigation.setCurrentItem(currentPosition);
            } else {
                // The refresh flag is cleared before exiting; onDestroy clears it as well.
                PrefsHandler.getInstance(this).putIsRefreshed(false);
                finish();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        dismissLoading();
        PrefsHandler.getInstance(this).putIsRefreshed(false);
    }

    @Override
    public void onShowLoginLoading() {
        // Back and outside taps cannot close it, so it closes only through dismissLoading.
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
        // Set after show so that this layout replaces the dialog's default progress content.
        progressDialog.setContentView(R.layout.include_progress_view);
    }

    @Override
    public void onHideLoginLoading() {
        dismissLoading();
    }

    private void dismissLoading() {
        if(progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

}
