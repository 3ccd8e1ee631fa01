// Stand-in for the SDK's remote service (help articles, conversations, chat), a server that can't
// be had here. It does the server's work in memory on what it is given, and lets a caller play the
// other side: publish articles and conversations, assign an agent, send an agent's message, end a chat.
package com.melvinia.beacon.internal.data.remote

import com.melvinia.beacon.internal.domain.model.ArticleDetails
import com.melvinia.beacon.internal.domain.model.BeaconAgent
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

    /** The agents the service lists. */
    val staff = mutableListOf<BeaconAgent>()

    /** Every chat opened, the latest last. */
    val chats = mutableListOf<Chat>()

    private val files = mutableMapOf<String, ByteArray>()

    @Volatile
    private var chatListener: ((String, ChatRemoteEvent) -> Unit)? = null

    val listening get() = chatListener != null

    /** A chat as the service keeps it: the texts written (customer's and agent's) and the files' names. */
    class Chat(val id: String, val email: String) {
        val messages = mutableListOf<String>()
        val attachments = mutableListOf<String>()
        var agent: BeaconAgent? = null
        var customerTyping = false
        var endReason: String? = null
        var beaconClosed = false
    }

    private fun chat(id: String) = chats.first { it.id == id }

    override fun createChat(email: String, messages: List<String>) = serve {
        require(messages.isNotEmpty()) { "A chat starts with a message" }
        Chat("chat-${chats.size + 1}", email).also { it.messages += messages; chats += it }.id
    }

    override fun sendChatMessage(chatId: String, text: String) = serve { chat(chatId).messages += text }

    override fun sendChatAttachment(chatId: String, name: String, type: String, bytes: ByteArray) = serve {
        chat(chatId).attachments += name
        "file-${files.size + 1}".also { files[it] = bytes }
    }

    override fun setCustomerTyping(chatId: String, typing: Boolean) = serve { chat(chatId).customerTyping = typing }

    override fun endChat(chatId: String) = serve {
        chat(chatId).run {
            endReason ?: (if (agent == null) "USER_END_CHAT_UNASSIGNED" else "USER_END_CHAT").also { endReason = it }
        }
    }

    override fun chatEndReason(chatId: String) = serve { chat(chatId).endReason }

    override fun closeBeacon(chatId: String) = serve { chat(chatId).beaconClosed = true }

    override fun listAgents() = serve { staff.toList() }

    override fun chatAttachment(id: String) = serve { files[id] ?: throw IOException("No attachment $id") }

    override fun listenChats(listener: ((chatId: String, event: ChatRemoteEvent) -> Unit)?) {
        if (listener == null) chatListener = null else serve { chatListener = listener }
    }

    /** The other side: [agent] takes the latest chat. */
    fun assignAgent(agent: BeaconAgent) = tell { it.agent = agent; ChatRemoteEvent.AgentAssigned(agent) }

    fun sendAgentMessage(text: String) = tell {
        it.messages += text
        ChatRemoteEvent.AgentMessage("agent-${it.messages.size}", it.agent, text)
    }

    fun agentLeaves() = tell { it.agent = null; ChatRemoteEvent.AgentLeft }

    /** The latest chat ends for [reason], a ChatStateReason name. */
    fun finishChat(reason: String) = tell { it.endReason = reason; ChatRemoteEvent.Ended(reason) }

    private fun tell(change: (Chat) -> ChatRemoteEvent) {
        val (id, event) = synchronized(this) { chats.last().let { it.id to change(it) } }
        chatListener?.invoke(id, event)
    }

}
