/*
 * Stand-in for the AT Internet tracker SDK (com.atinternet.tracker), which no registry serves.
 * It holds only the members ATInternetAnalyticsPlugin calls, keeps the state the calls give it
 * and logs each hit instead of sending it to AT Internet.
 */
package com.atinternet.tracker;

import android.app.Application;
import android.util.Log;

import java.util.HashMap;

public class Tracker {

    private static final String TAG = "ATInternetTracker";
    private static volatile boolean doNotTrack = false;

    private final HashMap<String, Object> config;
    private String identifiedVisitor;

    public Tracker(Application application, HashMap<String, Object> config) {
        this.config = new HashMap<String, Object>(config);
        Log.d(TAG, "tracker created for site " + config.get("site") + " on " + config.get("domain"));
    }

    public static void doNotTrack(boolean enabled) {
        doNotTrack = enabled;
        Log.d(TAG, "do-not-track " + enabled);
    }

    public static boolean doNotTrackEnabled() {
        return doNotTrack;
    }

    public IdentifiedVisitor IdentifiedVisitor() {
        return new IdentifiedVisitor();
    }

    public Screens Screens() {
        return new Screens();
    }

    public class IdentifiedVisitor {
        public Tracker set(String visitorId) {
            identifiedVisitor = visitorId;
            Log.d(TAG, "identified visitor set: " + visitorId);
            return Tracker.this;
        }

        public Tracker unset() {
            identifiedVisitor = null;
            Log.d(TAG, "identified visitor unset");
            return Tracker.this;
        }
    }

    public class Screens {
        public Screen add(String name, String chapter1, String chapter2, String chapter3) {
            return new Screen(name, chapter1, chapter2, chapter3);
        }
    }

    public class Screen {
        private final String name;
        private final String[] chapters;

        Screen(String name, String chapter1, String chapter2, String chapter3) {
            this.name = name;
            this.chapters = new String[] {chapter1, chapter2, chapter3};
        }

        public void sendView() {
            if (doNotTrack) {
                Log.d(TAG, "screen hit not sent (do-not-track): " + name);
                return;
            }
            Log.d(TAG, String.format("screen hit sent: site=%s name=%s chapters=%s/%s/%s visitor=%s",
                    config.get("site"), name, chapters[0], chapters[1], chapters[2], identifiedVisitor));
        }
    }
}
