package com.melvinia.beacon.internal.presentation.extensions.view

import android.os.SystemClock
import android.view.View
import android.view.ViewPropertyAnimator

private const val DEBOUNCE_MS = 500L

fun View.showView() {
    visibility = View.VISIBLE
}

fun View.hideView() {
    visibility = View.GONE
}

/** Back to full opacity, with any pending alpha animation dropped. */
fun View.resetView() {
    // A cancelled animation skips its end action, so a pending fade-out won't hide the view
    // afterwards.
    animate().cancel()
    alpha = 1f
}

/** Fades in, or fades out and then hides; calls [onAnimationFinished] at the end. */
fun View.animateAlpha(
    duration: Long = 300L,
    delay: Long = 0L,
    fadeIn: Boolean = false,
    onAnimationFinished: (() -> Unit)? = null
): ViewPropertyAnimator {
    if (fadeIn) showView()
    // start() runs it at once, also while the view is not attached to a window
    return animate().alpha(if (fadeIn) 1f else 0f).setDuration(duration).setStartDelay(delay)
        .withEndAction {
            // This runs only when the animation ends normally.
            if (!fadeIn) hideView()
            onAnimationFinished?.invoke()
        }.apply { start() }
}

/** Fades back in after [delay]. */
fun View.animateAlphaProgress(delay: Long) {
    animateAlpha(delay = delay, fadeIn = true)
}

/** Fades [viewOut] out and [viewIn] in after [fadeInDelay]; not forward, the two swap parts. */
fun crossFade(viewIn: View, viewOut: View, isFadeForward: Boolean, fadeInDelay: Long) {
    val (shown, hidden) = if (isFadeForward) viewIn to viewOut else viewOut to viewIn
    hidden.animateAlpha()
    // Starts transparent, so the fade-in begins from nothing even if the view was visible.
    shown.alpha = 0f
    shown.animateAlpha(delay = fadeInDelay, fadeIn = true)
}

/** Sets [onClick], ignoring a click that comes within [DEBOUNCE_MS] of the last one taken. */
fun View.setDebouncedClick(onClick: (View) -> Unit) {
    // 0 lets the first click through, since elapsedRealtime is never below it.
    var next = 0L
    setOnClickListener {
        val now = SystemClock.elapsedRealtime()
        if (now >= next) {
            // A click at 1000 ms sets next to 1500: a click at 1400 is dropped and one at 1500 is
            // taken.
            next = now + DEBOUNCE_MS
            onClick(it)
        }
    }
}
