/*
 * Turns conversation actions into view states and one-off events for the conversation screen.
 * reduce sends each action to a private handler. The loading handlers launch on the shared scope,
 * call a use case on the IO context, map the result to UI models, and pass it to setState back on
 * the UI context. Threads, chat transcript events and the first-thread preview all become
 * ConversationItem values, which are then wrapped as ConversationListItem entries; long
 * conversations are folded into a group. conversationId is stored by a Load action and read later
 * by markThreadAsRead and onResume, so Load has to run first.
 */
package com.melvinia.beacon.internal.presentation.ui.conversation

import androidx.lifecycle.LifecycleOwner
import com.melvinia.beacon.core.domain.usecase.attachment.DownloadThreadAttachmentUseCase
import com.melvinia.beacon.core.domain.usecase.conversation.ClearConversationNotificationUseCase
import com.melvinia.beacon.core.domain.usecase.conversation.ConversationPageResult
import com.melvinia.beacon.core.domain.usecase.conversation.ConversationResult
import com.melvinia.beacon.core.domain.usecase.conversation.GetConversationThreadsUseCase
import com.melvinia.beacon.core.domain.usecase.conversation.GetConversationUseCase
import com.melvinia.beacon.core.domain.usecase.conversation.MarkConversationThreadAsReadUseCase
import com.melvinia.beacon.core.ui.conversation.ConversationActions
import com.melvinia.beacon.core.ui.conversation.ConversationStates
import com.melvinia.beacon.core.ui.model.ConversationAuthor
import com.melvinia.beacon.core.ui.model.ConversationItem
import com.melvinia.beacon.core.ui.model.ConversationUiState
import com.melvinia.beacon.internal.domain.model.BeaconAgent
import com.melvinia.beacon.internal.domain.model.BeaconAttachment
import com.melvinia.beacon.internal.domain.model.ConversationApi
import com.melvinia.beacon.internal.domain.model.ConversationThread
import com.melvinia.beacon.internal.domain.model.ConversationThreadPreviewApi
import com.melvinia.beacon.internal.domain.model.ConversationType
import com.melvinia.beacon.internal.domain.model.Page
import com.melvinia.beacon.internal.domain.model.ThreadInfo
import com.melvinia.beacon.internal.domain.model.TranscriptEvent
import com.melvinia.beacon.internal.presentation.common.ExternalLinkHandler
import com.melvinia.beacon.internal.presentation.extensions.formatForConversationTitle
import com.melvinia.beacon.internal.presentation.mvi.legacy.Action
import com.melvinia.beacon.internal.presentation.mvi.legacy.BaseBeaconViewStateReducer
import com.melvinia.beacon.internal.presentation.mvi.legacy.ConversationViewState
import com.melvinia.beacon.internal.presentation.mvi.legacy.ViewState
import kotlin.coroutines.CoroutineContext
import kotlin.math.max
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.plus
import kotlinx.coroutines.withContext

/**
 * Both coroutine contexts are constructor parameters; by default they are Dispatchers.Main for
 * state updates and Dispatchers.IO for use-case calls.
 */
