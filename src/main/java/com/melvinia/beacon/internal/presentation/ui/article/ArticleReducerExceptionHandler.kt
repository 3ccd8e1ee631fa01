/*
 * Installed in a coroutine context under the given key, it turns an uncaught job failure into a
 * state change on the reducer.
 */
package com.melvinia.beacon.internal.presentation.ui.article

import com.melvinia.beacon.core.presentation.article.ArticleListState
import kotlinx.coroutines.CoroutineExceptionHandler
import timber.log.Timber
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

/** Logs a failed job and leaves the top article as [ArticleState.Error], so the user can reload it. */
internal class ArticleReducerExceptionHandler(
    key: CoroutineContext.Key<*>,
    private val reducer: ArticleReducer
) : AbstractCoroutineContextElement(key), CoroutineExceptionHandler {

    override fun handleException(context: CoroutineContext, exception: Throwable) {
        Timber.e(exception, "Article job failed")
        // Nothing changes when the current state is not an ArticleListState or its list of
        // articles is empty.
        val state = reducer.currentState() as? ArticleListState ?: return
        val top = state.articles.lastOrNull() ?: return
        // The last article is the one on top: with [A, B], B is replaced by Error with B's id and
        // A keeps its state.
        reducer.setState(state.copy(articles = state.articles.dropLast(1) + ArticleState.Error(top.articleId)))
    }
}
