package com.melvinia.beacon.internal.data.remote

/** The SDK's remote service: help articles, conversations and chat. */
interface BeaconApi {

    // Articles

    // Conversations

    // Chat

    /** Opens a chat for [email] with the messages written so far; gives its id. */
    fun createChat(email: String, messages: List<String>): String

    fun sendChatMessage(chatId: String, text: String)

    /** Gives the id the file is served under. */
    fun sendChatAttachment(chatId: String, name: String, type: String, bytes: ByteArray): String

    fun setCustomerTyping(chatId: String, typing: Boolean)

    /** The customer ends the chat; gives the end reason the service keeps. */
    fun endChat(chatId: String): String

    /** Why the chat ended, or null while it goes on. */
    fun chatEndReason(chatId: String): String?

    /** The customer closed the SDK during the chat. */
    fun closeBeacon(chatId: String)

    fun listAgents(): List<ChatAgent>

    fun chatAttachment(id: String): ByteArray

    /** The realtime channel: chat events reach [listener] until it is replaced (null closes it). */
    fun listenChats(listener: ((chatId: String, event: ChatRemoteEvent) -> Unit)?)

}
