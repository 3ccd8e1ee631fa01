/*
 * Exercises the article rating view under Robolectric with frames paused, so animations advance
 * only when the test moves the main looper clock. The callbacks passed to show record "yes", "no",
 * "search" and "talk" into one list, and tests compare that list to see which gestures counted as
 * clicks. The touch helpers send raw motion events, so a press, a hold, a move and a cancel can be
 * told apart from a plain click. The timings rest on the animation view playing a whole run from 0
 * to 1 in 4000 ms at speed 1.
 */
package com.melvinia.beacon.internal.presentation.ui.article.rating

import android.app.AlertDialog
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import com.main.app
import kotlinx.android.synthetic.main.hs_beacon_view_article_rating_bar.view.*
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ArticleRatingViewTest {

    private val clicks = mutableListOf<String>()
    private val view = ArticleRatingView(app())

    // Frames then come only as the test moves the clock, which it does a frame (15 ms) at a time
    @Before
    fun pauseFrames() = ShadowChoreographer.setPaused(true)

    private fun show(docsOnly: Boolean = false) = view.show(docsOnly, ArticleRatingView.RatingViewClicks(
        { clicks += "yes" }, { clicks += "no" }, { clicks += "search" }, { clicks += "talk" }))

    /**
     * Integer division drops any remainder, so idleFor(4100) advances 273 frames (4095 ms) and
     * idleFor(2900) advances 2895 ms.
     */
    private fun idleFor(ms: Long) = repeat(ms.toInt() / 15) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(15))
    }

    private fun touch(v: View, action: Int, y: Float = 0f) {
        val now = SystemClock.uptimeMillis()
        // Down time and event time are equal and x is always 0; only y varies, which can move the
        // pointer off the button.
        v.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 0f, y, 0))
    }

    private fun tap(v: View) {
        touch(v, MotionEvent.ACTION_DOWN)
        touch(v, MotionEvent.ACTION_UP)
    }

    @Test
    fun showShowsBothButtonsAndDebouncesClicks() {
        view.visibility = View.GONE
        show()
        for (v in listOf(view, view.btnPositiveRating, view.btnNegativeRating)) assertEquals(View.VISIBLE, v.visibility)
        view.btnPositiveRating.performClick()
        // The second click straight after the first is dropped, while the other button still
        // counts.
        view.btnPositiveRating.performClick()
        view.btnNegativeRating.performClick()
        assertEquals(listOf("yes", "no"), clicks)
    }

    @Test
    fun tapPlaysToTheEndHoldLoopsAndMoveOrCancelRewinds() {
        show(docsOnly = true)
        tap(view.btnPositiveRating)
        // A full positive run takes 4000 ms, so after 4095 ms the progress sits at its end value
        // of 1.
        idleFor(4100)
        assertEquals(1f, view.positiveLottieRatingAnimation.progress)

        // Each pass starts from reset, so the held loop and its rewind are checked both for a move
        // off the button and for a cancel.
        for (end in listOf(MotionEvent.ACTION_MOVE, MotionEvent.ACTION_CANCEL)) {
            view.reset()
            touch(view.btnNegativeRating, MotionEvent.ACTION_DOWN)
            // Looping from about 2000 ms; Robolectric plays INFINITE as two passes of 600 ms
            idleFor(2900)
            val held = view.negativeLottieRatingAnimation
            assertTrue(held.isAnimating)
            assertTrue(held.progress in 0.39f..0.56f)
            // A move or a cancel rewinds the held animation to 0 and restores the button's alpha,
            // and no click is recorded.
            touch(view.btnNegativeRating, end, y = 100f)
            idleFor(2500)
            assertFalse(held.isAnimating)
            assertEquals(0f, held.progress)
            assertEquals(1f, view.btnNegativeRating.alpha)
        }
        // Only the first tap counted; held presses that end in a move or a cancel add nothing.
        assertEquals(listOf("yes"), clicks)
    }

    @Test
    fun negativeRatingOpensTheDialogUnlessDocsOnly() {
        for (choice in listOf(AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE)) {
            show()
            tap(view.btnNegativeRating)
            idleFor(4100)
            // After the negative run the view hides itself and leaves an AlertDialog as the latest
            // dialog.
            assertEquals(View.GONE, view.visibility)
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            dialog.getButton(choice).performClick()
            idleFor(600)
            assertFalse(dialog.isShowing)
        }
        // Each negative tap records "no" first; then the dialog's positive button gives "search"
        // and its negative button gives "talk".
        assertEquals(listOf("no", "search", "no", "talk"), clicks)

        show(docsOnly = true)
        val dialog = ShadowDialog.getLatestDialog()
        tap(view.btnNegativeRating)
        idleFor(4100)
        assertEquals(View.VISIBLE, view.visibility)
        // In docs-only mode the negative run neither hides the view nor opens a new dialog.
        assertTrue(dialog === ShadowDialog.getLatestDialog())
    }

    @Test
    fun thanksCrossFadeAndDismissWhenIdle() {
        show()
        view.showThanksFeedback()
        idleFor(600)
        assertEquals(View.GONE, view.ratingViewContent.visibility)
        assertEquals(View.VISIBLE, view.escalationFeedbackThanks.visibility)
        assertEquals(1f, view.escalationFeedbackThanks.alpha)

        var dismissed = false
        view.dismissWhenIdle { dismissed = true }
        // With the thanks showing and nothing animating, dismissal fires after more than 1695 ms
        // and no later than 1890 ms of frames.
        idleFor(1700)
        assertFalse(dismissed)
        idleFor(200)
        assertTrue(dismissed)
        assertEquals(View.GONE, view.visibility)

        show(docsOnly = true)
        tap(view.btnPositiveRating)
        dismissed = false
        view.dismissWhenIdle { dismissed = true }
        // The positive run is still going at 3900 ms, so dismissal waits for it and then happens
        // within the next 1995 ms.
        idleFor(3900)
        assertEquals(View.VISIBLE, view.visibility)
        idleFor(2000)
        assertEquals(View.GONE, view.visibility)
        assertTrue(dismissed)

        // Also deferred past a negative run to its end, and past a rewind
        for (release in listOf(MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL)) {
            show(docsOnly = true)
            dismissed = false
            touch(view.btnNegativeRating, MotionEvent.ACTION_DOWN)
            idleFor(500)
            view.dismissWhenIdle { dismissed = true }
            touch(view.btnNegativeRating, release)
            // 6000 ms covers the rest of the negative run, or the rewind after a cancel, before
            // the deferred dismissal fires.
            idleFor(6000)
            assertTrue(dismissed)
            assertEquals(View.GONE, view.visibility)
        }
    }

    @Test
    fun resetStopsAnimationsAndShowsTheButtons() {
        show()
        tap(view.btnPositiveRating)
        view.showThanksFeedback()
        idleFor(100)
        // A reset in the middle of the fade and the run must leave the buttons showing at full
        // alpha and the thanks hidden.
        view.reset()
        idleFor(1000)
        assertFalse(view.positiveLottieRatingAnimation.isAnimating)
        assertEquals(View.VISIBLE, view.ratingViewContent.visibility)
        assertEquals(1f, view.ratingViewContent.alpha)
        assertEquals(View.GONE, view.escalationFeedbackThanks.visibility)
    }

    @Test
    fun dismissContainerGetsTouchesOnTheAnimationArea() {
        val events = mutableListOf<Int>()
        view.setDismissContainer(object : FrameLayout(app()) {
            // add returns true, so the container reports each event as handled.
            override fun onTouchEvent(event: MotionEvent) = events.add(event.action)
        })
        // Both the down and the up on the animation area reach the dismiss container.
        tap(view.animationSpace)
        assertEquals(listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP), events)
    }
}
