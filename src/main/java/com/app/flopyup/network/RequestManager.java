/*
 * Builds Firebase references for the app's top-level data nodes, each a child of one root URL held
 * in a static field. setRootUrl has to run before any getter, since every getter builds from the
 * stored URL. Each call creates a new Firebase object; none are cached.
 */
package com.app.flopyup.network;

import com.firebase.client.Firebase;

/**
 * Firebase references under one root, whose URL the Application class sets from the firebase_url
 * setting.
 */
public class RequestManager {

    private static String rootUrl;

    public static void setRootUrl(String url) {
        rootUrl = url;
    }

    public static Firebase getBaseUrl() {
        return new Firebase(rootUrl);
    }

    private static Firebase node(String name) {
        // child appends one path segment, so for example getTrending points at the root's trending
        // node.
        return getBaseUrl().child(name);
    }

    public static Firebase getContent() {
        return node("content");
    }

    public static Firebase getTrending() {
        return node("trending");
    }

    public static Firebase getSearch() {
        return node("search");
    }

    public static Firebase getReviews() {
        return node("reviews");
    }

    public static Firebase getUploads() {
        return node("uploads");
    }

    public static Firebase getUsers() {
        return node("users");
    }

    public static Firebase getUserSubscription() {
        return node("subscriptions");
    }

    public static Firebase getKeyValues() {
        return node("keys");
    }
}
