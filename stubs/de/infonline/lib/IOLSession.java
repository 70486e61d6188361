/*
 * Stand-in for the INFOnline OEWA measurement session (de.infonline.lib), which no registry
 * serves. It holds only the members OEWATrackerPlugin calls: it keeps the session state and the
 * logged events, and logs a send instead of reaching the INFOnline servers.
 */
package de.infonline.lib;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;

/**
 * Keeps one session per type in a static map, created on first request, so every caller shares
 * that session's state; synchronized methods guard it, and queued events build up until
 * sendLoggedEvents writes them to the log and clears them.
 */
public class IOLSession {

    private static final String TAG = "IOLSession";
    private static final EnumMap<IOLSessionType, IOLSession> sessions = new EnumMap<>(IOLSessionType.class);

    private final IOLSessionType type;
    private final List<IOLViewEvent> loggedEvents = new ArrayList<>();
    private String appId;
    private boolean active;

    private IOLSession(IOLSessionType type) {
        this.type = type;
    }

    public static void init(Context context) {
        Log.d(TAG, "library initialized");
    }

    public static synchronized IOLSession getSessionForType(IOLSessionType type) {
        IOLSession session = sessions.get(type);
        if (session == null) {
            session = new IOLSession(type);
            sessions.put(type, session);
        }
        return session;
    }

    public synchronized void initIOLSession(Context context, String appId, boolean debug, IOLSessionPrivacySetting privacySetting) {
        this.appId = appId;
        this.active = true;
        Log.d(TAG, String.format("%s session initialized for %s (%s)", type, appId, privacySetting));
    }

    public synchronized boolean isActive() {
        return active;
    }

    public synchronized void startSession() {
        active = true;
        Log.d(TAG, type + " session started for " + appId);
    }

    public synchronized void terminateSession() {
        active = false;
        Log.d(TAG, type + " session terminated");
    }

    public synchronized void logEvent(IOLViewEvent event) {
        loggedEvents.add(event);
        Log.d(TAG, "event logged: " + event);
    }

    public synchronized void sendLoggedEvents() {
        Log.d(TAG, loggedEvents.size() + " logged events sent for " + appId + ": " + loggedEvents);
        loggedEvents.clear();
    }
}
