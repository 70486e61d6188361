/*
 * Starts the app through WebPage and checks the page it loads and the plugins registered with its
 * Cordova plugin manager. An action a plugin does not know is answered with the INVALID_ACTION
 * status.
 */
package at.ralnelio.tabletapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alrotia.plugins.ATInternetAnalyticsPlugin;
import com.alrotia.plugins.OEWATrackerPlugin;
import com.alrotia.plugins.klzs.tokenprovider.TokenProviderPlugin;

import org.apache.cordova.PluginManager;
import org.apache.cordova.PluginResult;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsWithTheLaunchPageAndItsPlugins() throws Exception {
        WebPage page = new WebPage();
        assertEquals("https://localhost/index.html", page.webView.getUrl());
        PluginManager plugins = page.webView.getPluginManager();
        assertTrue(plugins.getPlugin("TokenProviderPlugin") instanceof TokenProviderPlugin);
        assertTrue(plugins.getPlugin("ATInternetAnalyticsPlugin") instanceof ATInternetAnalyticsPlugin);
        assertTrue(plugins.getPlugin("OEWATrackerPlugin") instanceof OEWATrackerPlugin);
        // getStatus returns an int, so the expected status is compared by its ordinal.
        assertEquals(PluginResult.Status.INVALID_ACTION.ordinal(),
                page.call("TokenProviderPlugin", "unknown", "[]").result.getStatus());
    }
}
