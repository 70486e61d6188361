/*
 * Bridges JavaScript to the LiveRamp privacy manager singleton, LRPrivacyManager.INSTANCE, with
 * execute picking a branch by action name. The init action configures and initializes the SDK on
 * the UI thread and registers this object as its event and consent-string listener. Only the SDK's
 * success callback sets isInitialized, which gates presentUI, checkConsents and consentDataExist.
 * SDK events arrive in eventFired and are forwarded as {name, data} objects through the callback
 * saved by setEventHandler, which is kept open so it can fire repeatedly. clearConsentData works
 * directly on the default SharedPreferences and needs no initialization.
 */
package com.alrotia.plugins;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.liveramp.mobilesdk.LRConsentStringUpdateCallback;
import com.liveramp.mobilesdk.LRPrivacyManager;
import com.liveramp.mobilesdk.LRPrivacyManagerConfig;
import com.liveramp.mobilesdk.events.LREvent;
import com.liveramp.mobilesdk.events.LRPrivacyManagerCallback;
import com.liveramp.mobilesdk.lrcallbacks.LRCompletionHandlerCallback;
import com.liveramp.mobilesdk.model.ConsentData;
import com.liveramp.mobilesdk.model.VendorConsent;
import com.liveramp.mobilesdk.model.VendorData;
import com.liveramp.mobilesdk.model.configuration.Configuration;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LiverampCordovaPlugin extends CordovaPlugin implements LRConsentStringUpdateCallback, LRPrivacyManagerCallback {

    private static final String TAG_NAME = "LiverampPlugin";

    private static final String INIT_ACTION = "init";
    private static final String SET_EVENT_HANDLER = "setEventHandler";
    private static final String PRESENT_UI_ACTION = "presentUI";
    private static final String CHECK_CONSENT_ACTION = "checkConsents";
    private static final String CONSENT_DATA_EXIST_ACTION = "consentDataExist";
    private static final String CLEAR_CONSENT_DATA_ACTION = "clearConsentData";

    private static final String FALLBACK_CONFIGURATION_FILE = "liveramp_fallback_configuration.json";

    /**
     * Written from the SDK's completion callback and read in execute, possibly on different
     * threads, so volatile makes the update visible. It is never reset to false, not even by
     * clearConsentData.
     */
    private volatile Boolean isInitialized = false;
    /**
     * Holds the most recent setEventHandler callback, and a later call replaces it. While it is
     * null, events are dropped.
     */
    private CallbackContext eventHandlerCallback;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        Log.d(TAG_NAME, "Initializing LiverampConsentManagerPlugin");
    }

    @Override
    public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {
        boolean isValidAction = true;

        if (INIT_ACTION.equals(action)) {
            // optString yields "" for a missing argument, so a missing ID and an empty ID both end
            // here with MISSING_APP_ID.
            final String applicationId = args.optString(0, "");
            if (applicationId.isEmpty()) {
                callbackContext.error("MISSING_APP_ID");
                return true;
            }
            // execute returns true at once; the real result is delivered later from the SDK
            // completion handler. Exceptions thrown while configuring are turned into
            // INITIALIZATION_ERROR.
            cordova.getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        initializePrivacyManager(applicationId, callbackContext);
                    } catch (Exception exception) {
                        Log.e(TAG_NAME, "LiverampConsentManagerPlugin initialization error", exception);
                        callbackContext.error("INITIALIZATION_ERROR");
                    }
                }
            });
        } else if (SET_EVENT_HANDLER.equals(action)) {
            // No result is sent now. The context stays open, and triggerJavaScriptEvent later
            // sends results on it with keepCallback set.
            this.eventHandlerCallback = callbackContext;
        } else if (PRESENT_UI_ACTION.equals(action)) {
            if (!this.isInitialized) {
                callbackContext.error("NOT_INITIALIZED");
                return true;
            }
            presentUserInterface(callbackContext);
        } else if (CHECK_CONSENT_ACTION.equals(action)) {
            if (!this.isInitialized) {
                callbackContext.error("NOT_INITIALIZED");
                return true;
            }
            // An empty array is rejected. Entries that are not non-negative integers are filtered
            // out later in checkConsentsForVendors.
            JSONArray vendorIds = args.getJSONArray(0);
            if (vendorIds == null || vendorIds.length() == 0) {
                callbackContext.error("EMPTY_VENDOR_LIST");
            } else {
                callbackContext.success(checkConsentsForVendors(vendorIds));
            }
        } else if (CONSENT_DATA_EXIST_ACTION.equals(action)) {
            if (!this.isInitialized) {
                callbackContext.error("NOT_INITIALIZED");
                return true;
            }
            ConsentData consentData = LRPrivacyManager.INSTANCE.getConsentData();
            // Answers with a boolean only: true when the SDK currently holds consent data.
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, consentData != null));
        } else if (CLEAR_CONSENT_DATA_ACTION.equals(action)) {
            // Runs without the initialization check and reports success whether or not any key was
            // removed.
            clearConsentData();
            callbackContext.success();
        } else {
            isValidAction = false;
        }

        return isValidAction;
    }

    @Override
    public void vendorStringUpdated(String vendorString) {
        Log.d(TAG_NAME, "vendorStringUpdated");
    }

    @Override
    public void vendorStringUpdateFailed() {
    }

    @Override
    public void customVendorStringUpdated(String customVendorString) {
        Log.d(TAG_NAME, "customVendorStringUpdated");
    }

    @Override
    public void customVendorStringUpdateFailed() {
    }

    @Override
    public void eventFired(LREvent event) {
        // Only these four events are forwarded, each with null data; any other LREvent is ignored.
        switch (event) {
            case USER_ACTION_COMPLETE:
                Log.d(TAG_NAME, "User action complete");
                triggerJavaScriptEvent("userActionComplete");
                break;
            case CMP_UI_SHOWN:
                Log.d(TAG_NAME, "User interface shown");
                triggerJavaScriptEvent("uiShown");
                break;
            case TC_LOADED:
                Log.d(TAG_NAME, "Ready");
                triggerJavaScriptEvent("ready");
                break;
            case NOT_SUBJECT_TO_GDPR:
                Log.d(TAG_NAME, "GDPR not applied");
                triggerJavaScriptEvent("gdprNotApplied");
                break;
        }
    }

    @Override
    public void didReceiveError(com.liveramp.mobilesdk.Error error) {
        // Errors reported through this listener are only logged and never reach JavaScript.
        Log.w(TAG_NAME, String.format("Plugin got an error: %s", error.getMessage()));
    }

    /**
     * Reads the bundled asset into a buffer sized by available(). A missing or unreadable asset
     * yields null, which is passed on to Configuration unchanged.
     */
    private byte[] getFallbackConfiguration(Context context) {
        try {
            InputStream ims = context.getResources().getAssets().open(FALLBACK_CONFIGURATION_FILE);
            byte[] array = new byte[ims.available()];
            ims.read(array);
            ims.close();
            return array;
        } catch (IOException ignored) {
            return null;
        }
    }

    /**
     * configure is called before initialize so the SDK starts with this app ID and the fallback
     * configuration. The listeners are registered right after initialize is called, and the
     * outcome reaches JavaScript only through the completion handler.
     */
    private void initializePrivacyManager(String applicationId, final CallbackContext callbackContext) {
        byte[] fallbackConfiguration = getFallbackConfiguration(cordova.getActivity().getApplicationContext());
        Configuration configuration = new Configuration(fallbackConfiguration);
        LRPrivacyManagerConfig privacyManagerConfig = new LRPrivacyManagerConfig(applicationId, configuration, null);
        LRPrivacyManager.INSTANCE.configure(privacyManagerConfig);
        LRPrivacyManager.INSTANCE.initialize(cordova.getActivity(), new LRCompletionHandlerCallback() {
            @Override
            public void invoke(boolean success, com.liveramp.mobilesdk.Error error) {
                if (success) {
                    // Set only here, so gated actions stay refused after a failed init until a
                    // later init call succeeds.
                    isInitialized = true;
                    callbackContext.success();
                } else {
                    // Falls back to "Unknown error" when the SDK passes no error object, which
                    // gives "INITIALIZATION_ERROR: Unknown error".
                    String message = "Unknown error";
                    if (error != null) {
                        message = error.toString();
                        Log.e(TAG_NAME, message);
                    }
                    callbackContext.error(String.format("INITIALIZATION_ERROR: %s", message));
                }
            }
        });
        LRPrivacyManager.INSTANCE.setLRPrivacyManagerCallback(this);
        LRPrivacyManager.INSTANCE.setConsentStringUpdateCallback(this);
    }

    /**
     * Relies on execute having checked initialization. Success or failure arrives asynchronously
     * through the completion handler, and a failure is reported as UI_PRESENTATION_ERROR plus the
     * error text.
     */
    private void presentUserInterface(final CallbackContext callbackContext) {
        LRPrivacyManager.INSTANCE.presentUserInterface(new LRCompletionHandlerCallback() {
            @Override
            public void invoke(boolean success, com.liveramp.mobilesdk.Error error) {
                if (success) {
                    callbackContext.success();
                } else {
                    String message = "Unknown error";
                    if (error != null) {
                        message = error.toString();
                        Log.e(TAG_NAME, message);
                    }
                    callbackContext.error(String.format("UI_PRESENTATION_ERROR: %s", message));
                }
            }
        });
    }

    /**
     * Deletes every default-preferences key that starts with IABTCF_ or LR_ and leaves all others:
     * from keys IABTCF_a, LR_b and other, the first two go. All removals go through one editor,
     * and apply is called once, only when at least one key matched.
     */
    private void clearConsentData() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(cordova.getActivity().getApplicationContext());
        SharedPreferences.Editor editor = pref.edit();
        boolean hasChanges = false;
        for (String key : pref.getAll().keySet()) {
            if (key.startsWith("IABTCF_") || key.startsWith("LR_")) {
                editor.remove(key);
                hasChanges = true;
            }
        }
        if (hasChanges) {
            editor.apply();
        }
    }

    /**
     * Builds one VendorData per usable ID and returns the SDK's answers as [{vendorId,
     * hasConsent}, ...]. If the SDK returns null, the result is an empty array.
     */
    private JSONArray checkConsentsForVendors(JSONArray vendorIds) throws JSONException {
        ArrayList<VendorData> vendorDataList = new ArrayList<VendorData>();
        for (int i = 0; i < vendorIds.length(); i++) {
            // optInt falls back to -1 for values it cannot convert, so non-numbers and negative
            // numbers are skipped: [3, "x", -2, "7"] queries vendors 3 and 7.
            int vendorId = vendorIds.optInt(i, -1);
            if (vendorId >= 0) {
                vendorDataList.add(new VendorData(vendorId, null, null));
            }
        }
        List<VendorConsent> vendorConsents = LRPrivacyManager.INSTANCE.checkConsent(vendorDataList);
        JSONArray result = new JSONArray();
        if (vendorConsents != null) {
            for (VendorConsent vendorConsent : vendorConsents) {
                JSONObject vendorConsentObject = new JSONObject();
                vendorConsentObject.put("vendorId", vendorConsent.getVendorId());
                vendorConsentObject.put("hasConsent", vendorConsent.getHasConsent());
                result.put(vendorConsentObject);
            }
        }
        return result;
    }

    /**
     * Sends {name, data} to the saved handler, and keepCallback leaves the JavaScript callback
     * registered so later events can reuse it. Events are dropped silently when no handler is set,
     * and JSON or send failures are only logged.
     */
    private void triggerJavaScriptEvent(String eventName, JSONArray data) {
        if (this.eventHandlerCallback != null) {
            try {
                JSONObject event = new JSONObject();
                event.put("name", eventName);
                event.put("data", data);

                PluginResult result = new PluginResult(PluginResult.Status.OK, event);
                result.setKeepCallback(true);
                this.eventHandlerCallback.sendPluginResult(result);
            } catch (Exception e) {
                Log.e(TAG_NAME, e.toString());
            }
        }
    }

    private void triggerJavaScriptEvent(String eventName) {
        triggerJavaScriptEvent(eventName, null);
    }

}
