/*
 * Walks the consent notice through two rounds. In the first, init opens the notice and accept all
 * closes it, granting ids 1 to 5. In the second, presentUI reopens it and reject all asks for
 * confirmation: cancel keeps everything open, while OK closes it, revokes those ids and stores a
 * new TC string. The handler registered first must see one uiShown and one userActionComplete per
 * round.
 */
package com.liveramp.mobilesdk.ui

import android.app.Dialog
import android.graphics.Color
import android.view.View
import android.widget.TextView
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import at.ralnelio.tabletapp.withConsentService
import at.ralnelio.tabletapp.awaitClosed
import at.ralnelio.tabletapp.consents
import at.ralnelio.tabletapp.events
import com.liveramp.mobilesdk.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class ConsentNoticeTest {

    @Test
    fun noticeAcceptsAllOrRejectsAllOnceConfirmed() {
        withConsentService { _, page ->
            val handler = page.send("LiverampCordovaPlugin", "setEventHandler", "[]")
            assertTrue(page.call("LiverampCordovaPlugin", "init", "[\"tabletapp\"]").ok())

            // init alone must have started the notice activity, since no presentUI call comes
            // before this.
            val notice = page.startedActivity() as PrivacyManagerActivity
            val title = notice.findViewById<TextView>(R.id.lrNoticeTitle)
            assertEquals("We value your privacy", title.text.toString())
            assertEquals(Color.parseColor("#0D47A1"), title.currentTextColor)
            // The tabletapp configuration yields 13 entries in the notice list.
            assertEquals(13, notice.findViewById<RecyclerView>(R.id.lrNoticeList).adapter!!.itemCount)
            notice.findViewById<View>(R.id.lrAcceptAll).performClick()
            // The close is awaited before checking consents, so the stored result is the final
            // one.
            page.awaitClosed(notice)
            assertEquals(List(5) { true }, page.consents("[1,2,3,4,5]"))
            // Kept to prove below that rejecting writes a different TC string.
            val accepted = PreferenceManager.getDefaultSharedPreferences(page.activity).getString("IABTCF_TCString", null)

            assertTrue(page.call("LiverampCordovaPlugin", "presentUI", "[]").ok())
            val again = page.startedActivity() as PrivacyManagerActivity
            again.findViewById<View>(R.id.lrRejectAll).performClick()
            // The first reject tap only opens the confirmation dialog. Cancelling it must close
            // the dialog and leave the activity running.
            ShadowDialog.getLatestDialog().findViewById<View>(R.id.pmDialogCancelBtn).performClick()
            assertFalse(ShadowDialog.getLatestDialog().isShowing || again.isFinishing)

            // A second tap opens a fresh dialog, which getLatestDialog then returns.
            again.findViewById<View>(R.id.lrRejectAll).performClick()
            val confirm: Dialog = ShadowDialog.getLatestDialog()
            assertEquals("Reject all?", confirm.findViewById<TextView>(R.id.pmDialogTitleTv).text.toString())
            confirm.findViewById<View>(R.id.pmDialogOkBtn).performClick()
            page.awaitClosed(again)
            assertEquals(List(5) { false }, page.consents("[1,2,3,4,5]"))
            assertFalse(accepted == PreferenceManager.getDefaultSharedPreferences(page.activity).getString("IABTCF_TCString", null))

            // The cancelled dialog adds no event, so the two rounds give exactly four.
            assertEquals(listOf("uiShown", "userActionComplete", "uiShown", "userActionComplete"), page.events(handler))
        }
    }
}
