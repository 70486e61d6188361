/*
 * Drives the AT Internet analytics plugin through WebPage and checks its replies and the messages
 * it logs under the ATInternetTracker tag. Calls made before initTracker are refused, and optOut
 * answers without any tracker.
 */
package com.alrotia.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import at.ralnelio.tabletapp.WebPage;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ATInternetAnalyticsPluginTest {

    /**
     * Gathers only the message text of every ShadowLog entry with the tracker's tag, in logging
     * order.
     */
    private static List<String> trackerLog() {
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ATInternetTracker")) {
            lines.add(item.msg);
        }
        return lines;
    }

    @Test
    public void tracksVisitorsAndScreensOnceInitialized() throws Exception {
        WebPage page = new WebPage();
        // The message is a JSON string, hence the quotes around the error name.
        assertEquals("\"TRACKER_NOT_INITIALIZED\"",
                page.call("ATInternetAnalyticsPlugin", "trackScreenView", "[{\"name\":\"home\"}]").result.getMessage());

        assertTrue(page.call("ATInternetAnalyticsPlugin", "initTracker", "[{\"site\":12345}]").ok());
        assertTrue(page.call("ATInternetAnalyticsPlugin", "setVisitorID", "[\"v-1\"]").ok());
        assertTrue(page.call("ATInternetAnalyticsPlugin", "trackScreenView",
                "[{\"name\":\"home\",\"chapter1\":\"news\"}]").ok());
        assertTrue(page.call("ATInternetAnalyticsPlugin", "setVisitorID", "[\"\"]").ok());

        List<String> log = trackerLog();
        assertTrue(log.toString(), log.contains("tracker created for site 12345 on xiti.com"));
        assertTrue(log.toString(), log.contains("identified visitor set: v-1"));
        // Only chapter1 was given, so the other two chapters appear as null.
        assertTrue(log.toString(), log.contains(
                "screen hit sent: site=12345 name=home chapters=news/null/null visitor=v-1"));
        // An empty visitor id unsets the visitor, and that is the last line logged.
        assertEquals("identified visitor unset", log.get(log.size() - 1));
    }

    @Test
    public void optOutRepliesWithTheStateWithoutATracker() throws Exception {
        WebPage page = new WebPage();
        // Each reply echoes the opt-out value it was given.
        assertEquals("true", page.call("ATInternetAnalyticsPlugin", "optOut", "[true]").result.getMessage());
        assertEquals("false", page.call("ATInternetAnalyticsPlugin", "optOut", "[false]").result.getMessage());
    }
}
