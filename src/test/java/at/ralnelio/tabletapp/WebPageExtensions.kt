package at.ralnelio.tabletapp

import android.app.Activity
import android.view.View
import consentservice.ConsentServiceStub
import network.RetrofitClient
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.shadows.ShadowLooper

/** Runs the app, its SDK pointed at the consent service's stand-in. */
fun withConsentService(test: (ConsentServiceStub, WebPage) -> Unit) = ConsentServiceStub().use { service ->
    System.setProperty(RetrofitClient.SERVICE_ORIGIN, service.origin())
    test(service, WebPage())
}

/** Runs the app until the condition holds, keeping the results that arrive meanwhile. */
fun WebPage.awaitUntil(condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 20000
    while (!condition() && System.currentTimeMillis() < deadline) next(50)?.let { taken.add(it) }
    check(condition()) { "timed out" }
}

fun WebPage.awaitClosed(activity: Activity) = awaitUntil { activity.isFinishing }

/** The hasConsent answers of checkConsents. */
fun WebPage.consents(ids: String): List<Boolean> =
    JSONArray(call("LiverampCordovaPlugin", "checkConsents", "[$ids]").result.message).let { answers ->
        (0 until answers.length()).map { answers.getJSONObject(it).getBoolean("hasConsent") }
    }

/** The names of the events the handler got so far. */
fun WebPage.events(handler: String): List<String> =
    (taken + generateSequence { next(300) }).filter { it.callbackId == handler }.map { JSONObject(it.result.message).getString("name") }

/** Lays the activity's views out on a tablet-sized screen, as a frame would. */
fun Activity.layOut() {
    repeat(2) {
        window.decorView.measure(View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        window.decorView.layout(0, 0, 1200, 4000)
        ShadowLooper.idleMainLooper()
    }
}
