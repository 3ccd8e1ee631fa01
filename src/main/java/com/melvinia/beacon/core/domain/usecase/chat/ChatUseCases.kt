/*
 * Chat use cases sharing the single ChatState, ChatEventDao and BeaconApi. Messages written before
 * the chat exists are kept as SUBJECT. CreateChatUseCase sends them with the creation and marks
 * them SENT, and later messages go through ChatEventRepository.send at once. A chat counts as
 * active only while it has an id and no end reason. Once an end is stored, typing and ending do
 * nothing, a new message is kept as SUBJECT, and an attachment is stored as FAILED.
 */
package com.melvinia.beacon.core.domain.usecase.chat

import android.app.NotificationManager
import android.content.Context
import android.net.Uri
import android.util.Patterns
import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.core.data.chat.event.ChatEventMapper
import com.melvinia.beacon.core.data.chat.event.ChatEventRepository
import com.melvinia.beacon.core.domain.chat.ChatState
import com.melvinia.beacon.core.domain.chat.ChatState.ChatStateReason
import com.melvinia.beacon.core.domain.chat.ChatState.ChatStateUpdate
import com.melvinia.beacon.core.domain.chat.HelpBot
import com.melvinia.beacon.internal.data.local.db.ChatEventDao
import com.melvinia.beacon.internal.data.local.db.ChatEventDao.Author
import com.melvinia.beacon.internal.data.local.db.ChatEventDao.EventFull
import com.melvinia.beacon.internal.data.remote.BeaconApi
import com.melvinia.beacon.internal.data.remote.chat.ChatEventStatus
import com.melvinia.beacon.internal.presentation.common.AttachmentHelper
import com.melvinia.beacon.internal.presentation.ui.chat.ChatModels

class InitChatUseCase(
    private val api: BeaconApi,
    private val chatState: ChatState,
    private val datastore: BeaconDatastore,
    private val mapper: ChatEventMapper
) {
    sealed class Result {
        data class AgentsLoaded(val agents: List<ChatModels.AgentModel>) : Result()
        data class AgentAssigned(val agent: ChatModels.AgentModel, val allowAttachments: Boolean) : Result()
        data class ChatEnded(val reason: ChatStateReason) : Result()
    }

    /** [local]: from what is kept; otherwise the service is first asked whether the kept chat has ended. */
    operator fun invoke(local: Boolean): Result {
        val chatId = chatState.chatId
        if (!local && chatId != null) {
            api.chatEndReason(chatId)?.let {
                // The service's reason must be a ChatStateReason name, or valueOf throws
                // IllegalArgumentException. Storing it makes activeChatId() null from then on.
                return Result.ChatEnded(ChatStateReason.valueOf(it).also { reason -> chatState.endedReason = reason })
            }
        }
        // With no end reported, a known agent wins over the agent list. For example, once the
        // synchronizer has stored an agent, this returns that agent with the datastore's
        // attachment setting.
        chatState.agent?.let {
            return Result.AgentAssigned(mapper.toAgentModel(it), datastore.contactFormOptions.allowAttachments)
        }
        return Result.AgentsLoaded(api.listAgents().map(mapper::toAgentModel))
    }
}

/** Creates the chat at the service with the messages written so far; without an email the bot asks for one. */
class CreateChatUseCase(
    private val api: BeaconApi,
    private val datastore: BeaconDatastore,
    private val chatState: ChatState,
    private val dao: ChatEventDao
) {
    operator fun invoke(@Suppress("UNUSED_PARAMETER") isNewEmail: Boolean) {
        val email = datastore.email
        // Without an email, nothing is created: MissingEmail goes to every updates() feed and the
        // chat id stays unset.
        if (email.isNullOrBlank()) return chatState.post(ChatStateUpdate.MissingEmail)
        // Only messages written before the chat existed carry SUBJECT. Their bodies, in store
        // order, become the chat's opening text. They are marked SENT only after createChat
        // returns an id, so if it throws they stay SUBJECT.
        val written = dao.all().filter { it.status == ChatEventStatus.SUBJECT }
        chatState.start(api.createChat(email, written.mapNotNull { it.body }))
        written.forEach { dao.save(it.copy(status = ChatEventStatus.SENT)) }
        chatState.post(ChatStateUpdate.HelpBotStarted)
    }
}

