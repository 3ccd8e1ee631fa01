/*
 * Holds article states by article id for the article screens; every read and write takes the
 * cache's lock, getLoaded through get.
 */
package com.melvinia.beacon.internal.presentation.ui.article

/** Article states by id; when full, the least recently used one goes first. */
internal class ArticleMemoryCache(private val maxSize: Int = 20) {

    /**
     * With access order on, each read moves an entry to the end; once a put makes the size 21 with
     * maxSize 20, the head, which is the least recently used entry, is dropped.
     */
    private val states = object : LinkedHashMap<String, ArticleState>(maxSize, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, ArticleState>) = size > maxSize
    }

    @Synchronized
    fun put(state: ArticleState) {
        states[state.articleId] = state
    }

    @Synchronized
    fun touch(articleId: String) {
        // The read alone marks the entry as recently used.
        states[articleId]
    }

    @Synchronized
    fun get(articleId: String): ArticleState? = states[articleId]

    fun getLoaded(articleId: String): ArticleState.Loaded? = get(articleId) as? ArticleState.Loaded

    @Synchronized
    fun contains(articleId: String) = states.containsKey(articleId)

    @Synchronized
    fun remove(articleId: String) {
        states.remove(articleId)
    }
}
