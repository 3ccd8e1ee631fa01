/*
 * Declares the conversation reducer's inputs and outputs as sealed interfaces. An exhaustive when
 * over them must cover every case, so adding one needs each such when updated.
 */
package com.melvinia.beacon.core.ui.conversation

import com.melvinia.beacon.core.ui.model.ConversationUiState
import com.melvinia.beacon.internal.domain.model.BeaconAttachment
import com.melvinia.beacon.internal.presentation.mvi.legacy.ConversationAction
import com.melvinia.beacon.internal.presentation.mvi.legacy.ViewState
import com.melvinia.beacon.internal.presentation.ui.conversation.ConversationListItem

/** What the conversation screen asks of its reducer. */
sealed interface ConversationActions : ConversationAction {
    data class Load(val conversationId: String) : ConversationActions
    data class DownloadAttachment(val threadId: String, val attachment: BeaconAttachment) : ConversationActions
    data class MarkRead(val threadId: String) : ConversationActions
    object Reset : ConversationActions
    data class LoadPage(val conversationId: String, val page: Int) : ConversationActions
    /**
     * linkedArticleUrls is never null here, unlike ArticleAction.OpenLink.
     */
    data class OpenLink(val url: String, val linkedArticleUrls: Map<String, String>) : ConversationActions
}

/** The conversation screen's results. */
sealed interface ConversationStates : ViewState {
    data class Loaded(val uiState: ConversationUiState) : ConversationStates
    data class Failed(val error: Throwable) : ConversationStates
    /**
     * A page result carries its items and whether more pages follow, apart from the full Loaded
     * state.
     */
    data class PageLoaded(val items: List<ConversationListItem>, val hasMorePages: Boolean) : ConversationStates
}
