/*
 * Keeps a stack of opened help articles as ArticleListState and turns article actions into state
 * changes and one-off ArticleEffect events. reduce routes each action to a helper, and network
 * work runs in coroutines that fetch on ioContext and publish on uiContext. The articles list is
 * kept in step with articleMemoryCache: applyArticleState and removeLastArticle update both
 * together. An article is read from the cache when present, and otherwise a Loading entry is
 * pushed, then replaced by the fetched result.
 */
package com.melvinia.beacon.internal.presentation.ui.article

import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.core.domain.usecase.article.GetArticleDetailsUseCase
import com.melvinia.beacon.core.domain.usecase.article.RateArticleUseCase
import com.melvinia.beacon.core.presentation.article.ArticleAction
import com.melvinia.beacon.core.presentation.article.ArticleListState
import com.melvinia.beacon.internal.presentation.common.ExternalLinkHandler
import com.melvinia.beacon.internal.presentation.mvi.legacy.Action
import com.melvinia.beacon.internal.presentation.mvi.legacy.BaseBeaconViewStateReducer
import com.melvinia.beacon.internal.presentation.mvi.legacy.ViewState
import com.melvinia.beacon.internal.presentation.ui.home.HomeTab
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.plus
import kotlinx.coroutines.withContext
import kotlin.coroutines.CoroutineContext

