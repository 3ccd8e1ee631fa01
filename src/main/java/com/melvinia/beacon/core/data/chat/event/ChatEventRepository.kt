package com.melvinia.beacon.core.data.chat.event

import android.content.Context
import android.net.Uri
import androidx.lifecycle.LiveData
import com.melvinia.beacon.core.domain.chat.ChatState
import com.melvinia.beacon.internal.data.local.db.ChatEventDao
import com.melvinia.beacon.internal.data.remote.BeaconApi
import com.melvinia.beacon.internal.domain.model.BeaconAgent
import com.melvinia.beacon.internal.data.remote.chat.ChatEventStatus
import com.melvinia.beacon.internal.presentation.ui.chat.ChatModels
import timber.log.Timber

class ChatEventMapper {
    fun toAgentModel(agent: BeaconAgent) = ChatModels.AgentModel(agent.id, agent.name)
}

/** The chat's events: kept in the store and sent to the service once the chat exists. */
class ChatEventRepository(
    private val api: BeaconApi,
    private val dao: ChatEventDao,
    private val chatState: ChatState,
    private val context: Context
) {
    fun observeEvents(): LiveData<List<ChatEventDao.EventFull>> = dao.observe()

    /** Sends again a message or attachment whose send failed. */
    fun resend(id: String) {
        // Only a FAILED event is sent again. An unknown id, or an event that is sent or still
        // sending, is ignored.
        dao.get(id)?.takeIf { it.status == ChatEventStatus.FAILED }?.let(::send)
    }

    fun sendBeaconClose() {
        // Nothing is sent when there is no chat, or when the kept chat has ended.
        chatState.activeChatId()?.let(api::closeBeacon)
    }

    /** Sends [event] to the current chat and keeps it as sent, or as failed when that fails. */
    fun send(event: ChatEventDao.EventFull) {
        dao.save(
            try {
                // With no active chat this throws, and the catch keeps the event as FAILED so
                // resend can try it again.
                val chatId = checkNotNull(chatState.activeChatId()) { "No chat to send to" }
                val file = event.attachment
                // A plain message sends its body, or an empty one when it has none. An attachment
                // event sends only the file.
                if (file == null) api.sendChatMessage(chatId, event.body.orEmpty())
                // The service's id for the upload is kept on the attachment, and
                // DownloadAttachmentUseCase needs it to fetch the file later.
                val remoteId = file?.let { api.sendChatAttachment(chatId, it.name, it.type, read(it.originalUriAsUri)) }
                event.copy(status = ChatEventStatus.SENT, attachment = file?.copy(remoteId = remoteId))
            } catch (e: Exception) {
                // Any exception, including a failed read of the attachment's Uri, is logged and
                // the event ends as FAILED instead of propagating.
                Timber.w(e, "Chat event ${event.id} not sent")
                event.copy(status = ChatEventStatus.FAILED)
            }
        )
    }

    /**
     * A null stream becomes an exception here, so send's catch turns it into FAILED. The stream is
     * closed after reading.
     */
    private fun read(uri: Uri) = checkNotNull(context.contentResolver.openInputStream(uri)).use { it.readBytes() }
}
