// Stand-in for the SDK's remote service (help articles, conversations, chat), a server that can't
// be had here. It does the server's work in memory on what it is given, and lets a caller play the
// other side: publish articles and conversations, assign an agent, send an agent's message, end a chat.
package com.melvinia.beacon.internal.data.remote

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

    // Conversations

    // Chat

    /** The agents the service lists. */
    val staff = mutableListOf<ChatAgent>()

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
        var agent: ChatAgent? = null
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
    fun assignAgent(agent: ChatAgent) = tell { it.agent = agent; ChatRemoteEvent.AgentAssigned(agent) }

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
