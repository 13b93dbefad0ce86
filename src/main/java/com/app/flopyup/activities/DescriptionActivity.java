/*
 * Shows one item's details and lets a signed-in user post a single Flop or Yup review of it.
 * onCreate reads the item key from the intent and attaches a lasting listener on that item's
 * content node. Each change reloads the item, then reads its reviewers once to learn whether the
 * current user has already reviewed it, and only then fills the views. Posting writes a review
 * entry, raises the matching count, marks the item as reviewed and records the reviewer's id under
 * the item, which in turn triggers the listener again. The listener is detached in onDestroy.
 */
package com.app.flopyup.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.app.flopyup.R;
import com.app.flopyup.models.ContentResponse;
import com.app.flopyup.models.ReviewersResponse;
import com.app.flopyup.network.RequestManager;
import com.app.flopyup.utils.DeviceUUID;
import com.app.flopyup.utils.PrefsHandler;
import com.app.flopyup.utils.Utility;
import com.firebase.client.DataSnapshot;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;
import com.squareup.picasso.Picasso;

import java.util.HashMap;
import java.util.Map;

/**
 * Serves as the click listener for the flop and yup buttons, which setViews attaches after the
 * item has loaded.
 */
public class DescriptionActivity extends AppCompatActivity implements View.OnClickListener {

  /**
   * Latest copy of the item. It is null until the first onDataChange, so setViews and postReview
   * can only work after that first load.
   */
  private ContentResponse contentResponse;

  private ProgressBar progressBar;

  private TextView ratingText;

  private TextView blurbText;

  private TextView isClaimedText;

  private TextView attributeText;

  private LinearLayout attributeLayout;

  private EditText reviewComment;

  private CheckBox checkBox;

  /**
   * Total votes, flop plus yup, recomputed on every refresh. Zero selects the empty rating view.
   */
  private int ratingValue;

  private boolean isClaimed;

  private boolean hasReviews;

  /**
   * Set to true when any reviewer id matches the signed-in user's uid. No shown code sets it back
   * to false while the screen lives.
   */
  private boolean isReviewed;

  private String contentKey;

  private PrefsHandler prefsHandler;