/** Keeps the message; it is sent at once to an active chat, else with the chat's creation. */
class SendChatMessageUseCase(
    private val dao: ChatEventDao,
    private val chatState: ChatState,
    private val repository: ChatEventRepository
) {
    operator fun invoke(message: String, status: ChatEventStatus = ChatEventStatus.SENT) {
        // The given status is used only for an active chat. With no chat yet, a message is kept as
        // SUBJECT whatever status was passed, and waits for CreateChatUseCase.
        val kept = if (chatState.isActive()) status else ChatEventStatus.SUBJECT
        val event = dao.save(EventFull(author = Author.CUSTOMER, body = message, status = kept))
        // send saves the event again under the same id as SENT or FAILED, replacing the copy saved
        // here.
        if (kept != ChatEventStatus.SUBJECT) repository.send(event)
    }
}

class SendAttachmentUseCase(
    private val helper: AttachmentHelper,
    private val dao: ChatEventDao,
    private val repository: ChatEventRepository
) {
    operator fun invoke(uri: Uri, type: String) {
        // The attachment always goes to repository.send. With no active chat that send fails, the
        // event is stored as FAILED, and resend can retry it later.
        val attachment = helper.create(uri).copy(type = type)
        repository.send(dao.save(EventFull(author = Author.CUSTOMER, attachment = attachment, status = ChatEventStatus.SENDING)))
    }
}

/** Forgets the chat and its events; clearing what is already clear posts nothing, so ChatCleared does not feed itself. */
class RemoveChatDataUseCase(private val dao: ChatEventDao, private val chatState: ChatState) {
    operator fun invoke() {
        dao.clear()
        if (chatState.clear()) chatState.post(ChatStateUpdate.ChatCleared)
    }
}

class UserEndsChatUseCase(private val api: BeaconApi, private val chatState: ChatState) {
    operator fun invoke() {
        // The service's answer must name a ChatStateReason. Once it is stored, the chat is no
        // longer active.
        chatState.activeChatId()?.let { chatState.endedReason = ChatStateReason.valueOf(api.endChat(it)) }
    }
}

class CustomerTypingUseCase(private val api: BeaconApi, private val chatState: ChatState) {
    operator fun invoke(typing: Boolean) {
        chatState.activeChatId()?.let { api.setCustomerTyping(it, typing) }
    }
}

class HelpBotTypingUseCase(private val dao: ChatEventDao) {
    operator fun invoke(typing: Boolean) {
        // The bot's typing indicator uses a fixed id, so saving it twice replaces it in place, and
        // HelpBot.stop deletes this same event.
        if (typing) dao.save(EventFull(HelpBot.TYPING_ID, Author.BOT, ChatEventDao.Type.TYPING)) else dao.delete(HelpBot.TYPING_ID)
    }
}

class ChatValidateEmailUseCase(private val datastore: BeaconDatastore) {

    enum class Result { Valid, Invalid }

    operator fun invoke(email: String): Result {
        // Surrounding spaces are dropped before matching and before storing. An invalid email
        // leaves the stored email as it was.
        if (!Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches()) return Result.Invalid
        datastore.email = email.trim()
        return Result.Valid
    }
}

/** Counts the attachments sent in this chat against the limit. */
class CheckMaxAttachmentsUseCase {

    enum class Result { Allowed, Exceeded }

    /**
     * Allowed only while fewer than three are listed: two gives Allowed, three gives Exceeded.
     */
    operator fun invoke(attachments: List<ChatModels.AttachmentModel>) =
        if (attachments.size < MAX_ATTACHMENTS) Result.Allowed else Result.Exceeded

    companion object {
        const val MAX_ATTACHMENTS = 3
    }
}

/** Takes down the notification of new chat messages, if one shows. */
class ClearChatNotificationUseCase(private val context: Context) {
    operator fun invoke() {
        // Cancels by id only. A null NotificationManager is skipped.
        context.getSystemService(NotificationManager::class.java)?.cancel(CHAT_NOTIFICATION_ID)
    }

    companion object {
        const val CHAT_NOTIFICATION_ID = 1
    }
}

/** Keeps a line of the chat itself, such as who ended it. */
class SaveLineItemUseCase(private val dao: ChatEventDao) {
    operator fun invoke(text: String) {
        // With no author, this event is a line of the chat itself.
        dao.save(EventFull(body = text))
    }
}
