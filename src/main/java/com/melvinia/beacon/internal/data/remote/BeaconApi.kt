package com.melvinia.beacon.internal.data.remote

import com.melvinia.beacon.internal.domain.model.ArticleDetails
import com.melvinia.beacon.internal.domain.model.BeaconAgent
import com.melvinia.beacon.internal.domain.model.ConversationApi
import com.melvinia.beacon.internal.domain.model.ConversationThread
import com.melvinia.beacon.internal.domain.model.Page

/** The SDK's remote service: help articles, conversations and chat. */
interface BeaconApi {

    // Articles
    /** The article, or null when the service has none with that id. */
    fun article(articleId: String): ArticleDetails?

    fun rateArticle(articleId: String, helpful: Boolean)

    // Conversations

    /** The conversation with its first page of threads, newest first. */
    fun conversation(conversationId: String): ConversationApi

    /**
     * Pages count from 1, as Page does.
     */
    fun conversationThreads(conversationId: String, page: Int): Page<ConversationThread>

    fun markThreadRead(conversationId: String, threadId: String)

    /**
     * The whole file comes back in memory as one array.
     */
    fun threadAttachment(threadId: String, attachmentId: String): ByteArray

    // Chat

    /** Opens a chat for [email] with the messages written so far; gives its id. */
    fun createChat(email: String, messages: List<String>): String

    /**
     * Sends one message to a chat that already exists; createChat carries the ones written before
     * that.
     */
    fun sendChatMessage(chatId: String, text: String)

    /** Gives the id the file is served under. */
    fun sendChatAttachment(chatId: String, name: String, type: String, bytes: ByteArray): String

    /**
     * true when the customer starts writing and false when they stop; ChatAction has one action
     * for each.
     */
    fun setCustomerTyping(chatId: String, typing: Boolean)

    /** The customer ends the chat; gives the end reason the service keeps. */
    fun endChat(chatId: String): String

    /** Why the chat ended, or null while it goes on. */
    fun chatEndReason(chatId: String): String?

    /** The customer closed the SDK during the chat. */
    fun closeBeacon(chatId: String)

    fun listAgents(): List<BeaconAgent>

    /**
     * [id] is the id that sendChatAttachment gave back for the file.
     */
    fun chatAttachment(id: String): ByteArray

    /** The realtime channel: chat events reach [listener] until it is replaced (null closes it). */
    fun listenChats(listener: ((chatId: String, event: ChatRemoteEvent) -> Unit)?)

}
