/*
 * Defines what the article viewer can ask for and what it shows. Links, back, reload, related and
 * other articles, Answer and Ask are actions. ArticleListState pairs the stack of articles with
 * whether messaging is off.
 */
package com.melvinia.beacon.core.presentation.article

import com.melvinia.beacon.internal.presentation.mvi.legacy.Action
import com.melvinia.beacon.internal.presentation.mvi.legacy.ViewState
import com.melvinia.beacon.internal.presentation.ui.article.ArticleState

sealed class ArticleAction : Action {
    data class ArticleLink(val articleId: String) : ArticleAction()
    /**
     * linkedArticleUrls may be null here, unlike in the conversation screen's OpenLink.
     */
    data class OpenLink(val url: String, val linkedArticleUrls: Map<String, String>?) : ArticleAction()
    object Back : ArticleAction()
    object Reload : ArticleAction()
    data class RelatedArticle(val articleId: String) : ArticleAction()
    data class Article(val articleId: String) : ArticleAction()
    object Answer : ArticleAction()
    object Ask : ArticleAction()
}

/** The article viewer's back stack, top article last. */
internal data class ArticleListState(
    val isMessagingDisabled: Boolean,
    val articles: List<ArticleState> = emptyList()
) : ViewState