internal class ArticleReducer(
    private val getArticleDetailsUseCase: GetArticleDetailsUseCase,
    private val rateArticleUseCase: RateArticleUseCase,
    private val externalLinkHandler: ExternalLinkHandler,
    beaconDataStore: BeaconDatastore,
    private val articleMemoryCache: ArticleMemoryCache = ArticleMemoryCache(),
    private val uiContext: CoroutineContext = Dispatchers.Main,
    private val ioContext: CoroutineContext = Dispatchers.IO
) : BaseBeaconViewStateReducer() {

    /**
     * ArticleReducerExceptionHandler is given this reducer as well as CoroutineExceptionHandler.
     */
    private val exceptionHandler =
        ArticleReducerExceptionHandler(CoroutineExceptionHandler, this)
    /**
     * Every coroutine this reducer starts is launched from this scope, so each one carries
     * exceptionHandler in its context.
     */
    private val scope = GlobalScope + exceptionHandler

    init {
        // Messaging counts as enabled only when both flags are true; if either is false the state
        // is marked disabled.
        val messagingDisabled =
            beaconDataStore.messagingEnabled.not() || beaconDataStore.overrideMessagingEnabled.not()
        setInitialState(
            ArticleListState(
                isMessagingDisabled = messagingDisabled
            )
        )
    }

    /**
     * Pushes or replaces the top entry and updates the cache: cachedEntry true only refreshes the
     * cache entry with touch, and false stores the state with put.
     */
    private fun applyArticleState(
        articles: List<ArticleState>,
        articleState: ArticleState,
        cachedEntry: Boolean = false
    ): List<ArticleState> {
        val articleId = articleState.articleId

        if (cachedEntry) {
            articleMemoryCache.touch(articleId)
        } else {
            articleMemoryCache.put(articleState)
        }

        return articles
            .toMutableList()
            .apply {
                // Only the top entry can be replaced. For example, with [A, B], applying B gives
                // [A, B'], but applying A gives [A, B, A].
                when (articleId) {
                    lastOrNull()?.articleId -> this[lastIndex] = articleState
                    else -> add(articleState)
                }
            }
            .run {
                when {
                    cachedEntry -> this
                    // If a Loaded entry that was just stored is no longer in the cache, the list
                    // is rebuilt from the cache, and entries the cache lacks are dropped.
                    articleState is ArticleState.Loaded && articleMemoryCache.contains(articleId).not() -> {
                        mapNotNull { articleMemoryCache.get(it.articleId) }
                    }
                    else -> this
                }
            }
    }

    /**
     * Pops the top entry and removes it from the cache; the callback runs whenever the result is
     * empty, including when the input was already empty.
     */
    private fun removeLastArticle(
        articles: List<ArticleState>,
        ifEmptyAfterRemoval: () -> Unit
    ): List<ArticleState> {
        return articles
            .toMutableList()
            .apply {
                if (isNotEmpty()) {
                    val articleRemoved = removeAt(lastIndex)
                    articleMemoryCache.remove(articleRemoved.articleId)
                }
            }
            .apply {
                if (isEmpty()) ifEmptyAfterRemoval()
            }
    }

    private fun rateArticle(action: RateArticleUseCase.Action) {
        // Shows a loading state on the top Loaded article, runs the rating on ioContext, then
        // shows the outcome. The order matters because updateFeedback always edits whatever
        // article is on top at that moment.
        scope.launch(uiContext) {
            // Show loading indicator first
            val feedbackState = ArticleState.Loaded.FeedbackInfo(
                isLoading = true
            )

            updateFeedback(feedbackState)

            val result = withContext(ioContext) {
                rateArticleUseCase.invoke(action)
            }
            val failed = result is RateArticleUseCase.Result.Failure
            val rated = action is RateArticleUseCase.Action.Rate
            val feedbackInfo = ArticleState.Loaded.FeedbackInfo(
                isLoading = false,
                isSuccess = !failed,
                isRated = rated
            )
            updateFeedback(feedbackInfo)

            // On failure the article is fetched again without a Loading entry. cachedEntry = true
            // skips the cache read, so the network copy replaces the local one.
            if (failed) {
                loadArticleFromNetwork(action.articleId, cachedEntry = true, withLoadingState = false)
            }
        }
    }

    private fun rateArticleHelpful(articleId: String) {
        rateArticle(RateArticleUseCase.Action.Rate(articleId))
    }

    /**
     * A url found in linkedArticleUrls opens that article inside the stack; a null map or an
     * unknown url goes to externalLinkHandler.
     */
    private fun openLink(url: String, linkedArticleUrls: Map<String, String>?) {
        linkedArticleUrls
            ?.get(url)
            ?.let { articleId ->
                loadArticleFromNetwork(articleId)
            } ?: externalLinkHandler.open(url)
    }

    /**
     * cachedEntry true skips the cache lookup, which forces a network fetch. withLoadingState
     * false leaves the current entry on screen until the result arrives.
     */
    private fun loadArticleFromNetwork(
        articleId: String,
        cachedEntry: Boolean = false,
        withLoadingState: Boolean = true
    ) {
        scope.launch(uiContext) {
            val cachedArticle = when (cachedEntry) {
                false -> articleMemoryCache.getLoaded(articleId)
                true -> null
            }

            // A cache hit publishes a copy at once, with no network call; the cache is only
            // touched, not rewritten.
            val updatedArticleList = cachedArticle?.let {
                applyArticleState(
                    articles = getArticleList(),
                    articleState = it.copy(),
                    cachedEntry = true
                )
            } ?: kotlin.run {
                // The Loading entry is published before the fetch, so the screen shows it while
                // the IO call runs.
                if (withLoadingState) {
                    val articleState = ArticleState.Loading(articleId)
                    val appliedArticles = applyArticleState(
                        articles = getArticleList(),
                        articleState = articleState,
                        cachedEntry = false
                    )
                    publishArticles(appliedArticles)
                }

                val articleState = withContext(ioContext) {
                    when (val result = getArticleDetailsUseCase.invoke(articleId)) {
                        is GetArticleDetailsUseCase.Result.Success -> ArticleState.Loaded(result.article)
                        is GetArticleDetailsUseCase.Result.NotFound -> ArticleState.NotFound(articleId)
                        is GetArticleDetailsUseCase.Result.Error -> ArticleState.Error(articleId)
                    }
                }
                // The list is read again on uiContext after the network call, so stack changes
                // made while the request ran (such as Back) are kept; the entry is stored in the
                // cache even when it is NotFound or Error.
                applyArticleState(getArticleList(), articleState, false)
            }

            publishArticles(updatedArticleList)
        }
    }

    /**
     * Does nothing when the current state is not an ArticleListState, so no state is created here.
     */
    private fun publishArticles(articles: List<ArticleState>) {
        getCurrentState()?.let { state ->
            setState(
                state.copy(articles = articles)
            )
        }
    }

    /**
     * Applies only when the top article is Loaded. Its id matches the top entry, so the entry is
     * replaced rather than pushed, and the cache gets the new feedback.
     */
    private fun updateFeedback(feedbackInfo: ArticleState.Loaded.FeedbackInfo) {
        getCurrentFeedback()?.let { feedback ->
            val updatedArticleList = applyArticleState(
                articles = getArticleList(),
                articleState = feedback.copy(feedbackInfo = feedbackInfo),
                cachedEntry = false
            )
            publishArticles(updatedArticleList)
        }
    }

    private fun requestRelatedArticle(articleId: String) {
        rateArticle(RateArticleUseCase.Action.Related(articleId))
    }

    /**
     * The shortened list is published even when it becomes empty, after the Close effect has been
     * set.
     */
    private fun handleBack() {
        val articles = getArticleList()
        val updatedArticles = removeLastArticle(articles) {
            setState(ArticleEffect.Close)
        }
        publishArticles(updatedArticles)
    }

    private fun getArticleList(): List<ArticleState> {
        return getCurrentState()?.articles.orEmpty()
    }

    private fun getCurrentArticle(): ArticleState? {
        return getArticleList().lastOrNull()
    }

    /**
     * Returns null when the current state is an effect or any other non-list state, and callers
     * then treat the stack as empty.
     */
    private fun getCurrentState(): ArticleListState? {
        return currentState() as? ArticleListState
    }

    private fun getCurrentFeedback(): ArticleState.Loaded? {
        return getCurrentArticle() as? ArticleState.Loaded
    }

    /**
     * Fetches the top article from the network with a Loading entry, bypassing the cache; it does
     * nothing when the stack is empty.
     */
    private fun reloadCurrentArticle() {
        getCurrentArticle()?.articleId?.let { articleId ->
            loadArticleFromNetwork(articleId, cachedEntry = true)
        }
    }

    /**
     * Answer and Ask emit navigation effects without touching the stack; any action not listed
     * here yields ViewState.Unchanged.
     */
    override fun reduce(action: Action, previousState: ViewState) {
        when (action) {
            is ArticleAction.ArticleLink -> loadArticleFromNetwork(action.articleId)
            is ArticleAction.OpenLink -> openLink(action.url, action.linkedArticleUrls)
            is ArticleAction.Back -> handleBack()
            is ArticleAction.Reload -> reloadCurrentArticle()
            is ArticleAction.RelatedArticle -> requestRelatedArticle(action.articleId)
            is ArticleAction.Article -> rateArticleHelpful(action.articleId)
            is ArticleAction.Answer -> setState(ArticleEffect.Navigate(HomeTab.ANSWER))
            is ArticleAction.Ask -> setState(ArticleEffect.Navigate(HomeTab.ASK))
            else -> setState(ViewState.Unchanged)
        }
    }
}
