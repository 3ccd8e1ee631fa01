/*
 * Shows an article rating bar with a positive and a negative button, each with its own Lottie
 * view. For each button, a RatingTouchListener turns touches into a tap, a press-and-hold or a
 * cancel. A RatingAnimation then plays, loops or rewinds the Lottie view and reports back to the
 * outer view from its update listener. The outer view reacts to those reports: it runs
 * animateAlpha on a button after a rewind, opens the feedback dialog when the negative animation
 * reaches its end outside docs-only mode, and runs a dismiss that was deferred while either
 * animation played. show must come before a touch can finish an animation, since it sets the mode
 * and handlers that later steps read.
 */
package com.melvinia.beacon.internal.presentation.ui.article.rating

import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.os.Handler
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewPropertyAnimator
import androidx.annotation.AttrRes
import androidx.constraintlayout.widget.ConstraintLayout
import com.airbnb.lottie.LottieAnimationView
import com.melvinia.beacon.core.di.koin.KoinOwner
import com.melvinia.beacon.internal.presentation.common.StringResolver
import com.melvinia.beacon.internal.presentation.extensions.view.animateAlpha
import com.melvinia.beacon.internal.presentation.extensions.view.animateAlphaProgress
import com.melvinia.beacon.internal.presentation.extensions.view.crossFade
import com.melvinia.beacon.internal.presentation.extensions.view.hideView
import com.melvinia.beacon.internal.presentation.extensions.view.resetView
import com.melvinia.beacon.internal.presentation.extensions.view.setDebouncedClick
import com.melvinia.beacon.internal.presentation.extensions.view.showView
import com.melvinia.beacon.ui.R
import kotlinx.android.synthetic.main.hs_beacon_view_article_rating_bar.view.*
import org.koin.core.component.inject
import kotlin.math.abs
import kotlin.math.round
import kotlin.properties.Delegates

