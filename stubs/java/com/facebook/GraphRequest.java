/*
 * Requests graphUrl plus graphPath off the main thread and gives the callback null JSON on any
 * failure.
 */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONObject;

import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;

/**
 * Stand-in for the Facebook SDK's GraphRequest: a GET of graphUrl + path with the access token,
 * answered on the main thread. graphUrl is set by the stand-in LoginButton from the app's settings.
 */
public class GraphRequest {

    private static String graphUrl;
    private final AccessToken accessToken;
    private final String graphPath;
    private final Callback callback;

    /**
     * Parameters and httpMethod are ignored here, so every request is a GET; the SDK uses both.
     */
    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod,
                        Callback callback) {
        this.accessToken = accessToken;
        this.graphPath = graphPath;
        this.callback = callback;
    }

    public static void setGraphUrl(String url) {
        graphUrl = url;
    }

    public void executeAsync() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                JSONObject json = null;
                try {
                    URL url = new URL(graphUrl + graphPath + "?access_token="
                            + URLEncoder.encode(accessToken.getToken(), "UTF-8"));
                    try (InputStream in = url.openStream()) {
                        json = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
                    }
                } catch (Exception e) {
                    Log.e("GraphRequest", "GET " + graphPath + " failed", e);
                }
                final GraphResponse response = new GraphResponse(json);
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onCompleted(response);
                    }
                });
            }
        }).start();
    }

    public interface Callback {
        void onCompleted(GraphResponse response);
    }
}
