package at.ralnelio.tabletapp;

import consentservice.ConsentServiceStub;

import network.RetrofitClient;

import android.app.Activity;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the consent service's stand-in and the app under Robolectric, and plays the web page's
 * part: sends the plugin calls listed in the JSON file named by -Dcalls (an array of {service,
 * action, args, wait}), one after the other, waiting up to "wait" ms (default 20000) for each
 * reply, and prints each reply, each event and the app's log. Run it with the README's start
 * command.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        String file = System.getProperty("calls", "examples/calls.json");
        JSONArray calls = new JSONArray(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8));
        ConsentServiceStub service = new ConsentServiceStub();
        System.setProperty(RetrofitClient.SERVICE_ORIGIN, service.origin());
        WebPage page = new WebPage();
        for (int i = 0; i < calls.length(); i++) {
            JSONObject call = calls.getJSONObject(i);
            JSONArray args = call.optJSONArray("args") == null ? new JSONArray() : call.getJSONArray("args");
            System.out.println(">> " + call.getString("service") + "." + call.getString("action") + " " + args);
            String callbackId = page.send(call.getString("service"), call.getString("action"), args.toString());
            WebPage.Reply reply;
            long wait = call.optLong("wait", 20000);
            while ((reply = page.next(wait)) != null) {
                System.out.println((reply.callbackId.equals(callbackId) ? "<< " : "<< event ") + reply);
                for (Activity activity = page.startedActivity(); activity != null; activity = page.startedActivity()) {
                    System.out.println("<< started " + activity.getLocalClassName());
                }
                if (reply.callbackId.equals(callbackId) && !reply.result.getKeepCallback()) {
                    break;
                }
            }
        }
        WebPage.Reply event;
        while ((event = page.next(1000)) != null) {
            System.out.println("<< event " + event);
        }
    }
}
