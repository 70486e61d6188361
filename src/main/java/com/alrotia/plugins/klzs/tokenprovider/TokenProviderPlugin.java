/*
 * Gives the Cordova web layer save, get and clear actions for an access and refresh token pair.
 * Values are encrypted with Crypto before they are written to a private preferences file and
 * decrypted when read, using the same file name and secret constants that TokenContentProvider
 * uses. The three actions run on the Cordova thread pool and report back through the
 * CallbackContext. testProvider instead reads through the provider's content URI on the calling
 * thread. initialize must run before execute, because it sets both fields used there.
 */
package com.alrotia.plugins.klzs.tokenprovider;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TokenProviderPlugin extends CordovaPlugin {

    /**
     * These constants are package-private so that TokenContentProvider reads the same keys, file
     * and secret.
     */
    static final String TAG_NAME = "KLZSTokenProviderPlugin";
    static final String ACCESS_TOKEN_PREF_NAME = "pianoId.accessToken";
    static final String REFRESH_TOKEN_PREF_NAME = "pianoId.refreshToken";

    private static final String SAVE_TOKENS_ACTION = "saveTokens";
    private static final String GET_TOKENS_ACTION = "getTokens";
    private static final String CLEAR_TOKENS_ACTION = "clearTokens";

    static final String STORAGE_NAME = "KLZSTokenStorage";
    static final String STORAGE_SECRET = "STORAGE_SECRET_PLACEHOLDER";
    /**
     * Passed as the default to getString, so an equal result means the key was never stored and no
     * decryption is attempted.
     */
    static final String NULL_STR_VALUE = "KLZSTokenStorage_null";

    private SharedPreferences sharedPref;
    private ContentResolver contentResolver;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        Log.d(TAG_NAME, "Initializing plugin");
        // Uses the same name and private mode as the provider's init, so both read and write one
        // preferences file.
        sharedPref = cordova.getActivity().getSharedPreferences(STORAGE_NAME, Context.MODE_PRIVATE);
        contentResolver = cordova.getActivity().getContentResolver();
    }

    @Override
    public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {
        if (SAVE_TOKENS_ACTION.equals(action)) {
            cordova.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        SharedPreferences.Editor editor = sharedPref.edit();
                        // A missing argument index makes getString throw a JSONException. The
                        // catch below turns that into an error callback, and nothing is written.
                        String encryptedAccessToken = Crypto.encrypt(args.getString(0), STORAGE_SECRET);
                        String encryptedRefreshToken = Crypto.encrypt(args.getString(1), STORAGE_SECRET);

                        // Both keys go through one editor. The single synchronous commit stores
                        // both or neither, and its false result becomes the error branch.
                        editor.putString(ACCESS_TOKEN_PREF_NAME, encryptedAccessToken);
                        editor.putString(REFRESH_TOKEN_PREF_NAME, encryptedRefreshToken);

                        if (editor.commit()) {
                            // Echoes the caller's original plaintext arguments, not the encrypted
                            // values.
                            callbackContext.success(args);
                        } else {
                            callbackContext.error("Save tokens operation failed");
                        }
                    } catch (Exception e) {
                        Log.e(TAG_NAME, "Save tokens operation failed: ", e);
                        callbackContext.error(e.getMessage());
                    }
                }
            });
            // Returning true tells Cordova the action is handled; the result arrives later through
            // callbackContext from the worker thread.
            return true;

        } else if (GET_TOKENS_ACTION.equals(action)) {
            cordova.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        String accessToken = getToken(ACCESS_TOKEN_PREF_NAME);
                        String refreshToken = getToken(REFRESH_TOKEN_PREF_NAME);

                        JSONObject tokensAsJson = new JSONObject();
                        // org.json removes the mapping when the value is null, so a token that is
                        // absent or cannot be decrypted is missing from the result object instead
                        // of being set to null.
                        tokensAsJson.put("accessToken", accessToken);
                        tokensAsJson.put("refreshToken", refreshToken);
                        callbackContext.success(tokensAsJson);
                    } catch (Exception e) {
                        Log.e(TAG_NAME, "Get tokens operation failed: ", e);
                        callbackContext.error(e.getMessage());
                    }
                }
            });
            return true;

        } else if (CLEAR_TOKENS_ACTION.equals(action)) {
            cordova.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        SharedPreferences.Editor editor = sharedPref.edit();
                        // clear removes every key in the preferences file, not just the two token
                        // keys.
                        editor.clear();
                        if (editor.commit()) {
                            callbackContext.success();
                        } else {
                            callbackContext.error("Clear operation failed");
                        }
                    } catch (Exception e) {
                        Log.e(TAG_NAME, "Clearing failed: ", e);
                        callbackContext.error(e.getMessage());
                    }
                }
            });
            return true;

        } else if ("testProvider".equals(action)) {
            // The authority and path match the provider's PROVIDER_AUTHORITY and MATCH_PIANO_ID
            // entry. The null projection then yields both columns in supportedColumns order, which
            // is why indexes 0 and 1 are access and refresh.
            final Uri uri = Uri.parse("content://at.ralnelio.tabletapp.tokenprovider/pianoId");
            // Unlike the other actions, this query runs on the thread that called execute.
            Cursor cursor = contentResolver.query(uri, null, null, null, null);
            String accessToken = null;
            String refreshToken = null;
            if (null != cursor) {
                cursor.moveToFirst();
                accessToken = cursor.getString(0);
                refreshToken = cursor.getString(1);
                cursor.close();
            }

            JSONObject tokensAsJson = new JSONObject();
            tokensAsJson.put("accessToken", accessToken);
            tokensAsJson.put("refreshToken", refreshToken);
            callbackContext.success(tokensAsJson);

            return true;
        }
        // Returning false tells Cordova the action name is not recognised.
        return false;
    }

    /**
     * Same lookup as the provider's getToken: it returns null for the sentinel or on a decryption
     * failure, which is logged.
     */
    private String getToken(String name) {
        final String tokenAsString  = sharedPref.getString(name, TokenProviderPlugin.NULL_STR_VALUE);
        String decryptedToken = null;
        if (!tokenAsString.equals(TokenProviderPlugin.NULL_STR_VALUE)) {
            try {
                decryptedToken = Crypto.decrypt(tokenAsString, TokenProviderPlugin.STORAGE_SECRET);
            } catch (Exception e) {
                Log.e(TokenProviderPlugin.TAG_NAME, "Could not decode token", e);
            }
        }
        return decryptedToken;
    }
}
