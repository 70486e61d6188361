package at.ralnelio.tabletapp;

import android.app.Activity;
import android.content.Intent;

import androidx.startup.InitializationProvider;

import com.alrotia.plugins.klzs.tokenprovider.TokenContentProvider;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewEngine;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.NativeToJsMessageQueue;
import org.apache.cordova.PluginResult;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

/**
 * Plays the web page's part under Robolectric: starts MainActivity (with the providers that the
 * host would install from the manifest), sends plugin calls through the app's PluginManager as
 * cordova.exec does, and takes every result the bridge would hand to JavaScript. Activities the
 * app starts are launched by {@link #startedActivity}, the host's part.
 */
public class WebPage {

    /** One result for one callback id: a reply, or an event on a kept callback. */
    public static final class Reply {
        public final String callbackId;
        public final PluginResult result;

        Reply(String callbackId, PluginResult result) {
            this.callbackId = callbackId;
            this.result = result;
        }

        public boolean ok() {
            return result.getStatus() == PluginResult.Status.OK.ordinal();
        }

        @Override
        public String toString() {
            return callbackId + " " + PluginResult.StatusMessages[result.getStatus()]
                    + (result.getKeepCallback() ? " (kept)" : "") + ": " + result.getMessage();
        }
    }

    public final MainActivity activity;
    public final CordovaWebView webView;
    private final List<Reply> received = new ArrayList<>();
    private int consumed;
    private int calls;

    public WebPage() throws ReflectiveOperationException {
        Robolectric.setupContentProvider(TokenContentProvider.class, "at.ralnelio.tabletapp.tokenprovider");
        Robolectric.setupContentProvider(InitializationProvider.class, "at.ralnelio.tabletapp.androidx-startup");
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = ((CordovaWebViewEngine.EngineView) activity.findViewById(100)).getCordovaWebView();
        Field queue = CordovaWebViewImpl.class.getDeclaredField("nativeToJsMessageQueue");
        queue.setAccessible(true);
        queue.set(webView, new NativeToJsMessageQueue() {
            @Override
            public void addPluginResult(PluginResult result, String callbackId) {
                synchronized (received) {
                    received.add(new Reply(callbackId, result));
                }
            }
        });
    }

    /** Sends one call (args as a JSON array literal) and returns its callback id. */
    public String send(String service, String action, String args) {
        String callbackId = service + (++calls);
        webView.getPluginManager().exec(service, action, callbackId, args);
        return callbackId;
    }

    /** The next result not yet taken, running the main looper while waiting; null after timeoutMs. */
    public Reply next(long timeoutMs) throws InterruptedException {
        long deadline = System.currentTimeMillis() + timeoutMs;
        do {
            ShadowLooper.idleMainLooper();
            synchronized (received) {
                if (consumed < received.size()) {
                    return received.get(consumed++);
                }
            }
            Thread.sleep(5);
        } while (System.currentTimeMillis() < deadline);
        return null;
    }

    /** Sends one call and waits for its reply; results for other callbacks stay in {@link #taken}. */
    public Reply call(String service, String action, String args) throws InterruptedException {
        String callbackId = send(service, action, args);
        Reply reply;
        while ((reply = next(20000)) != null) {
            if (reply.callbackId.equals(callbackId)) {
                return reply;
            }
            taken.add(reply);
        }
        throw new AssertionError("no reply to " + service + "." + action);
    }

    /** Launches the activity the app started next, as the host would; null when it started none. */
    @SuppressWarnings("unchecked")
    public Activity startedActivity() throws ClassNotFoundException {
        Intent intent = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (intent == null) {
            return null;
        }
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Results for other callbacks (events) that arrived while {@link #call} waited. */
    public final List<Reply> taken = new ArrayList<>();
}
