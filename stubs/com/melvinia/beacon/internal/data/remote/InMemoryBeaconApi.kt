// Stand-in for the SDK's remote service (help articles, conversations, chat), a server that can't
// be had here. It does the server's work in memory on what it is given, and lets a caller play the
// other side: publish articles and conversations, assign an agent, send an agent's message, end a chat.
package com.melvinia.beacon.internal.data.remote

import com.melvinia.beacon.internal.domain.model.ArticleDetails
import java.io.IOException

class InMemoryBeaconApi : BeaconApi {

    /** While true, every call fails as it would with the service out of reach. */
    @Volatile
    var unreachable = false

    private fun <T> serve(work: () -> T): T = synchronized(this) {
        if (unreachable) throw IOException("service unreachable")
        work()
    }

    // Articles
    private val articles = mutableMapOf<String, ArticleDetails>()
    private val articleRatings = mutableMapOf<String, MutableList<Boolean>>()

    fun publishArticle(article: ArticleDetails) = synchronized(this) { articles[article.id] = article }

    /** The ratings given to an article, oldest first: true for helpful. */
    fun ratingsOf(articleId: String): List<Boolean> = synchronized(this) { articleRatings[articleId].orEmpty().toList() }

    override fun article(articleId: String) = serve { articles[articleId] }

    override fun rateArticle(articleId: String, helpful: Boolean) = serve {
        if (articleId !in articles) throw IOException("no article $articleId")
        articleRatings.getOrPut(articleId) { mutableListOf() } += helpful
    }

    // Conversations

    // Chat

}