@SuppressLint("ViewConstructor")
internal class ArticleRatingView
@JvmOverloads
constructor(
    context: Context,
    attrs: AttributeSet? = null,
    @AttrRes defStyleAttr: Int = 0
) :
    ConstraintLayout(context, attrs, defStyleAttr), KoinOwner {

    // The positive and negative handlers are wired to the two buttons in show; the search and talk
    // handlers only reach the RatingDialog opened after the negative animation ends.
    internal data class RatingViewClicks(
        val positiveClick: (View) -> Unit,
        val negativeClick: (View) -> Unit,
        val onSearchClick: (View) -> Unit,
        val onTalkClick: (View) -> Unit
    )

    private val stringResolver: StringResolver by inject()

    // Set in show; reading it earlier, as showFeedbackDialog does, throws IllegalStateException.
    private var docsOnly by Delegates.notNull<Boolean>()

    // Like docsOnly, this throws if showFeedbackDialog reads it before show has run.
    private lateinit var clickHandlers: RatingViewClicks

    // Kept from each onReverseFinished so reset can cancel a button animation still in progress.
    private var positiveAnimator: ViewPropertyAnimator? = null
    private var negativeAnimator: ViewPropertyAnimator? = null

    // The onDismissFinished of a dismiss deferred while a Lottie animation runs
    private var dismissPending: (() -> Unit)? = null

    // Each lazy delegate reads its integer resource once, on first use, and keeps it as a Long for
    // the animation calls.
    private val thanksFeedbackAnimOutDelay by lazy {
        resources.getInteger(R.integer.hs_beacon_rating_feedback_thanks_delay_out).toLong()
    }

    private val thanksFeedbackAnimOutDuration by lazy {
        resources.getInteger(R.integer.hs_beacon_rating_feedback_thanks_duration_out).toLong()
    }

    private val thanksFeedbackAnimInDelay by lazy {
        resources.getInteger(R.integer.hs_beacon_rating_feedback_thanks_delay_in).toLong()
    }

    // Scales the delay passed to animateAlphaProgress when a rewind starts: the delay is this
    // value times progressFraction.
    private val revertAnimInDelay by lazy {
        resources.getInteger(R.integer.hs_beacon_rating_revert_duration_in).toLong()
    }

    init {
        View.inflate(context, R.layout.hs_beacon_view_article_rating_bar, this)

        val positiveAnimation =
            RatingAnimation(positiveLottieRatingAnimation).apply {
                // Runs whenever the update listener sees animatedFraction 0; the isReversing check
                // stops a pending dismiss from finishing on such an update unless it comes from
                // rewind playback.
                onReverseFinished = {
                    positiveAnimator = btnPositiveRating.animateAlpha(fadeIn = true)
                    if (isReversing) finishPendingDismiss()
                }
                // Called once per rewind with progress divided by the loop start, so a rewind from
                // progress 0.2 gives 0.5 and half of revertAnimInDelay, while one from 0.55 inside
                // the loop gives 1.375.
                onProgressChanged = { progress ->
                    btnPositiveRating.animateAlphaProgress(
                        delay = (revertAnimInDelay * progress).toLong()
                    )
                }
                // A dismiss asked for while Lottie was running is finished once either animation
                // reaches its end or has rewound.
                onForwardFinished = {
                    finishPendingDismiss()
                }
            }

        val negativeAnimation =
            RatingAnimation(negativeLottieRatingAnimation).apply {
                onReverseFinished = {
                    negativeAnimator = btnNegativeRating.animateAlpha(fadeIn = true)
                    if (isReversing) finishPendingDismiss()
                }
                onProgressChanged = { progress ->
                    btnNegativeRating.animateAlphaProgress(
                        delay = (revertAnimInDelay * progress).toLong()
                    )
                }

                // Only the negative button opens the feedback dialog, and it does so before
                // running any pending dismiss.
                onForwardFinished = {
                    showFeedbackDialog()
                    finishPendingDismiss()
                }
            }

        // Each button gets its own listener and animation, so each tracks its press separately.
        btnPositiveRating.setOnTouchListener(RatingTouchListener(positiveAnimation))
        btnNegativeRating.setOnTouchListener(RatingTouchListener(negativeAnimation))
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        bindStrings()
    }

    private fun bindStrings() {
        ratingBarText.text = stringResolver.ratingBarText()
        hs_beacon_feedbackText.text = stringResolver.feedbackText()
    }

    // Touches on animationSpace are handed to the container's onTouchEvent, whose return value
    // decides whether the rest of the gesture keeps coming here.
    @SuppressLint("ClickableViewAccessibility")
    fun setDismissContainer(container: ViewGroup) {
        animationSpace.setOnTouchListener { _, event -> container.onTouchEvent(event) }
    }

    // Stores the mode and handlers, clears any stale dismiss, then resets. A reused view therefore
    // starts with stopped animations and default visibility before clicks are bound and it is
    // shown.
    fun show(isDocsOnly: Boolean, clickHandlers: RatingViewClicks) {
        this.docsOnly = isDocsOnly
        this.clickHandlers = clickHandlers
        // Clears a deferred dismiss from an earlier showing so it cannot hide this one when the
        // next animation ends.
        dismissPending = null
        reset()
        btnPositiveRating.setDebouncedClick(onClick = { clickHandlers.positiveClick(it) })
        btnNegativeRating.setDebouncedClick(onClick = { clickHandlers.negativeClick(it) })
        showView()
    }

    // Cross-fades between the thanks view and ratingViewContent using the thanks in delay, and
    // returns this view so calls can be chained.
    fun showThanksFeedback() =
        apply {
            crossFade(
                escalationFeedbackThanks,
                ratingViewContent,
                isFadeForward = true,
                fadeInDelay = thanksFeedbackAnimInDelay
            )
        }

    // If either Lottie view is still playing, the callback is parked and later run by
    // finishPendingDismiss when an animation reaches its end or rewinds. Only the latest callback
    // is kept, so a second call before then replaces the first. Otherwise the hide starts at once.
    fun dismissWhenIdle(onDismissFinished: () -> Unit) {
        if (isLottieAnimating()) {
            dismissPending = onDismissFinished
        } else {
            hideThanksFeedback(onDismissFinished)
        }
    }

    // Runs the parked callback at most once, since it is cleared after the hide starts; with
    // nothing parked the call does nothing.
    private fun finishPendingDismiss() {
        dismissPending?.let { hideThanksFeedback(it) }
        dismissPending = null
    }

    // Runs animateAlpha on the whole view with the out delay and out duration, passing the
    // callback on as its finish handler.
    private fun hideThanksFeedback(onDismissFinished: () -> Unit) {
        animateAlpha(thanksFeedbackAnimOutDuration, delay = thanksFeedbackAnimOutDelay, onAnimationFinished = onDismissFinished)
    }

    private fun isLottieAnimating() =
        positiveLottieRatingAnimation.isAnimating || negativeLottieRatingAnimation.isAnimating

    // Stops both Lottie views and any button animators before restoring visibility and view state,
    // so nothing still running changes the views afterwards. It ends with the content and both
    // buttons shown and the thanks view hidden.
    fun reset() {
        positiveLottieRatingAnimation.cancelAnimation()
        negativeLottieRatingAnimation.cancelAnimation()
        negativeAnimator?.cancel()
        positiveAnimator?.cancel()
        ratingViewContent.showView()
        btnPositiveRating.showView()
        btnNegativeRating.showView()
        escalationFeedbackThanks.hideView()
        resetView()
        ratingViewContent.resetView()
        escalationFeedbackThanks.resetView()
    }

    // In docs-only mode nothing happens. Otherwise it opens a RatingDialog with the search and
    // talk handlers and hides this view at once; the dialog's onClose hides it again.
    private fun showFeedbackDialog() {
        if (!docsOnly) {
            RatingDialog(context).show(
                onSearchClick = clickHandlers.onSearchClick,
                onTalkClick = clickHandlers.onTalkClick,
                onClose = {
                    hideView()
                })
            hideView()
        }
    }

    // Drives one Lottie view through four moves: play to the loop start, hold-loop, play to the
    // end and rewind. Its update listener reports back through the three callbacks the outer view
    // sets.
    private class RatingAnimation(private val lottieAnimationView: LottieAnimationView) {

        /**
         * Mirrored from the touch listener's isPressed; the update listener only enters the loop
         * while this is true.
         */
        var isHolding = false
        /**
         * Limits onProgressChanged to one call per rewind; it is cleared again when the fraction
         * reaches 0.
         */
        private var hasNotifiedReverse = false

        var onReverseFinished: () -> Unit = {}
        var onProgressChanged: (Float) -> Unit = {}
        var onForwardFinished: () -> Unit = {}

        init {
            lottieAnimationView.addAnimatorUpdateListener {
                // Rounded to two decimals so the loop start needn't land on an exact frame: 0.398
                // gives round(39.8) / 100 = 0.4, which equals LOOP_RANGE.start.
                val roundedProgress = round(progress * 100) / 100
                val animatedFraction = it.animatedFraction
                when {
                    animatedFraction == 0f -> {
                        hasNotifiedReverse = false
                        onReverseFinished()
                    }
                    // While holding, reaching the loop start switches to the loop. While
                    // rewinding, the first update reports progressFraction, and hasNotifiedReverse
                    // then blocks further reports.
                    animatedFraction != 1f -> {
                        if (isHolding) {
                            if (roundedProgress == LOOP_RANGE.start) {
                                startLoop()
                            }
                        } else if (isReversing && !hasNotifiedReverse) {
                            hasNotifiedReverse = true
                            onProgressChanged(progressFraction)
                        }
                    }
                    // Only a fraction of exactly 1 reaches here, and it counts as the end only
                    // when playing forward with progress at 1. So the loop turning at 0.55, or any
                    // reversed pass, does not trigger it.
                    isAnimationComplete -> onForwardFinished()
                }
            }
        }

        val progress: Float
            get() = lottieAnimationView.progress

        // Progress relative to the start of the hold loop
        val progressFraction: Float
            get() = progress / LOOP_RANGE.start

        val isAnimationComplete: Boolean
            get() = !isReversing && lottieAnimationView.progress == 1f

        val isReversing: Boolean
            get() = lottieAnimationView.speed < 0

        /**
         * Continues from the current progress rather than restarting at 0, in one forward pass to
         * 1; setting repeatCount to 0 also ends a running hold loop.
         */
        fun playToEnd() {
            with(lottieAnimationView) {
                repeatCount = 0
                speed = 1f
                setMinAndMaxProgress(progress, 1f)
                playAnimation()
            }
        }

        /**
         * Plays from 0 up to the loop start; the update listener then calls startLoop if the
         * button is still held.
         */
        fun playToLoop() {
            with(lottieAnimationView) {
                repeatCount = 0
                speed = 1f
                setMinAndMaxProgress(0f, LOOP_RANGE.start)
                playAnimation()
            }
        }

        /**
         * The INFINITE check lets only the first matching update start the loop, because rounded
         * progress can equal 0.4 on several frames and the loop itself passes 0.4. In REVERSE mode
         * it runs 0.4 to 0.55 and back until another play method sets repeatCount to 0.
         */
        fun startLoop() {
            if (isHolding && lottieAnimationView.repeatCount != ValueAnimator.INFINITE) {
                with(lottieAnimationView) {
                    repeatMode = ValueAnimator.REVERSE
                    repeatCount = ValueAnimator.INFINITE
                    speed = 1f
                    setMinAndMaxProgress(LOOP_RANGE.start, LOOP_RANGE.endInclusive)
                    playAnimation()
                }
            }
        }

        /**
         * Negative speed, with the range capped at the current progress, plays from where the
         * animation stands back toward 0.
         */
        fun reverse() {
            with(lottieAnimationView) {
                repeatCount = 0
                speed = -1f
                setMinAndMaxProgress(0f, progress)
                playAnimation()
            }
        }

        private companion object {
            // Progress range played back and forth while the button is held
            private val LOOP_RANGE = 0.4f..0.55f
        }
    }

    // Turns one button's touches into a tap, a hold or a cancel for its RatingAnimation, consuming
    // every event itself.
    private class RatingTouchListener(private val animation: RatingAnimation) : View.OnTouchListener {

        /**
         * Handler() binds to the looper of the thread that builds the view, so the delayed hold
         * start runs there.
         */
        private val handler = Handler()

        /**
         * The setter keeps animation.isHolding in step, so releasing or cancelling also stops the
         * loop from being entered.
         */
        private var isPressed = false
            set(value) {
                field = value
                animation.isHolding = value
            }
        /**
         * isTap stays true until a move or cancel. isLongPressStarted records whether playToLoop
         * ran, so a cancel rewinds only an animation that actually began.
         */
        private var isTap = false
        private var isLongPressStarted = false
        private var downX = 0f
        private var downY = 0f

        /**
         * Dropping the press and the tap means a later ACTION_UP plays nothing and sends no click.
         */
        private fun cancelTouch() {
            isTap = false
            isPressed = false
            if (isLongPressStarted) {
                isLongPressStarted = false
                animation.reverse()
            }
        }

        override fun onTouch(v: View, event: MotionEvent): Boolean {
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    downX = event.x
                    downY = event.y
                    isPressed = true
                    isTap = true
                    // An earlier press's delayed start must not fire during this one
                    handler.removeCallbacksAndMessages(null)
                    // Holding the button starts the animation after a short delay
                    handler.postDelayed({
                        if (isPressed) {
                            isLongPressStarted = true
                            animation.playToLoop()
                        }
                    }, 400L)
                }
                // A release before the 400 ms runnable fires leaves isPressed false, so the
                // runnable does nothing. A tap then plays from the current progress to the end,
                // and performClick runs the view's click listener.
                MotionEvent.ACTION_UP -> {
                    isPressed = false
                    if (isTap) {
                        animation.playToEnd()
                        v.performClick()
                    }
                }
                MotionEvent.ACTION_MOVE -> {
                    val deltaX = abs(event.x - downX)
                    val deltaY = abs(event.y - downY)
                    // Either axis alone cancels: a down at (50, 50) and a move to (120, 160) gives
                    // deltaY 110, which cancels even though deltaX is only 70.
                    if (deltaX >= 100 || deltaY >= 100) {
                        cancelTouch()
                    }
                }
                MotionEvent.ACTION_CANCEL -> cancelTouch()
            }
            // Returning true keeps the whole gesture with this listener, which is why the click
            // has to be sent through performClick.
            return true
        }
    }
}
