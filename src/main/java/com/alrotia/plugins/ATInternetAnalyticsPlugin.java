/*
 * Bridges JavaScript calls from a Cordova web view to an AT Internet tracker. execute picks a
 * branch by action name: initTracker builds the Tracker from a JSON config, and setVisitorID and
 * trackScreenView then use that one instance to identify the visitor and send screen views. The
 * tracker field is the only shared state and starts null, so those two actions answer
 * TRACKER_NOT_INITIALIZED until initTracker has run. optOut works on a static Tracker setting and
 * needs no prior init.
 */
package com.alrotia.plugins;

import android.util.Log;

import com.atinternet.tracker.Tracker;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ATInternetAnalyticsPlugin extends CordovaPlugin {

    private static final String INIT_TRACKER_ACTION = "initTracker";
    private static final String SET_VISITOR_ID_ACTION = "setVisitorID";
    private static final String TRACK_SCREEN_VIEW_ACTION = "trackScreenView";
    private static final String OPT_OUT_ACTION = "optOut";

    /**
     * Replaced on every initTracker call; the previous instance is simply dropped.
     */
    private Tracker tracker = null;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        Log.d("ATInternetAnalytics", "Initializing ATInternetAnalyticsPlugin");
    }

    @Override
    public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {
        if (INIT_TRACKER_ACTION.equals(action)) {
            // getJSONObject throws JSONException when the first argument is missing or not an
            // object, so no result is sent from this branch in that case.
            JSONObject configObject = args.getJSONObject(0);
            HashMap<String, Object> config = parseTrackerConfig(configObject);
            this.tracker = new Tracker(cordova.getActivity().getApplication(), config);
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));
        } else if (SET_VISITOR_ID_ACTION.equals(action)) {
            if (this.tracker == null) {
                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, "TRACKER_NOT_INITIALIZED"));
            } else {
                // isNull is also true when the argument is absent, so an absent argument, a JSON
                // null or an empty string all lead to unset(), letting JavaScript clear the
                // identified visitor.
                String visitorId = args.isNull(0) ? null : args.getString(0);
                if (visitorId == null || visitorId.length() == 0) {
                    this.tracker.IdentifiedVisitor().unset();
                } else {
                    this.tracker.IdentifiedVisitor().set(visitorId);
                }
                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));
            }
        } else if (TRACK_SCREEN_VIEW_ACTION.equals(action)) {
            if (this.tracker == null) {
                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, "TRACKER_NOT_INITIALIZED"));
            } else {
                JSONObject pageInfo = args.getJSONObject(0);
                // A page without a name is sent with an empty name, and missing chapter keys
                // become null: {name:"home", chapter1:"news"} is added with chapters "news", null,
                // null.
                String name = pageInfo.optString("name", "");
                String chapter1 = pageInfo.optString("chapter1", null);
                String chapter2 = pageInfo.optString("chapter2", null);
                String chapter3 = pageInfo.optString("chapter3", null);
                this.tracker.Screens().add(name, chapter1, chapter2, chapter3).sendView();
                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));
            }
        } else if (OPT_OUT_ACTION.equals(action)) {
            // The response carries the flag as read back from Tracker after the change, not the
            // argument itself.
            boolean enabled = args.getBoolean(0);
            Tracker.doNotTrack(enabled);
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, Tracker.doNotTrackEnabled()));
        } else {
            // Returning false tells Cordova that this plugin does not handle the action name.
            return false;
        }
        return true;
    }

    /**
     * Copies only the listed keys into the map the Tracker constructor receives, filling each
     * missing key with its default. Keys in configObject that are not listed here are ignored, and
     * numeric or boolean values that cannot be converted fall back to the default through the opt
     * getters.
     */
    private HashMap<String, Object> parseTrackerConfig(JSONObject configObject) throws JSONException {
        // The capacity is only a sizing hint taken from the input's key count; the map always ends
        // with the same seventeen entries.
        HashMap<String, Object> config = new HashMap<String, Object>(configObject.length());
        config.put("log", configObject.optString("log", ""));
        config.put("logSSL", configObject.optString("logSSL", ""));
        config.put("domain", configObject.optString("domain", "xiti.com"));
        config.put("pixelPath", configObject.optString("pixelPath", "/hit.xiti"));
        config.put("site", configObject.optInt("site", 0));
        config.put("secure", configObject.optBoolean("secure", false));
        config.put("identifier", configObject.optString("identifier", ""));
        config.put("storage", configObject.optString("storage", "never"));
        config.put("enableCrashDetection", configObject.optBoolean("enableCrashDetection", true));
        config.put("hashUserId", configObject.optBoolean("hashUserId", false));
        config.put("persistIdentifiedVisitor", configObject.optBoolean("persistIdentifiedVisitor", true));
        config.put("plugins", configObject.optString("plugins", ""));
        config.put("campaignLifetime", configObject.optInt("campaignLifetime", 30));
        config.put("campaignLastPersistence", configObject.optBoolean("campaignLastPersistence", false));
        config.put("tvtURL", configObject.optString("tvtURL", ""));
        config.put("tvtVisitDuration", configObject.optInt("tvtVisitDuration", 10));
        config.put("sessionBackgroundDuration", configObject.optInt("sessionBackgroundDuration", 60));
        return config;
    }

    /**
     * Returns the lowercase hex SHA-256 of the input's bytes in the platform default charset, or
     * null if the algorithm is unavailable.
     */
    private String getSHA256(String input) {
        String result = null;
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update(input.getBytes());
            byte byteData[] = md.digest();
            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < byteData.length; i++) {
                // Adding 0x100 forces a three-digit hex number, so dropping the first digit keeps
                // a leading zero: byte 0x0a gives 10+256=266, then "10a", then "0a".
                hexString.append(Integer.toString((byteData[i] & 0xff) + 0x100, 16).substring(1));
            }
            result = hexString.toString();
        } catch (NoSuchAlgorithmException e) {
        }
        return result;
    }

}
