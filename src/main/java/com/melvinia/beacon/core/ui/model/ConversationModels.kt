/*
 * Models for showing a conversation: who wrote a message, one shown message, and the screen's
 * state. That state covers subject, thread info, listed items, draft flag, paging flag and linked
 * article URLs.
 */
package com.melvinia.beacon.core.ui.model

import com.melvinia.beacon.internal.domain.model.BeaconAttachment
import com.melvinia.beacon.internal.domain.model.ThreadInfo
import com.melvinia.beacon.internal.presentation.ui.conversation.ConversationListItem
import java.util.Date

/**
 * The author is the user themselves, unknown, or a named person with initials and an optional
 * image.
 */
sealed interface ConversationAuthor {
    object Unknown : ConversationAuthor
    object Self : ConversationAuthor
    data class User(val initials: String, val name: String, val image: String?) : ConversationAuthor
}

/** One shown message: a thread, or an event of a chat thread's transcript. */
data class ConversationItem(
    val id: String,
    val body: String,
    val author: ConversationAuthor,
    val createdAt: Date,
    val attachments: List<BeaconAttachment>,
    val revealRead: Boolean,
    val isFirst: Boolean = false
)

data class ConversationUiState(
    val subject: String,
    val threadInfo: ThreadInfo,
    val items: List<ConversationListItem>,
    val hasDraft: Boolean,
    val hasMorePages: Boolean,
    val linkedArticleUrls: Map<String, String>
)
