/*
 * Describes the chat screen's inputs, outputs and state: ChatAction is what the screen or the
 * chat's updates ask for, ChatEffect is a one-off instruction back to the screen, and
 * ChatViewState is the full snapshot the screen draws, with ChatStatus as the latest step and
 * EndedReason saying how the chat closed. The state is an immutable data class, so every change is
 * made by copying it.
 */
package com.melvinia.beacon.internal.presentation.ui.chat

import android.net.Uri
import com.melvinia.beacon.core.domain.chat.ChatState
import com.melvinia.beacon.internal.data.local.db.ChatEventDao
import com.melvinia.beacon.internal.data.remote.chat.ChatEventStatus
import com.melvinia.beacon.internal.domain.model.AttachmentUploadException

sealed class ChatAction {
    class Start(val isResumed: Boolean) : ChatAction()
    class StateUpdate(val update: ChatState.ChatStateUpdate) : ChatAction()
    class MessagesReceived(val events: List<ChatEventDao.EventFull>) : ChatAction()
    class DownloadAttachment(val attachment: ChatModels.AttachmentModel) : ChatAction()
    class EmailEntered(val email: String) : ChatAction()
    object CheckChatStatus : ChatAction()
    class MessageEntered(val message: String) : ChatAction()
    class AttachmentSelected(val uri: Uri) : ChatAction()
    class SendAttachment(val id: String) : ChatAction()
    class SendMessage(val id: String) : ChatAction()
    object StartCustomerTyping : ChatAction()
    object StopCustomerTyping : ChatAction()
    object ChatEnded : ChatAction()
    object CloseBeacon : ChatAction()
    class BackPressed(val fromBack: Boolean) : ChatAction()
    object ForceEnd : ChatAction()
}

sealed class ChatEffect {
    object ShowChat : ChatEffect()
    object MessageSent : ChatEffect()
    object ExitChat : ChatEffect()
    object ConfirmExit : ChatEffect()
    object AttachmentStarted : ChatEffect()
    object AttachmentSent : ChatEffect()
    object AttachmentsAvailable : ChatEffect()
    object AttachmentDismissed : ChatEffect()
    object AttachmentUnavailable : ChatEffect()
    data class AttachmentError(val error: AttachmentUploadException) : ChatEffect()
    data class OpenAttachment(val uri: Uri) : ChatEffect()
}

/**
 * Each value marks the latest step the chat reached; only ENDED is tested here, by isEnded.
 */
enum class ChatStatus {
    IDLE, AGENTS_LOADED, CHAT_CREATION_UPDATE, MISSING_EMAIL, ON_REMOTE, AWAITING_AGENT, AGENT_ASSIGNED, AGENT_LEFT,
    MESSAGE, ENDED
}

data class ChatViewState(
    val status: ChatStatus = ChatStatus.IDLE,
    val items: List<ChatModels.Item> = emptyList(),
    val agent: ChatModels.AgentModel? = null,
    val agentsAvailable: List<ChatModels.AgentModel> = emptyList(),
    val isSending: Boolean = false,
    val isEmailFormRequired: Boolean = false,
    val isAttachmentAvailable: Boolean = false,
    val endedReason: EndedReason? = null
) {
    /** The attachments sent in this chat, which the attachment limit counts. */
    val attachments: List<ChatModels.AttachmentModel>
        get() = items.filterIsInstance<ChatModels.AttachmentItem>()
            .filter { it.status == ChatEventStatus.SENT }.map { it.attachment }

    /**
     * Only the ENDED status counts; endedReason is not checked.
     */
    fun isEnded() = status == ChatStatus.ENDED

    /** An agent joined at some point in this chat. */
    fun hasAgentJoined() = agent != null || items.any { it is ChatModels.AgentJoined }

    /**
     * Why the chat closed; UserEndChat carries whether a transcript and resuming are allowed, and
     * Unrecoverable carries the error that ended the chat.
     */
    sealed class EndedReason {
        data class UserEndChat(val allowTranscript: Boolean, val allowResume: Boolean) : EndedReason()
        object StaleUnassigned : EndedReason()
        object UserEndUnassigned : EndedReason()
        data class Unrecoverable(val throwable: Throwable) : EndedReason()
        data class Back(val fromBack: Boolean) : EndedReason()
    }

    companion object {
        /**
         * Every field at its default: IDLE status, no items or agents, not sending, no email form,
         * no attachments and no end reason.
         */
        fun initial() = ChatViewState()
    }
}

/**
 * Reads the isSending property; as a function it can be passed where a function reference or
 * predicate is expected.
 */
fun ChatViewState.isSending() = isSending
