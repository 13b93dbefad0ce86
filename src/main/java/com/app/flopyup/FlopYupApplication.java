package com.app.flopyup;

import android.app.Application;

import com.app.flopyup.network.RequestManager;
import com.firebase.client.Firebase;
import com.stripe.Stripe;

/**
 * Readies Firebase, which refuses every call until it has the Android context, and points the
 * outside services at the addresses in settings.xml.
 */
public class FlopYupApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        Firebase.setAndroidContext(this);
        // The config takes changes only until its first use, which may come before a later
        // Application in the same process (as under Robolectric).
        if (!Firebase.getDefaultConfig().isFrozen()) {
            Firebase.getDefaultConfig().setAuthenticationServer(getString(R.string.firebase_auth_server));
        }
        RequestManager.setRootUrl(getString(R.string.firebase_url));
        Stripe.overrideApiBase(getString(R.string.stripe_api_base));
    }
}
