// Stand-in for Firebase's topic subscriptions (com.google.firebase.messaging.FirebaseMessaging).
// The topics the app subscribes to are remembered in the stand-in's private preferences file.
package com.google.firebase.messaging;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.FirebaseApp;

import java.util.HashSet;
import java.util.Set;

public class FirebaseMessaging {
    private static FirebaseMessaging instance;

    private final Context context;

    private FirebaseMessaging(Context context) {
        this.context = context;
    }

    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) {
            instance = new FirebaseMessaging(FirebaseApp.getInstance().getApplicationContext());
        }
        return instance;
    }

    /**
     * Returns nothing and only records the topic in preferences, unlike Firebase, which contacts
     * the server and returns a Task.
     */
    public void subscribeToTopic(String topic) {
        changeTopic(topic, true);
    }

    public void unsubscribeFromTopic(String topic) {
        changeTopic(topic, false);
    }

    private synchronized void changeTopic(String topic, boolean subscribe) {
        SharedPreferences prefs = context.getSharedPreferences("firebase_stand_in", Context.MODE_PRIVATE);
        Set<String> topics = new HashSet<>(prefs.getStringSet("topics", new HashSet<String>()));
        if (subscribe) {
            topics.add(topic);
        } else {
            topics.remove(topic);
        }
        prefs.edit().putStringSet("topics", topics).commit();
    }
}
