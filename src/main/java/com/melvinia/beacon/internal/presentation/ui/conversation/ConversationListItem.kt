/*
 * Models the rows of a conversation screen, where an Item wraps one entry and a Group holds
 * several, and the one-off events it reports for paging, attachment downloads and linked articles.
 */
package com.melvinia.beacon.internal.presentation.ui.conversation

import com.melvinia.beacon.core.ui.model.ConversationItem
import java.io.File

sealed interface ConversationListItem {
    data class Item(val item: ConversationItem) : ConversationListItem
    /** Older items folded together in a long conversation. */
    data class Group(val items: List<Item>) : ConversationListItem
}

sealed interface ConversationEvent {
    object NotPaginated : ConversationEvent
    object Paginated : ConversationEvent
    /**
     * Downloading, Downloaded and DownloadFailed follow one file download by its filename.
     */
    data class Downloading(val filename: String) : ConversationEvent
    data class Downloaded(val file: File) : ConversationEvent
    data class DownloadFailed(val filename: String) : ConversationEvent
    data class LinkedArticle(val articleId: String) : ConversationEvent
}
