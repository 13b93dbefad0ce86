/*
 * Keeps one shared handler over a private SharedPreferences file that holds two flags (the
 * refreshed state and the subscription) and two strings (the review name and the review image
 * URL). Callers get the handler through getInstance with any Context. Each put writes through
 * apply. Each get returns false or an empty string when its key was never written.
 */
package com.app.flopyup.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefsHandler {

    private static final String PREFS_NAME = "flopyup_prefs";
    private static final String KEY_IS_REFRESHED = "is_refreshed";
    private static final String KEY_SUBSCRIPTION = "user_subscription";
    private static final String KEY_REVIEW_NAME = "user_review_name";
    private static final String KEY_REVIEW_IMAGE = "user_review_image";

    /**
     * Shared by all callers; getInstance replaces it when the application context differs from the
     * one it was built on.
     */
    private static PrefsHandler instance;
    private final Context appContext;
    private final SharedPreferences prefs;

    private PrefsHandler(Context appContext) {
        this.appContext = appContext;
        prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    // Rebuilt when the application changes (a new Robolectric test), so no stale file is kept.
    public static synchronized PrefsHandler getInstance(Context context) {
        // Only the application context is kept, so the long-lived singleton never holds on to an
        // Activity.
        Context app = context.getApplicationContext();
        if (instance == null || instance.appContext != app) {
            instance = new PrefsHandler(app);
        }
        return instance;
    }

    /** Whether the trending list was read from Firebase in this run. */
    public void putIsRefreshed(boolean refreshed) {
        // apply updates the in-memory values at once and writes the file in the background, so a
        // get that follows in the same process already sees the new value.
        prefs.edit().putBoolean(KEY_IS_REFRESHED, refreshed).apply();
    }

    public boolean getIsRefreshed() {
        return prefs.getBoolean(KEY_IS_REFRESHED, false);
    }

    public void putUserSubscription(boolean active) {
        prefs.edit().putBoolean(KEY_SUBSCRIPTION, active).apply();
    }

    public boolean getUserSubscription() {
        return prefs.getBoolean(KEY_SUBSCRIPTION, false);
    }

    public void putUserReviewName(String name) {
        prefs.edit().putString(KEY_REVIEW_NAME, name).apply();
    }

    public String getUserReviewName() {
        return prefs.getString(KEY_REVIEW_NAME, "");
    }

    public void putUserReviewImage(String url) {
        prefs.edit().putString(KEY_REVIEW_IMAGE, url).apply();
    }

    public String getUserReviewImage() {
        return prefs.getString(KEY_REVIEW_IMAGE, "");
    }
}
