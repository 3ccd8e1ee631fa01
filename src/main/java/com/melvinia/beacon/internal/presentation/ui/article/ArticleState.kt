/*
 * Models each article's load outcome, keyed by article id, and the one-off article effects that
 * close the screen or switch to a home tab.
 */
package com.melvinia.beacon.internal.presentation.ui.article

import com.melvinia.beacon.internal.domain.model.ArticleDetails
import com.melvinia.beacon.internal.presentation.mvi.legacy.ViewState
import com.melvinia.beacon.internal.presentation.ui.home.HomeTab

sealed class ArticleState {
    abstract val articleId: String

    data class Loading(override val articleId: String) : ArticleState()

    data class Loaded(
        val article: ArticleDetails,
        val feedbackInfo: FeedbackInfo = FeedbackInfo()
    ) : ArticleState() {
        /**
         * The id is read from the loaded article rather than stored on its own.
         */
        override val articleId: String get() = article.id

        /**
         * Feedback flags for rating the article, all false by default.
         */
        data class FeedbackInfo(
            val isLoading: Boolean = false,
            val isSuccess: Boolean = false,
            val isRated: Boolean = false
        )
    }

    data class NotFound(override val articleId: String) : ArticleState()

    data class Error(override val articleId: String) : ArticleState()
}

/**
 * Effects are ViewState values, so they travel through the same state channel as the rest.
 */
sealed class ArticleEffect : ViewState {
    object Close : ArticleEffect()
    data class Navigate(val tab: HomeTab) : ArticleEffect()
}
