/*
 * Drives the article reducer from beaconKoin against an in-memory API and checks the stack of
 * article states it publishes. setUp seeds two articles, a1 and a2, where a1 links to a2 by URL.
 * It also records every published state, so tests can check states that passed as well as the last
 * one. Helpers send an action and then wait until the top of the stack matches, because loading
 * finishes asynchronously. Effects such as closing or navigating replace the published state, so
 * tests read them through currentState too, and the last test exercises the memory cache directly.
 */
package com.melvinia.beacon.internal.presentation.ui.article

import android.content.Intent
import com.main.app
import com.main.awaitUntil
import com.main.beaconKoin
import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.core.presentation.article.ArticleAction
import com.melvinia.beacon.core.presentation.article.ArticleListState
import com.melvinia.beacon.internal.data.remote.BeaconApi
import com.melvinia.beacon.internal.data.remote.InMemoryBeaconApi
import com.melvinia.beacon.internal.domain.model.ArticleDetails
import com.melvinia.beacon.internal.presentation.mvi.legacy.Action
import com.melvinia.beacon.internal.presentation.mvi.legacy.ViewState
import com.melvinia.beacon.internal.presentation.ui.home.HomeTab
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ArticleReducerTest {

    private lateinit var api: InMemoryBeaconApi
    private lateinit var reducer: ArticleReducer
    private val published = mutableListOf<ViewState>()

    @Before
    fun setUp() {
        // The cast gives tests the calls to publish articles, switch reachability and read
        // recorded ratings.
        api = beaconKoin().get<BeaconApi>() as InMemoryBeaconApi
        api.publishArticle(ArticleDetails("a1", "First", "text", mapOf("https://help/a2" to "a2")))
        api.publishArticle(ArticleDetails("a2", "Second", "text"))
        reducer = beaconKoin().get()
        // observeForever needs no lifecycle, so every state is captured from the start, including
        // passing ones that currentState would miss.
        reducer.state.observeForever { published += it }
    }

    /**
     * The cast throws when the current state is an effect rather than a list, so call this only
     * while a stack is showing.
     */
    private fun articles() = (reducer.currentState() as ArticleListState).articles

    /**
     * Waiting on the top entry, not on the stack size, lets a predicate wait out Loading until,
     * for example, a Loaded entry with a given id is on top.
     */
    private fun open(action: Action, top: (ArticleState) -> Boolean) {
        reducer.reduce(action)
        awaitUntil { articles().lastOrNull()?.let(top) == true }
    }

    private fun topFeedback() = (articles().last() as ArticleState.Loaded).feedbackInfo

    @Test
    fun openingArticlesLoadsThemOntoTheStack() {
        open(ArticleAction.ArticleLink("a1")) { it is ArticleState.Loaded }
        // The Loading entry is only caught in the recorded states, since open returns after it has
        // been replaced.
        assertTrue(published.any { it is ArticleListState && it.articles.lastOrNull() == ArticleState.Loading("a1") })
        open(ArticleAction.ArticleLink("a2")) { it is ArticleState.Loaded && it.articleId == "a2" }
        // An id the API never published ends as NotFound, whereas an unreachable API ends as
        // Error.
        open(ArticleAction.ArticleLink("gone")) { it is ArticleState.NotFound }
        api.unreachable = true
        open(ArticleAction.ArticleLink("a3")) { it is ArticleState.Error }
        // a1 is still held deeper in the stack, so it comes from the cache without a call.
        open(ArticleAction.ArticleLink("a1")) { it is ArticleState.Loaded && it.articleId == "a1" }
        // Opening pushes an id even when it is already in the stack, so a1 appears twice.
        assertEquals(listOf("a1", "a2", "gone", "a3", "a1"), articles().map { it.articleId })
    }

    @Test
    fun linksOpenArticlesInsideAndOtherUrlsOutside() {
        // A URL found in the link map opens the mapped article on the stack.
        reducer.reduce(ArticleAction.OpenLink("https://help/a2", mapOf("https://help/a2" to "a2")))
        awaitUntil { articles().lastOrNull() is ArticleState.Loaded }
        assertEquals("a2", articles().single().articleId)
        // With no map, the URL goes to an ACTION_VIEW intent instead of the stack.
        reducer.reduce(ArticleAction.OpenLink("https://example.org/x", null))
        val started = shadowOf(app()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("https://example.org/x", started.dataString)
    }

    @Test
    fun backPopsAndClosesOnTheLastArticle() {
        open(ArticleAction.ArticleLink("a1")) { it is ArticleState.Loaded }
        open(ArticleAction.ArticleLink("a2")) { it.articleId == "a2" && it is ArticleState.Loaded }
        reducer.reduce(ArticleAction.Back)
        assertEquals(listOf("a1"), articles().map { it.articleId })
        // Back on a one-entry stack replaces the published state with the Close effect.
        reducer.reduce(ArticleAction.Back)
        awaitUntil { reducer.currentState() == ArticleEffect.Close }
    }

    @Test
    fun reloadFetchesTheTopArticleAgain() {
        open(ArticleAction.ArticleLink("a1")) { it is ArticleState.Loaded }
        api.publishArticle(ArticleDetails("a1", "First, revised", "text"))
        // The revised title shows that Reload fetches from the API again rather than keeping the
        // copy it already holds.
        open(ArticleAction.Reload) { (it as? ArticleState.Loaded)?.article?.title == "First, revised" }
    }

    @Test
    fun ratingTheTopArticleReachesTheService() {
        open(ArticleAction.ArticleLink("a1")) { it is ArticleState.Loaded }
        // Article and RelatedArticle each send a rating, and the service records them in order as
        // true then false, as checked at the end.
        open(ArticleAction.Article("a1")) { (it as? ArticleState.Loaded)?.feedbackInfo?.isRated == true }
        // feedbackInfo.isLoading is set while the rating call runs, and it is only visible among
        // the published states.
        assertTrue(published.any { it is ArticleListState && (it.articles.lastOrNull() as? ArticleState.Loaded)?.feedbackInfo?.isLoading == true })
        assertTrue(topFeedback().isSuccess)
        // After the second rating the feedback shows neither rated nor loading, yet it still
        // reports success.
        open(ArticleAction.RelatedArticle("a1")) { (it as ArticleState.Loaded).feedbackInfo.let { f -> !f.isRated && !f.isLoading } }
        assertTrue(topFeedback().isSuccess)
        assertEquals(listOf(true, false), api.ratingsOf("a1"))
    }

    @Test
    fun aFailedRatingShowsTheFailureThenReloadsWithoutLoading() {
        open(ArticleAction.ArticleLink("a1")) { it is ArticleState.Loaded }
        api.unreachable = true
        // Clearing here leaves only the states caused by the failed rating.
        published.clear()
        open(ArticleAction.Article("a1")) { it is ArticleState.Error }
        val shown = published.filterIsInstance<ArticleListState>().map { it.articles.last() }
        assertTrue(shown.any { it is ArticleState.Loaded && !it.feedbackInfo.isLoading && !it.feedbackInfo.isSuccess })
        // Going from the failure to Error never passes through Loading.
        assertFalse(shown.any { it is ArticleState.Loading })
    }

    @Test
    fun tabsNavigateAndOtherActionsLeaveTheStateAlone() {
        val before = reducer.currentState()
        // An action the reducer does not handle leaves the same state in place.
        reducer.reduce(object : Action {})
        assertEquals(before, reducer.currentState())
        reducer.reduce(ArticleAction.Answer)
        assertEquals(ArticleEffect.Navigate(HomeTab.ANSWER), reducer.currentState())
        reducer.reduce(ArticleAction.Ask)
        assertEquals(ArticleEffect.Navigate(HomeTab.ASK), reducer.currentState())
    }

    @Test
    fun messagingIsDisabledWhenEitherFlagIsOff() {
        assertFalse((reducer.currentState() as ArticleListState).isMessagingDisabled)
        beaconKoin().get<BeaconDatastore>().overrideMessagingEnabled = false
        // A reducer fetched after the datastore change reports messaging as disabled.
        val state = beaconKoin().get<ArticleReducer>().currentState() as ArticleListState
        assertTrue(state.isMessagingDisabled)
    }

    @Test
    fun theCacheDropsTheLeastRecentlyUsedWhenFull() {
        val cache = ArticleMemoryCache(maxSize = 2)
        cache.put(ArticleState.Loading("a"))
        cache.put(ArticleState.NotFound("b"))
        cache.touch("a")
        // touch made a the most recent entry, so with maxSize 2, adding c drops b: the order b, a
        // becomes a, c.
        cache.put(ArticleState.Error("c"))
        assertTrue(cache.contains("a"))
        assertFalse(cache.contains("b"))
        // getLoaded gives null for c because c holds an Error, not a Loaded state.
        assertEquals(null, cache.getLoaded("c"))
        cache.remove("a")
        assertEquals(null, cache.get("a"))
    }
}
