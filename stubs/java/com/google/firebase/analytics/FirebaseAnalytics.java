/*
 * Stand-in for com.google.firebase.analytics.FirebaseAnalytics (firebase-analytics), which cannot
 * be had here. It is not Firebase's code: it has only getInstance(Context), the one member the app
 * calls, and collects nothing.
 */
package com.google.firebase.analytics;

import android.content.Context;

public final class FirebaseAnalytics {

    private static FirebaseAnalytics instance;

    private FirebaseAnalytics() {
    }

    /** Returns the one instance of the app. */
    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }
}
