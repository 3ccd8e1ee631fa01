/*
 * Defines the items the chat list shows and maps stored chat events to them: each EventFull
 * becomes exactly one item, in the same order, so the list mirrors the stored events.
 */
package com.melvinia.beacon.internal.presentation.ui.chat

import com.melvinia.beacon.core.data.chat.event.ChatEventMapper
import com.melvinia.beacon.internal.data.local.db.ChatEventDao
import com.melvinia.beacon.internal.data.local.db.ChatEventDao.Author
import com.melvinia.beacon.internal.data.remote.chat.ChatEventStatus

/** What the chat screen shows. */
object ChatModels {

    data class AttachmentModel(val name: String, val type: String, val remoteId: String?)

    data class AgentModel(val id: String, val name: String?)

    sealed class Item

    /** A message; one without an author is a line of the chat itself. */
    data class Message(
        val id: String,
        val author: Author?,
        val agent: AgentModel?,
        val text: String,
        val status: ChatEventStatus,
        val createdAt: Long
    ) : Item()

    data class AttachmentItem(val id: String, val attachment: AttachmentModel, val status: ChatEventStatus) : Item()

    data class Typing(val author: Author?) : Item()

    data class AgentJoined(val agent: AgentModel) : Item()

    object MessageMapper {
        /**
         * The first matching branch wins: a TYPING event always becomes Typing; AGENT_JOINED
         * becomes AgentJoined only when it has an agent, otherwise it falls through; any event
         * with an attachment becomes an AttachmentItem; the rest become a Message, with a null
         * body read as empty text.
         */
        fun map(events: List<ChatEventDao.EventFull>, mapper: ChatEventMapper): List<Item> = events.map { event ->
            val agent = event.agent?.let(mapper::toAgentModel)
            val file = event.attachment
            when {
                event.type == ChatEventDao.Type.TYPING -> Typing(event.author)
                event.type == ChatEventDao.Type.AGENT_JOINED && agent != null -> AgentJoined(agent)
                file != null -> AttachmentItem(event.id, AttachmentModel(file.name, file.type, file.remoteId), event.status)
                else -> Message(event.id, event.author, agent, event.body.orEmpty(), event.status, event.createdAt)
            }
        }
    }
}
