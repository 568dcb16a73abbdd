/*
 * Drives MainActivity through the same step strings the StartApp host uses and checks each way a
 * document leaves the app. Save must copy the opened document's bytes into the public Downloads
 * folder and say so in a toast. Print goes through ShadowPrintManager, and the file it captured
 * must equal the document. Share must start a chooser whose send intent carries a content URI. The
 * controller must follow page changes and switch to night mode. ShadowPrintManager keeps its
 * results in static fields, so each check reads them right after its own step.
 */
package app.palette

import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.ShadowPrintManager
import java.io.File

/** Save, print and share, from the viewer's menu and the ScrollController's. */
@RunWith(RobolectricTestRunner::class)
class ExportTest {

    /** Save tells the user from its own thread. */
    private fun awaitToast(): String? {
        // Polls up to 100 times, about two seconds with the 20 ms sleeps, idling the main looper
        // each round so a toast posted from another thread gets shown; gives null if none ever
        // appears.
        repeat(100) {
            shadowOf(Looper.getMainLooper()).idle()
            ShadowToast.getTextOfLatestToast()?.let { return it }
            Thread.sleep(20)
        }
        return null
    }

    @Test
    fun saveCopiesTheDocumentWhereTheUserCanReachIt() {
        val activity = startApp()
        step(activity, "menu:8")
        val copy = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "document.pdf")
        // The toast quotes the full path, so this holds only while save writes document.pdf into
        // the Downloads folder.
        assertEquals("Saved to ${copy.path}", awaitToast())
        assertArrayEquals(activity.viewer.documentFile!!.readBytes(), copy.readBytes())
    }

    @Test
    fun printSendsTheDocumentsBytesOrShowsTheError() {
        val activity = startApp()
        step(activity, "menu:9")
        // A successful print shows no toast at all, so the latest toast is still null.
        assertNull(ShadowToast.getTextOfLatestToast())
        assertEquals("document", ShadowPrintManager.jobName)
        assertTrue(ShadowPrintManager.written)
        assertArrayEquals(activity.viewer.documentFile!!.readBytes(), ShadowPrintManager.output!!.readBytes())
        // nextError makes the next print() throw before any adapter call; the app is expected to
        // show the message after "Failed: ", here reached through the controller's menu.
        ShadowPrintManager.nextError = IllegalStateException("printer offline")
        step(activity, "controller:6")
        assertEquals("Failed: printer offline", awaitToast())
    }

    @Test
    fun shareOffersTheDocumentToOtherApps() {
        val activity = startApp()
        step(activity, "controller:4")
        // The last started intent must be a chooser whose EXTRA_INTENT is the send intent with the
        // document under EXTRA_STREAM.
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        // The exact string pins both the authority and the file name that sharing hands out.
        assertEquals("content://app.palette.files/pdfviewer/asset_1012d717_0.pdf", uri.toString())
    }

    @Test
    fun theControllerFollowsThePageAndTogglesNightMode() {
        val activity = startApp()
        // strip is the layout manager of the controller's scroller, read again after each step.
        val strip = activity.controller.scroller.layoutManager as LinearLayoutManager
        step(activity, "controller:2")
        assertTrue(activity.viewer.nightMode)
        val label = (activity.controller.getChildAt(1) as ViewGroup).getChildAt(0) as TextView
        // Night mode turns the controller's label white.
        assertEquals(Color.WHITE, label.currentTextColor)
        step(activity, "menu:4")
        assertEquals("4 / 4", label.text)
        // The fourth page is index 3, and the strip must have scrolled until that item is fully
        // visible.
        assertEquals(3, strip.findLastCompletelyVisibleItemPosition())
        activity.controller.isEnabled = false
        // With the controller disabled, invoking this callback with page 0 must leave the strip
        // where it was.
        ReaderCallback(activity.controller, 0)(0)
        settle(activity)
        assertEquals(3, strip.findLastCompletelyVisibleItemPosition())
    }
}
