/*
 * Exposes the article rating bar layout's views as extension properties on View. Each getter calls
 * findViewById with the matching id every time it is read, searching the receiver and its
 * descendants, so the properties are read on the rating bar view or an ancestor of it, and a
 * caller that reads one often may keep the result.
 */
package kotlinx.android.synthetic.main.hs_beacon_view_article_rating_bar.view

import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.airbnb.lottie.LottieAnimationView
import com.melvinia.beacon.ui.R

// Hand-written stand-ins for the ids the retired Kotlin Android Extensions plugin generated.
val View.animationSpace: View get() = findViewById(R.id.animationSpace)
val View.positiveLottieRatingAnimation: LottieAnimationView get() = findViewById(R.id.positiveLottieRatingAnimation)
val View.negativeLottieRatingAnimation: LottieAnimationView get() = findViewById(R.id.negativeLottieRatingAnimation)
val View.ratingViewContent: LinearLayout get() = findViewById(R.id.ratingViewContent)
val View.ratingBarText: TextView get() = findViewById(R.id.ratingBarText)
val View.btnPositiveRating: Button get() = findViewById(R.id.btnPositiveRating)
val View.btnNegativeRating: Button get() = findViewById(R.id.btnNegativeRating)
val View.escalationFeedbackThanks: FrameLayout get() = findViewById(R.id.escalationFeedbackThanks)
val View.hs_beacon_feedbackText: TextView get() = findViewById(R.id.hs_beacon_feedbackText)
