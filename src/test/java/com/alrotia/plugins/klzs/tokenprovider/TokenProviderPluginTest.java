/*
 * Tests token storage both through the plugin and through a content provider. Saved tokens must be
 * kept in shared preferences without the plain access token and read back as JSON. They must also
 * be served by the provider under the pianoId path and be removable by clearing.
 */
package com.alrotia.plugins.klzs.tokenprovider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import at.ralnelio.tabletapp.WebPage;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TokenProviderPluginTest {

    /**
     * Only this path is answered; the second test expects another path of the same authority to be
     * refused.
     */
    private static final Uri PIANO_ID = Uri.parse("content://at.ralnelio.tabletapp.tokenprovider/pianoId");

    @Test
    public void tokensAreStoredEncryptedReadBackAndCleared() throws Exception {
        WebPage page = new WebPage();
        WebPage.Reply saved = page.call("TokenProviderPlugin", "saveTokens", "[\"access-1\",\"refresh-2\"]");
        // saveTokens answers with the same two-element array it was given.
        assertEquals("[\"access-1\",\"refresh-2\"]", saved.result.getMessage());

        String stored = page.activity.getSharedPreferences("KLZSTokenStorage", Context.MODE_PRIVATE)
                .getString("pianoId.accessToken", "");
        // The stored value must carry the "@~@~@" marker and must not contain the plain token.
        assertTrue(stored.contains("@~@~@"));
        assertFalse(stored.contains("access-1"));

        JSONObject tokens = new JSONObject(page.call("TokenProviderPlugin", "getTokens", "[]").result.getMessage());
        assertEquals("access-1", tokens.getString("accessToken"));
        assertEquals("refresh-2", tokens.getString("refreshToken"));
        // testProvider's answer must equal getTokens' JSON exactly, since the two toString results
        // are compared as strings.
        JSONObject viaProvider = new JSONObject(page.call("TokenProviderPlugin", "testProvider", "[]").result.getMessage());
        assertEquals(tokens.toString(), viaProvider.toString());

        assertTrue(page.call("TokenProviderPlugin", "clearTokens", "[]").ok());
        // After clearing, getTokens answers an empty JSON object rather than an error.
        assertEquals("{}", page.call("TokenProviderPlugin", "getTokens", "[]").result.getMessage());
    }

    @Test
    public void providerHonoursProjectionAndRefusesOtherUris() throws Exception {
        WebPage page = new WebPage();
        page.call("TokenProviderPlugin", "saveTokens", "[\"access-1\",\"refresh-2\"]");

        try (Cursor cursor = page.activity.getContentResolver()
                .query(PIANO_ID, new String[] {"refresh_token", "unknown"}, null, null, null)) {
            assertEquals(1, cursor.getColumnCount());
            assertTrue(cursor.moveToFirst());
            assertEquals("refresh-2", cursor.getString(cursor.getColumnIndexOrThrow("refresh_token")));
        }
        // A path other than pianoId must make query raise IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> page.activity.getContentResolver()
                .query(Uri.parse("content://at.ralnelio.tabletapp.tokenprovider/other"), null, null, null, null));
    }
}
