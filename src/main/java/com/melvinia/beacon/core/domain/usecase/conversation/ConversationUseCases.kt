/*
 * Wraps the conversation API calls: fetching a conversation with whether a reply draft is kept for
 * it, fetching one page of threads with whether more pages follow, marking a thread read, and
 * removing a conversation's notification. The two fetches catch every exception into an Error
 * result. Marking a thread read lets failures propagate to the caller.
 */
package com.melvinia.beacon.core.domain.usecase.conversation

import android.app.NotificationManager
import android.content.Context
import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.internal.data.remote.BeaconApi
import com.melvinia.beacon.internal.domain.model.ConversationApi
import com.melvinia.beacon.internal.domain.model.ConversationThread
import com.melvinia.beacon.internal.domain.model.Page

sealed interface ConversationResult {
    data class Success(val conversation: ConversationApi, val hasDraft: Boolean) : ConversationResult
    data class Error(val error: Throwable) : ConversationResult
}

sealed interface ConversationPageResult {
    data class Success(val page: Page<ConversationThread>, val hasMorePages: Boolean) : ConversationPageResult
    data class Error(val error: Throwable) : ConversationPageResult
}

class GetConversationUseCase(private val api: BeaconApi, private val datastore: BeaconDatastore) {
    suspend operator fun invoke(conversationId: String): ConversationResult = try {
        // hasDraft is true whenever the datastore keeps a draft under this conversation's id, even
        // an empty one.
        ConversationResult.Success(api.conversation(conversationId), datastore.conversationDrafts.containsKey(conversationId))
    } catch (e: Exception) {
        ConversationResult.Error(e)
    }
}

class GetConversationThreadsUseCase(private val api: BeaconApi) {
    suspend operator fun invoke(conversationId: String, page: Int): ConversationPageResult = try {
        // More pages follow while the page number is below the page count: page 2 of 3 gives true,
        // page 3 of 3 gives false.
        api.conversationThreads(conversationId, page).let { ConversationPageResult.Success(it, it.page < it.pages) }
    } catch (e: Exception) {
        ConversationPageResult.Error(e)
    }
}

class MarkConversationThreadAsReadUseCase(private val api: BeaconApi) {
    suspend operator fun invoke(conversationId: String, threadId: String) = api.markThreadRead(conversationId, threadId)
}

/** A conversation's notification is tagged with its id. */
class ClearConversationNotificationUseCase(private val context: Context) {
    operator fun invoke(conversationId: String) =
        context.getSystemService(NotificationManager::class.java).cancel(conversationId, 0)
}
