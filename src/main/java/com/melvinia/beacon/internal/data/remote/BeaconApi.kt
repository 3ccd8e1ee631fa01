package com.melvinia.beacon.internal.data.remote

import com.melvinia.beacon.internal.domain.model.ArticleDetails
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

    fun conversationThreads(conversationId: String, page: Int): Page<ConversationThread>

    fun markThreadRead(conversationId: String, threadId: String)

    fun threadAttachment(threadId: String, attachmentId: String): ByteArray

    // Chat

}
