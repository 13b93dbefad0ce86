package com.facebook.login.widget;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.GraphRequest;
import com.facebook.login.LoginResult;

/**
 * Stand-in for the Facebook SDK's LoginButton. A click signs in the stand-in account whose access
 * token is the system property facebook.access_token, else the string resource
 * facebook_access_token; an empty token cancels. It also hands the string resource
 * facebook_graph_url to GraphRequest.
 */
public class LoginButton extends Button {

    private FacebookCallback<LoginResult> callback;

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                logIn();
            }
        });
    }

    public void setReadPermissions(String... permissions) {
    }

    public void setFragment(Fragment fragment) {
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    private void logIn() {
        GraphRequest.setGraphUrl(setting("facebook_graph_url"));
        String token = System.getProperty("facebook.access_token", setting("facebook_access_token"));
        if (TextUtils.isEmpty(token)) {
            callback.onCancel();
        } else {
            AccessToken accessToken = new AccessToken(token);
            AccessToken.setCurrentAccessToken(accessToken);
            callback.onSuccess(new LoginResult(accessToken));
        }
    }

    private String setting(String name) {
        return getResources().getString(getResources().getIdentifier(name, "string", getContext().getPackageName()));
    }
}