  /**
   * Kept so onDestroy can detach exactly this listener. It stays null when no key was passed.
   */
  private ValueEventListener contentListener;

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_description);
    handleStatusBar();
    initUI();
    prefsHandler = PrefsHandler.getInstance(getApplicationContext());
    Bundle bundle = getIntent().getExtras();
    // Without extras or a non-empty key no request is made, and the screen keeps its unfilled
    // layout.
    if (bundle != null) {
      contentKey = bundle.getString("ITEM_KEY");
      if (!TextUtils.isEmpty(contentKey)) {
        makeRequest(contentKey);
      }
    }
  }

  @Override protected void onDestroy() {
    super.onDestroy();
    // Stops the item's updates, which would otherwise refresh or finish this closed screen.
    if (contentListener != null) {
      RequestManager.getContent().child(contentKey).removeEventListener(contentListener);
    }
  }

  private void initUI() {
    blurbText = (TextView) findViewById(R.id.item_blurb);
    isClaimedText = (TextView) findViewById(R.id.claim_business_text);
    progressBar = (ProgressBar) findViewById(R.id.item_rating_bar);
    ratingText = (TextView) findViewById(R.id.item_rating_text);
    attributeText = (TextView) findViewById(R.id.attribute_title);
    attributeLayout = (LinearLayout) findViewById(R.id.attribute_layout);
  }

  private void makeRequest(final String key) {
    // The listener stays attached until onDestroy, so every change to the item reloads the
    // reviewers and refreshes the screen.
    contentListener = RequestManager.getContent().child(key).addValueEventListener(new ValueEventListener() {
      @Override public void onDataChange(DataSnapshot dataSnapshot) {
        contentResponse = dataSnapshot.getValue(ContentResponse.class);
        // fetch reviewers for user has reviewed bool
        fetchReviewers(key);
      }

      @Override public void onCancelled(FirebaseError firebaseError) {
        Toast.makeText(getApplicationContext(), "Oops, looks like something went wrong",
            Toast.LENGTH_LONG).show();
        finish();
      }
    });
  }

  private void fetchReviewers(String key) {
    // Read once per change of the item, which holds the reviewers, so setViews runs once per change.
    RequestManager.getContent().child(key).child("reviewers").addListenerForSingleValueEvent(new ValueEventListener() {
      @Override public void onDataChange(DataSnapshot dataSnapshot) {
        // Checks each stored reviewer against the current user.
        for (DataSnapshot child : dataSnapshot.getChildren()) {
          ReviewersResponse reviewersResponse = child.getValue(ReviewersResponse.class);
          // IF the user is authorized and the reviewer user id match, then you've already reviewed this.
          if (RequestManager.getBaseUrl().getAuth() != null && !TextUtils.isEmpty(reviewersResponse.reviewer_user_id)) {
            if (reviewersResponse.reviewer_user_id.equals(RequestManager.getBaseUrl().getAuth().getUid())) {
              isReviewed = true;
            }
          }
        }

        setViews();
      }

      @Override public void onCancelled(FirebaseError firebaseError) {
        Toast.makeText(getApplicationContext(), "Oops, looks like something went wrong",
            Toast.LENGTH_LONG).show();
        finish();
      }
    });
  }

  private void setViews() {
    // Copies the flags and totals into fields that setUpRatingView and setUpClaimText read.
    // Because of that, those two methods must run after these assignments.
    hasReviews = contentResponse.getHasReviews();
    isClaimed = contentResponse.getIsClaimed();
    ratingValue = contentResponse.getFlopCount() + contentResponse.getYupCount();
    ((TextView) findViewById(R.id.item_title)).setText(contentResponse.getItemName());
    ((TextView) findViewById(R.id.item_subtitle)).setText(contentResponse.getItemCategory());
    // The blurb and attribute views are only made visible when their text is non-empty.
    if (!TextUtils.isEmpty(contentResponse.getItemBlurb())) {
      blurbText.setText(contentResponse.getItemBlurb());
      blurbText.setVisibility(View.VISIBLE);
    }
    if (!TextUtils.isEmpty(contentResponse.getItemAttribute())) {
      attributeText.setText(contentResponse.getItemAttribute());
      attributeLayout.setVisibility(View.VISIBLE);
    }
    // Attaching the listeners again on each refresh just replaces the same listener.
    findViewById(R.id.flop_button).setOnClickListener(this);
    findViewById(R.id.yup_buton).setOnClickListener(this);
    Picasso.with(getApplicationContext())
        .load(contentResponse.getItemImageUrl())
        .into((ImageView) findViewById(R.id.toolbar_image));
    setUpRatingView();
    setUpClaimText();
    setUpReviews();
  }

  /**
   * flopYup 0 builds the Flop dialog and any other value builds the Yup dialog. reviewComment and
   * checkBox are replaced each time the dialog opens, so the positive button always reads the
   * views of the dialog that is showing.
   */
  private void setReviewButtons(int flopYup) {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    View dialogContents = getLayoutInflater().inflate(R.layout.review_dialog, null);
    reviewComment = (EditText) dialogContents.findViewById(R.id.review_edit_text);
    checkBox = (CheckBox) dialogContents.findViewById(R.id.anonymous_check);
    // The anonymous option is offered only when the stored subscription flag is true.
    if (prefsHandler.getUserSubscription()) {
      checkBox.setVisibility(View.VISIBLE);
    }
    builder.setView(dialogContents);
    if (flopYup == 0) {
      // Flop
      builder.setTitle("Flop This");
      builder.setPositiveButton("Flop", new DialogInterface.OnClickListener() {
        @Override public void onClick(DialogInterface dialog, int which) {
          // An empty comment closes the dialog without posting. Fewer than 10 characters shows a
          // toast and also closes it. For example, "Nice" (4) is rejected and "Great food" (10) is
          // posted.
          if (!TextUtils.isEmpty(reviewComment.getText().toString())) {
            if (reviewComment.getText().toString().length() < 10) {
              Toast.makeText(getApplicationContext(),
                  "Oops, please write just a little more. We want solid reviews!",
                  Toast.LENGTH_LONG).show();
            } else {
              postReview(0, checkBox.isChecked(), reviewComment.getText().toString());
            }
          }
        }
      });
    } else {
      // Yup
      builder.setTitle("Yup This");
      builder.setPositiveButton("Yup", new DialogInterface.OnClickListener() {
        @Override public void onClick(DialogInterface dialog, int which) {
          if (!TextUtils.isEmpty(reviewComment.getText().toString())) {
            if (reviewComment.getText().toString().length() < 10) {
              Toast.makeText(getApplicationContext(),
                  "Oops, please write just a little more. We want solid reviews!",
                  Toast.LENGTH_LONG).show();
            } else {
              postReview(1, checkBox.isChecked(), reviewComment.getText().toString());
            }
          }
        }
      });
    }
    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
      @Override public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
      }
    });
    // getButton is called after show, because the dialog's buttons exist only once it is showing.
    final AlertDialog dialog = builder.create();
    dialog.setCanceledOnTouchOutside(false);
    dialog.show();
    Button button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
    if (flopYup == 0) {
      button.setTextColor(getResources().getColor(R.color.red));
    } else {
      button.setTextColor(getResources().getColor(R.color.green_light));
    }
  }

  /**
   * The count is taken from the local snapshot plus one. For example, a stored yup_count of 4 is
   * written as 5. That write fires the content listener, which reruns fetchReviewers. Once the
   * reviewer entry below is stored, that rerun finds it and sets isReviewed.
   */
  private void postReview(int flopYup, boolean isAnonymous, String comment) {
    Map<String, Object> map = new HashMap<>();
    map.put("flopYup", flopYup == 1 ? "Yup" : "Flop");
    map.put("reviewer_name",
        isAnonymous ? "Anonymous" : prefsHandler.getUserReviewName());
    // Anonymous reviews store the name "Anonymous" and an empty image instead of the user's saved
    // values.
    map.put("reviewer_image", isAnonymous ? "" : prefsHandler.getUserReviewImage());
    map.put("review_comment", comment);
    map.put("deviceId", new DeviceUUID(getApplicationContext()).getDeviceUuid().toString());
    // Stored as the number 1, not as a string.
    map.put("deviceType", Integer.valueOf("1"));
    // Uses getIPAddress(true) when it returns non-null and otherwise the result of
    // getIPAddress(false).
    map.put("ip", Utility.getIPAddress(true) != null ? Utility.getIPAddress(true) : Utility.getIPAddress(false));
    RequestManager.getReviews().child(contentKey).push().setValue(map);
    // UPDATE COUNT
    if (flopYup == 1) {
      int yupUpdatedValue = contentResponse.getYupCount() + 1;
      Map<String, Object> countMap = new HashMap<>();
      countMap.put("yup_count", yupUpdatedValue);
      RequestManager.getContent().child(contentKey).updateChildren(countMap);
    } else {
      int flopUpdatedValue = contentResponse.getFlopCount() + 1;
      Map<String, Object> countMap = new HashMap<>();
      countMap.put("flop_count", flopUpdatedValue);
      RequestManager.getContent().child(contentKey).updateChildren(countMap);
    }

    // EDIT HAS_REVIEW
    if (!contentResponse.getHasReviews()) {
      Map<String, Object> editMap = new HashMap<>();
      editMap.put("has_reviews", true);
      RequestManager.getContent().child(contentKey).updateChildren(editMap);
    }
    Map<String, Object> reviewerMap = new HashMap<>();
    // getAuth is non-null here, because onClick only opens the review dialog for a signed-in user.
    reviewerMap.put("reviewer_user_id", RequestManager.getBaseUrl().getAuth().getUid());
    RequestManager.getContent().child(contentKey).child("reviewers").push().setValue(reviewerMap);
    Toast.makeText(getApplicationContext(), "Awesome sauce, review posted!", Toast.LENGTH_LONG)
        .show();
  }

  /**
   * The floating button opens ReviewActivity for the same item key.
   */
  private void setUpReviews() {
    findViewById(R.id.fab).setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        Intent intent = new Intent(DescriptionActivity.this, ReviewActivity.class);
        intent.putExtra("ITEM_KEY", contentKey);
        startActivity(intent);
      }
    });
  }

  private void setUpClaimText() {
    // Claimed items hide the claim link. Unclaimed items show it and open an email chooser when it
    // is tapped.
    if (isClaimed) {
      isClaimedText.setVisibility(View.GONE);
    } else {
      isClaimedText.setVisibility(View.VISIBLE);
      isClaimedText.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View v) {
          showClaimDialog();
        }
      });
    }
  }

  /**
   * Builds a plain-text send intent whose subject includes the item name and lets the user choose
   * the app.
   */
  private void showClaimDialog() {
    Intent i = new Intent(android.content.Intent.ACTION_SEND);
    i.setType("text/plain");
    i.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { "info@mail.example" });
    i.putExtra(android.content.Intent.EXTRA_SUBJECT,
        "Claim this Business: " + contentResponse.getItemName());
    startActivity(Intent.createChooser(i, "Send Email"));
  }

  private void setUpRatingView() {
    progressBar.setVisibility(View.VISIBLE);
    // Percentages use integer division and are truncated. With flop 1 and yup 2, ratingValue is 3,
    // giving yup 66 and flop 33. The same check also rules out division by zero.
    if (ratingValue > 0 && hasReviews) {
      int flopValue = contentResponse.getFlopCount() * 100 /ratingValue;
      int yupValue = contentResponse.getYupCount() * 100 /ratingValue;
      progressBar.setProgress(yupValue);
      progressBar.setSecondaryProgress(0);
      String text = yupValue + "% think Yup, " + flopValue + "% think its a Flop";
      ratingText.setText(text);
    } else {
      // With no votes or no reviews, secondary progress 100 fills the bar in its background shade
      // and the prompt text is shown.
      progressBar.setProgress(0);
      progressBar.setSecondaryProgress(100);
      ratingText.setText("Be the first to rate this.");
    }
  }

  @Override public void onClick(View v) {
    // The already-reviewed check runs before the sign-in check, so a reviewer sees that message
    // first.
    if (isReviewed) {
      Toast.makeText(getApplicationContext(), "Looks like you've already reviewed this",
          Toast.LENGTH_LONG).show();
    } else {
      switch (v.getId()) {
        case R.id.flop_button:
          // A signed-out user gets a snackbar anchored on the progress bar instead of a dialog.
          if (RequestManager.getBaseUrl().getAuth() == null) {
            Snackbar.make(progressBar, "Please sign in.", Snackbar.LENGTH_LONG).show();
          } else {
            setReviewButtons(0);
          }
          break;
        case R.id.yup_buton:
          if (RequestManager.getBaseUrl().getAuth() == null) {
            Snackbar.make(progressBar, "Please sign in.", Snackbar.LENGTH_LONG).show();
          } else {
            setReviewButtons(1);
          }
          break;
      }
    }
  }

  /**
   * From Lollipop on, the status bar colour is set to the transparent resource. The layout flags
   * apply on every version and let the content draw beneath the status bar.
   */
  private void handleStatusBar() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      Window window = getWindow();
      window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
      window.setStatusBarColor(getResources().getColor(R.color.transparent));
    }
    getWindow().getDecorView()
        .setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
  }
}
