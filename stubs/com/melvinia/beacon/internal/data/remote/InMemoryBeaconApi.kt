// Stand-in for the SDK's remote service (help articles, conversations, chat), a server that can't
// be had here. It does the server's work in memory on what it is given, and lets a caller play the
// other side: publish articles and conversations, assign an agent, send an agent's message, end a chat.
package com.melvinia.beacon.internal.data.remote

import com.melvinia.beacon.internal.domain.model.ArticleDetails
import com.melvinia.beacon.internal.domain.model.ConversationApi
import com.melvinia.beacon.internal.domain.model.ConversationThread
import com.melvinia.beacon.internal.domain.model.ConversationThreadPreviewApi
import com.melvinia.beacon.internal.domain.model.Page
import java.io.FileNotFoundException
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

    private val threadsPerPage = 10
    private val conversations = mutableMapOf<String, ConversationApi>()
    private val threadFiles = mutableMapOf<String, ByteArray>()

    /** Publishes a conversation with all its threads; [linkedArticleIds] maps URLs to article ids. */
    fun publishConversation(
        id: String,
        subject: String?,
        threads: List<ConversationThread>,
        linkedArticleIds: Map<String, String> = emptyMap()
    ) = synchronized(this) {
        val first = threads.minBy { it.createdAt }
        val preview = ConversationThreadPreviewApi(first.id, first.body, first.createdAt, first.createdBy)
        conversations[id] = ConversationApi(
            id, subject, threads.sortedByDescending { it.createdAt }, threads.size, preview, linkedArticleIds
        )
    }

    /** Keeps the file of a thread's attachment. */
    fun putThreadAttachment(threadId: String, attachmentId: String, bytes: ByteArray) =
        synchronized(this) { threadFiles["$threadId/$attachmentId"] = bytes }

    private fun stored(id: String) = conversations[id] ?: throw NoSuchElementException("no conversation $id")

    override fun conversation(conversationId: String) = serve {
        stored(conversationId).let { it.copy(threads = it.threads.take(threadsPerPage)) }
    }

    override fun conversationThreads(conversationId: String, page: Int) = serve {
        val pages = stored(conversationId).threads.chunked(threadsPerPage)
        Page(pages.getOrElse(page - 1) { emptyList() }, page, pages.size)
    }

    override fun markThreadRead(conversationId: String, threadId: String) = serve {
        val c = stored(conversationId)
        conversations[conversationId] =
            c.copy(threads = c.threads.map { if (it.id == threadId) it.copy(customerViewed = true) else it })
    }

    override fun threadAttachment(threadId: String, attachmentId: String) = serve {
        threadFiles["$threadId/$attachmentId"] ?: throw FileNotFoundException(attachmentId)
    }

    // Chat

}
