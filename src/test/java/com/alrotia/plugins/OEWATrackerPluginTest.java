/*
 * Drives the OEWA tracker plugin through a page. It checks refusals before init and without an
 * appID, then runs init, start, one rejected and one accepted event, and stop. Finally it checks
 * the log lines the session wrote under IOLSession.
 */
package com.alrotia.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import at.ralnelio.tabletapp.WebPage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class OEWATrackerPluginTest {

    @Test
    public void sessionRunsOnlyAfterInitWithAnAppId() throws Exception {
        WebPage page = new WebPage();
        assertEquals("\"TRACKER_NOT_INITIALIZED\"", page.call("OEWATrackerPlugin", "startTracking", "[]").result.getMessage());
        // An object without appID is refused, while the same action with {"appID":"app"} succeeds
        // on the next step.
        assertEquals("\"APP_ID_NOT_DEFINED\"", page.call("OEWATrackerPlugin", "initTracker", "[{}]").result.getMessage());

        assertTrue(page.call("OEWATrackerPlugin", "initTracker", "[{\"appID\":\"app\"}]").ok());
        assertTrue(page.call("OEWATrackerPlugin", "startTracking", "[]").ok());
        // An empty category is refused, so no event for it may appear in the log checked below.
        assertEquals("\"INCORRECT_EVENT_CATEGORY\"",
                page.call("OEWATrackerPlugin", "trackEvent", "[{\"category\":\"\"}]").result.getMessage());
        assertTrue(page.call("OEWATrackerPlugin", "trackEvent", "[{\"category\":\"article\"}]").ok());
        assertTrue(page.call("OEWATrackerPlugin", "stopTracking", "[]").ok());

        StringBuilder log = new StringBuilder();
        // ShadowLog keeps every line logged under the tag during the test, so the check below uses
        // endsWith and tolerates earlier lines.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("IOLSession")) {
            log.append(item.msg).append('\n');
        }
        // The expected tail puts the accepted event's logging and sending before the session ends.
        // Passing the whole log as the message shows it when the check fails.
        assertTrue(log.toString(), log.toString().endsWith("OEWA session started for app\n"
                + "event logged: Appeared category=article comment=null\n"
                + "1 logged events sent for app: [Appeared category=article comment=null]\n"
                + "OEWA session terminated\n"));
    }
}
