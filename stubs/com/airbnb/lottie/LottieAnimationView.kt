// Stand-in for the Lottie animation renderer's LottieAnimationView: only what ArticleRatingView calls.
package com.airbnb.lottie

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import android.view.animation.LinearInterpolator
import kotlin.math.abs

/**
 * Stands in for Lottie's animation view: a real ValueAnimator plays the progress between the min
 * and max (backwards at a negative speed); the frame is a solid circle growing with the progress.
 */
class LottieAnimationView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    View(context, attrs) {

    private val animator = ValueAnimator.ofFloat(0f, 1f).apply {
        interpolator = LinearInterpolator()
        addUpdateListener { invalidate() }
    }
    private val paint = Paint().apply { color = Color.rgb(255, 193, 7) }
    private var minProgress = 0f
    private var maxProgress = 1f

    var speed = 1f

    // Kept here too: Robolectric's animator turns INFINITE into 1 and reports that
    var repeatCount = 0
        set(value) {
            field = value
            animator.repeatCount = value
        }

    var repeatMode: Int
        get() = animator.repeatMode
        set(value) { animator.repeatMode = value }

    val progress: Float
        get() = animator.animatedFraction.let { maxProgress * it + minProgress * (1 - it) }

    val isAnimating: Boolean
        get() = animator.isRunning

    fun setMinAndMaxProgress(min: Float, max: Float) {
        minProgress = min
        maxProgress = max
    }

    fun addAnimatorUpdateListener(listener: ValueAnimator.AnimatorUpdateListener) =
        animator.addUpdateListener(listener)

    fun playAnimation() {
        // Unlike Lottie, whose run length comes from the loaded animation, this stub always takes
        // 4000 ms for progress 0 to 1.
        animator.duration = ((maxProgress - minProgress) * DURATION / abs(speed)).toLong()
        if (speed < 0) animator.reverse() else animator.start()
    }

    fun cancelAnimation() = animator.cancel()

    override fun onDraw(canvas: Canvas) =
        canvas.drawCircle(width / 2f, height / 2f, minOf(width, height) / 2f * progress, paint)

    private companion object {
        // Length of a whole run from progress 0 to 1, in ms
        const val DURATION = 4000f
    }
}