internal class ConversationReducer(
    private val getConversationUseCase: GetConversationUseCase,
    private val getConversationThreadsUseCase: GetConversationThreadsUseCase,
    private val markConversationThreadAsReadUseCase: MarkConversationThreadAsReadUseCase,
    private val downloadThreadAttachmentUseCase: DownloadThreadAttachmentUseCase,
    private val clearConversationNotificationUseCase: ClearConversationNotificationUseCase,
    private val externalLinkHandler: ExternalLinkHandler,
    private val uiContext: CoroutineContext = Dispatchers.Main,
    private val ioContext: CoroutineContext = Dispatchers.IO
) : BaseBeaconViewStateReducer() {

    /**
     * Any exception not caught inside a coroutine launched on scope lands here and replaces the
     * screen state with ConversationViewState.Error. downloadAttachment catches its own failures,
     * so they become events instead.
     */
    private val exceptionHandler = CoroutineExceptionHandler { _, throwable ->
        setState(ConversationViewState.Error(throwable))
    }
    /**
     * Coroutines launched here are not tied to the reducer's lifetime, and nothing in this class
     * cancels them.
     */
    private val scope = GlobalScope + exceptionHandler
    /**
     * Assigned on the UI context at the start of every load. onResume checks isInitialized before
     * reading it.
     */
    lateinit var conversationId: String

    /**
     * The author is Unknown when there is no creator, Self for the user's own thread, and
     * otherwise User with the creator's initials, name and image. Own threads always reveal read
     * status; other threads follow customerViewed.
     */
    private fun ConversationThread.toConversationItem(): ConversationItem {
        val author = when {
            createdBy == null -> ConversationAuthor.Unknown
            createdBy.isSelf -> ConversationAuthor.Self
            else -> ConversationAuthor.User(createdBy.initials, createdBy.name, createdBy.image)
        }
        return ConversationItem(
            id = id,
            body = body,
            author = author,
            createdAt = createdAt,
            attachments = attachments,
            revealRead = if (createdBy?.isSelf == true) true else customerViewed
        )
    }

    /**
     * Maps the conversation's first-thread preview, which is appended as the last list entry. It
     * takes no attachments and always reveals read status, and a missing id is replaced by an
     * empty string.
     */
    private fun ConversationThreadPreviewApi.toConversationItem(): ConversationItem {
        val author = when {
            createdBy == null -> ConversationAuthor.Unknown
            createdBy.isSelf -> ConversationAuthor.Self
            else -> ConversationAuthor.User(createdBy.initials, createdBy.name, createdBy.image)
        }
        return ConversationItem(
            id = id ?: "",
            body = preview,
            author = author,
            createdAt = createdAt,
            attachments = listOf(),
            revealRead = true
        )
    }

    /**
     * A non-self author must appear in agents, otherwise the !! throws. Every event uses the
     * enclosing thread's id as its item id, so items from one transcript share an id.
     */
    private fun TranscriptEvent.toConversationItem(threadId: String, agents: List<BeaconAgent>): ConversationItem {
        val author = if (!author.isSelf) {
            agents.find { a -> a.id == author.id }!!
                .let { ConversationAuthor.User(it.initials, it.name, it.image) }
        } else ConversationAuthor.Self
        return ConversationItem(threadId, body, author, createdAt, attachments, true)
    }

    /**
     * The subject falls back to the first thread's formatted creation date when it is null or
     * blank. hasMorePages compares threadCount with the number of threads already loaded.
     */
    private fun ConversationApi.toUiState(hasDraft: Boolean) = ConversationUiState(
        subject = subject?.takeIf { !it.isBlank() } ?: firstThread.createdAt.formatForConversationTitle(),
        threadInfo = ThreadInfo(id, firstThread.createdAt.formatForConversationTitle()),
        items = threads.toConversationItems().toListItems(firstThread, threadCount),
        hasDraft = hasDraft,
        hasMorePages = Page.Utils.hasMorePages(threadCount, threads.size),
        linkedArticleUrls = linkedArticleIds
    )

    /**
     * Threads are ordered newest first. A MESSAGE thread gives one item, and a CHAT thread gives
     * one item per transcript event, also newest first. Other types, and chats without a
     * transcript, add nothing.
     */
    private fun List<ConversationThread>.toConversationItems(): List<ConversationItem> {
        val itemList = mutableListOf<ConversationItem>()
        sortedByDescending { it.createdAt }.forEach {
            when (it.type) {
                ConversationType.MESSAGE -> itemList.add(it.toConversationItem())
                ConversationType.CHAT -> it.transcript?.let { t ->
                    t.events.sortedByDescending { event -> event.createdAt }.forEach { event ->
                        itemList.add(event.toConversationItem(it.id, t.agents))
                    }
                }
                else -> Unit
            }
        }
        // Only the newest item is marked isFirst; the guard skips this step for an empty list.
        if (itemList.isNotEmpty()) {
            itemList[0] = itemList[0].copy(isFirst = true)
        }
        return itemList
    }

    /**
     * Page loads call this with the defaults, so they always take the unpaginated path. The larger
     * of the loaded count and threadCount decides pagination: with 8 items loaded and threadCount
     * 25, realThreadCount is 25, so the list is folded.
     */
    private fun List<ConversationItem>.toListItems(
        firstThread: ConversationThreadPreviewApi? = null,
        threadCount: Int = 0
    ): List<ConversationListItem> = mutableListOf<ConversationListItem>().also { list ->
        val realThreadCount = max(size, threadCount)
        if (firstThread == null || realThreadCount < 20) {
            emitEvent(ConversationEvent.NotPaginated)
            forEach { item -> list += ConversationListItem.Item(item) }
        } else {
            // Long conversations: show the first five items, fold the rest into a group
            // and append the conversation's first thread at the end.
            emitEvent(ConversationEvent.Paginated)
            val groupItems = mutableListOf<ConversationListItem.Item>()
            this.forEachIndexed { i, item ->
                val newItem = ConversationListItem.Item(item)
                // Example: with 12 items, indices 0–4 go straight into the list and indices 5–11
                // (7 items) go into the group. The list then ends with the group and the
                // first-thread preview, giving 7 entries in all.
                if (i < 5) list += newItem else groupItems += newItem
            }
            list += ConversationListItem.Group(groupItems)
            list += ConversationListItem.Item(firstThread.toConversationItem())
        }
    }

    /**
     * The notification is cleared and Loading is shown before the fetch starts. The Loaded or
     * Failed result is set only after the switch back from the IO context.
     */
    private fun loadConversation(conversationId: String) {
        scope.launch(uiContext) {
            this@ConversationReducer.conversationId = conversationId
            clearConversationNotificationUseCase(conversationId)
            setState(ConversationViewState.Loading)
            val result = withContext(ioContext) {
                getConversationUseCase(conversationId).let { conversation ->
                    when (conversation) {
                        is ConversationResult.Success -> ConversationStates.Loaded(conversation.conversation.toUiState(conversation.hasDraft))
                        is ConversationResult.Error -> ConversationStates.Failed(conversation.error)
                    }
                }
            }
            setState(result)
        }
    }

    /**
     * Uses the conversationId stored by the last Load, not one carried by the action.
     */
    private fun markThreadAsRead(threadId: String) {
        scope.launch(ioContext) {
            markConversationThreadAsReadUseCase(conversationId, threadId)
        }
    }

    /**
     * Page items go through toListItems without a first thread, so they are never grouped. A
     * failed page becomes ConversationViewState.Error rather than a ConversationStates value.
     */
    private fun loadPage(conversationId: String, pageNumber: Int) {
        scope.launch(uiContext) {
            val result = withContext(ioContext) {
                when (val pageResult = getConversationThreadsUseCase(conversationId, pageNumber)) {
                    is ConversationPageResult.Success -> {
                        val items = pageResult.page.items.toConversationItems().toListItems()
                        ConversationStates.PageLoaded(items, pageResult.hasMorePages)
                    }
                    is ConversationPageResult.Error -> ConversationViewState.Error(pageResult.error)
                }
            }
            setState(result)
        }
    }

    /**
     * Downloading is emitted right away, before the coroutine starts. Any throwable from the
     * download becomes DownloadFailed, so it never reaches the exception handler.
     */
    private fun downloadAttachment(threadId: String, attachment: BeaconAttachment) {
        emitEvent(ConversationEvent.Downloading(attachment.filename))
        scope.launch(ioContext) {
            try {
                downloadThreadAttachmentUseCase(threadId, attachment).let { emitEvent(ConversationEvent.Downloaded(it)) }
            } catch (t: Throwable) {
                emitEvent(ConversationEvent.DownloadFailed(attachment.filename))
            }
        }
    }

    /**
     * A url that is a key in linkedArticleUrls opens the mapped article through a LinkedArticle
     * event. Every other url goes to externalLinkHandler.
     */
    private fun openLink(url: String, linkedArticleUrls: Map<String, String>) {
        val articleUrl = linkedArticleUrls[url]
        if (articleUrl != null)
            emitEvent(ConversationEvent.LinkedArticle(articleUrl))
        else
            externalLinkHandler(url)
    }

    /**
     * Handlers return immediately and deliver their results later through setState or emitEvent.
     * Reset sets NotPaginated through setEvent, and any action not listed here sets the Idle
     * state.
     */
    override fun reduce(action: Action, previousState: ViewState) {
        when (action) {
            is ConversationActions.Load -> loadConversation(action.conversationId)
            is ConversationActions.DownloadAttachment -> downloadAttachment(action.threadId, action.attachment)
            is ConversationActions.MarkRead -> markThreadAsRead(action.threadId)
            is ConversationActions.Reset -> setEvent(ConversationEvent.NotPaginated)
            is ConversationActions.LoadPage -> loadPage(action.conversationId, action.page)
            is ConversationActions.OpenLink -> openLink(action.url, action.linkedArticleUrls)
            else -> setState(ConversationViewState.Idle)
        }
    }

    /**
     * Clears the notification for the last loaded conversation again each time the owner resumes;
     * it does nothing if no Load has run.
     */
    override fun onResume(owner: LifecycleOwner) {
        if (this::conversationId.isInitialized) {
            clearConversationNotificationUseCase(conversationId)
        }
    }
}
