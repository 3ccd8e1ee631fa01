/*
 * Feeds realtime chat events from BeaconApi into the event store and ChatState. start() registers
 * onEvent through listenChats, and stop() passes null instead. Events whose chat id differs from
 * the current one are dropped.
 */
package com.melvinia.beacon.internal.data.realtime

import com.melvinia.beacon.core.domain.chat.ChatState
import com.melvinia.beacon.core.domain.chat.ChatState.ChatStateUpdate
import com.melvinia.beacon.internal.data.local.db.ChatEventDao
import com.melvinia.beacon.internal.data.local.db.ChatEventDao.Author
import com.melvinia.beacon.internal.data.local.db.ChatEventDao.EventFull
import com.melvinia.beacon.internal.data.remote.BeaconApi
import com.melvinia.beacon.internal.data.remote.ChatRemoteEvent

/** While started, the service's events for the current chat reach the event store and ChatState. */
class ChatEventSynchronizerService(
    private val api: BeaconApi,
    private val chatState: ChatState,
    private val dao: ChatEventDao
) {
    /** A realtime channel that can't be opened ends the chat as unrecoverable. */
    fun start() {
        try {
            api.listenChats(::onEvent)
        } catch (e: Exception) {
            // The failure reaches every updates() feed rather than being thrown to the caller.
            chatState.post(ChatStateUpdate.Unrecoverable(e))
        }
    }

    fun stop() = api.listenChats(null)

    private fun onEvent(chatId: String, event: ChatRemoteEvent) {
        // This compares with chatId, not activeChatId, so events still apply after the chat has
        // ended, such as an agent leaving.
        if (chatId != chatState.chatId) return
        // AgentMessage keeps the service's event id, so a repeated message replaces its earlier
        // copy in place. Ended stores its reason, which must name a ChatStateReason, and from then
        // activeChatId() is null.
        when (event) {
            is ChatRemoteEvent.AgentAssigned -> {
                chatState.agent = event.agent
                dao.save(EventFull(author = Author.AGENT, type = ChatEventDao.Type.AGENT_JOINED, agent = event.agent))
                // HelpBotEnded is posted before AgentAssigned, so listeners see the bot end before
                // the agent arrives.
                chatState.post(ChatStateUpdate.HelpBotEnded)
                chatState.post(ChatStateUpdate.AgentAssigned(event.agent))
            }
            is ChatRemoteEvent.AgentMessage ->
                dao.save(EventFull(event.id, Author.AGENT, agent = event.agent, body = event.text))
            is ChatRemoteEvent.AgentLeft -> {
                // Clearing the agent makes a local InitChatUseCase list agents again.
                chatState.agent = null
                chatState.post(ChatStateUpdate.AgentLeft)
            }
            is ChatRemoteEvent.Ended -> chatState.endedReason = ChatState.ChatStateReason.valueOf(event.reason)
        }
    }
}
