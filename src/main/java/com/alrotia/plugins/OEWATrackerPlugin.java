/*
 * Connects Cordova JavaScript calls to an INFOnline IOLSession of type OEWA. initialize prepares
 * the library when the plugin loads. initTracker then sets up the session with the given app ID
 * and sets isInitialized. After that, startTracking, stopTracking and trackEvent each fetch the
 * same session by type and act on it. Until initTracker succeeds, every other action, unknown ones
 * included, is answered with TRACKER_NOT_INITIALIZED.
 */
package com.alrotia.plugins;

import android.util.Log;

import de.infonline.lib.IOLSession;
import de.infonline.lib.IOLSessionPrivacySetting;
import de.infonline.lib.IOLSessionType;
import de.infonline.lib.IOLViewEvent;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OEWATrackerPlugin extends CordovaPlugin {

    private static final String INIT_TRACKER_ACTION = "initTracker";
    private static final String START_TRACKING_ACTION = "startTracking";
    private static final String STOP_TRACKING_ACTION = "stopTracking";
    private static final String TRACK_EVENT = "trackEvent";

    /**
     * Set by a successful initTracker and never cleared. stopTracking ends the session but keeps
     * this flag, so startTracking can run again without a new init.
     */
    private volatile Boolean isInitialized = false;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        IOLSession.init(cordova.getActivity().getApplicationContext());
        Log.d("OEWATracker", "Initializing OEWATrackerPlugin");
    }

    @Override
    public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {
        boolean isValidAction = true;
        if (INIT_TRACKER_ACTION.equals(action)) {
            JSONObject options = args.getJSONObject(0);
            // optString returns "" when appID is missing, so the length check catches both missing
            // and empty IDs.
            String appId = options.optString("appID");
            if (appId != null && appId.length() != 0) {
                IOLSession ses = IOLSession.getSessionForType(IOLSessionType.OEWA);
                ses.initIOLSession(cordova.getActivity().getApplicationContext(), appId, false, IOLSessionPrivacySetting.LIN);
                // A session that is active right after setup is ended, so logging begins only with
                // an explicit startTracking.
                if (ses.isActive()) {
                    ses.terminateSession();
                }
                this.isInitialized = true;
                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));
            } else {
                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, "APP_ID_NOT_DEFINED"));
            }
        } else {
            // This gate comes before the action match, so an unknown action sent before init gets
            // an error result and returns true rather than false.
            if (!this.isInitialized) {
                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, "TRACKER_NOT_INITIALIZED"));
                return true;
            }
            if (START_TRACKING_ACTION.equals(action)) {
                IOLSession ses = IOLSession.getSessionForType(IOLSessionType.OEWA);
                ses.startSession();
                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));
            } else if (STOP_TRACKING_ACTION.equals(action)) {
                IOLSession ses = IOLSession.getSessionForType(IOLSessionType.OEWA);
                // Queued events are sent before the session is terminated, so they are not left
                // behind when it ends.
                ses.sendLoggedEvents();
                ses.terminateSession();
                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));
            } else if (TRACK_EVENT.equals(action)) {
                JSONObject eventInfo = args.getJSONObject(0);
                String category = eventInfo.optString("category");
                // A missing comment stays null and is passed on as such. A missing or empty
                // category is rejected with INCORRECT_EVENT_CATEGORY.
                String comment = eventInfo.optString("comment", null);
                if (category != null && category.length() > 0) {
                    // Every tracked event is logged as an Appeared view event, whatever the
                    // category.
                    IOLViewEvent event = new IOLViewEvent(IOLViewEvent.IOLViewEventType.Appeared, category, comment);
                    IOLSession ses = IOLSession.getSessionForType(IOLSessionType.OEWA);
                    ses.logEvent(event);
                    callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));
                } else {
                    callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, "INCORRECT_EVENT_CATEGORY"));
                }
            } else {
                isValidAction = false;
            }
        }
        return isValidAction;
    }

}
