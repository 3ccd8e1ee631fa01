/*
 * Turns chat screen actions and background chat updates into view states and one-off effects.
 * `reduce` sends each `ChatAction` to a handler. Most handlers launch use cases on the IO
 * dispatcher and then post state or effects back on the main context. `onStart` feeds two LiveData
 * sources, the stored chat events and the `ChatState` updates, back into `reduce` as
 * `MessagesReceived` and `StateUpdate` actions. This way remote changes take the same path as user
 * input. Every new state is a copy of `lastViewState`, so a handler builds on whatever state was
 * last posted when it runs, not the state it saw at dispatch.
 */
package com.melvinia.beacon.internal.presentation.ui.chat

import android.net.Uri
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.Transformations
import androidx.lifecycle.distinctUntilChanged
import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.core.data.chat.event.ChatEventMapper
import com.melvinia.beacon.core.data.chat.event.ChatEventRepository
import com.melvinia.beacon.core.domain.ActionTracker
import com.melvinia.beacon.core.domain.chat.ChatState
import com.melvinia.beacon.core.domain.chat.HelpBot
import com.melvinia.beacon.core.domain.usecase.attachment.DownloadAttachmentUseCase
import com.melvinia.beacon.core.domain.usecase.chat.ChatValidateEmailUseCase
import com.melvinia.beacon.core.domain.usecase.chat.CheckMaxAttachmentsUseCase
import com.melvinia.beacon.core.domain.usecase.chat.ClearChatNotificationUseCase
import com.melvinia.beacon.core.domain.usecase.chat.CreateChatUseCase
import com.melvinia.beacon.core.domain.usecase.chat.CustomerTypingUseCase
import com.melvinia.beacon.core.domain.usecase.chat.HelpBotTypingUseCase
import com.melvinia.beacon.core.domain.usecase.chat.InitChatUseCase
import com.melvinia.beacon.core.domain.usecase.chat.RemoveChatDataUseCase
import com.melvinia.beacon.core.domain.usecase.chat.SaveLineItemUseCase
import com.melvinia.beacon.core.domain.usecase.chat.SendAttachmentUseCase
import com.melvinia.beacon.core.domain.usecase.chat.SendChatMessageUseCase
import com.melvinia.beacon.core.domain.usecase.chat.UserEndsChatUseCase
import com.melvinia.beacon.internal.data.local.db.ChatEventDao
import com.melvinia.beacon.internal.data.realtime.ChatEventSynchronizerService
import com.melvinia.beacon.internal.data.remote.chat.ChatErrorHandler
import com.melvinia.beacon.internal.data.remote.chat.ChatEventStatus
import com.melvinia.beacon.internal.domain.model.AttachmentUploadException
import com.melvinia.beacon.internal.presentation.common.AttachmentHelper
import com.melvinia.beacon.internal.presentation.common.StringResolver
import com.melvinia.common.lifecycle.Event
import com.melvinia.common.lifecycle.EventObserver
import com.melvinia.common.mvi.MviCoroutineConfig
import com.melvinia.common.mvi.MviReducer
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.plus
import kotlinx.coroutines.withContext
import timber.log.Timber

class ChatReducer(
    coroutineConfig: MviCoroutineConfig,
    private val chatState: ChatState,
    private val beaconDatastore: BeaconDatastore,
    private val helpBot: HelpBot,
    private val chatEventRepository: ChatEventRepository,
    private val mapper: ChatEventMapper,
    private val chatEventSynchronizerService: ChatEventSynchronizerService,
    private val createChatUseCase: CreateChatUseCase,
    private val initChatUseCase: InitChatUseCase,
    private val sendChatMessageUseCase: SendChatMessageUseCase,
    private val sendAttachmentUseCase: SendAttachmentUseCase,
    private val removeChatDataUseCase: RemoveChatDataUseCase,
    private val userEndsChatUseCase: UserEndsChatUseCase,
    private val customerTypingUseCase: CustomerTypingUseCase,
    private val helpBotTypingUseCase: HelpBotTypingUseCase,
    private val chatValidateEmailUseCase: ChatValidateEmailUseCase,
    private val chatErrorHandler: ChatErrorHandler,
    private val attachmentHelper: AttachmentHelper,
    private val downloadAttachmentUseCase: DownloadAttachmentUseCase,
    private val checkMaxAttachmentsUseCase: CheckMaxAttachmentsUseCase,
    private val clearChatNotificationUseCase: ClearChatNotificationUseCase,
    private val saveLineItemUseCase: SaveLineItemUseCase,
    private val stringResolver: StringResolver
) : MviReducer<ChatAction, ChatViewState, ChatEffect>(coroutineConfig) {

    override val initialState: ChatViewState
        get() = ChatViewState.initial()
    override val reducerName: String
        get() = "ChatReducer"

    /**
     * Main context is used for posting state and effects after IO work. Posts made without a
     * context run on the caller's thread.
     */
    private val mainContext = coroutineConfig.dispatcherProvider.main()
    private val ioContext = coroutineConfig.dispatcherProvider.io()
    /**
     * Any uncaught failure in a launched coroutine lands here and ends the chat view with an
     * `Unrecoverable` reason.
     */
    private val exceptionHandler = CoroutineExceptionHandler { _, throwable ->
        handleUnrecoverableError(throwable)
    }

    /**
     * Jobs launched from this scope are not bound to the lifecycle owner, so they keep running
     * after the screen stops.
     */
    private val scope = GlobalScope + exceptionHandler

    /**
     * Receives the full list of stored chat events on every change and replays it through
     * `reduce`, using the last posted state as the previous state.
     */
    private val chatEventsObserver = Observer<List<ChatEventDao.EventFull>> { events ->
        reduce(ChatAction.MessagesReceived(events), lastViewState)
    }

    /**
     * `distinctUntilChanged` drops a repeated update equal to the one before it. Each surviving
     * update is wrapped in `Event` for `EventObserver`.
     */
    private val updateEvents: LiveData<Event<ChatState.ChatStateUpdate>> =
        Transformations.map(chatState.updates().distinctUntilChanged()) { Event(it) }

    private val updateEventObserver = EventObserver<ChatState.ChatStateUpdate> { update ->
        reduce(ChatAction.StateUpdate(update), lastViewState)
    }

    /**
     * Both observers are tied to `owner`, so they are removed when that lifecycle is destroyed.
     * The synchronizer is started here only for a chat that is already active. A new chat starts
     * it on `HelpBotStarted`.
     */
    override fun onStart(owner: LifecycleOwner) {
        chatEventRepository.observeEvents().observe(owner, chatEventsObserver)
        updateEvents.observe(owner, updateEventObserver)

        if (chatState.isActive()) {
            chatEventSynchronizerService.start()
        }

        clearChatNotificationUseCase.invoke()
    }

    @Suppress("CyclomaticComplexMethod")
    override fun reduce(action: ChatAction, previousState: ChatViewState) {
        // Logs every dispatched action at warning level.
        Timber.w("ChatViewAction: ${action::class.java.simpleName}")
        when (action) {
            is ChatAction.Start -> handleChatInitAction(action)
            is ChatAction.StateUpdate -> handleStateUpdate(action.update)
            is ChatAction.MessagesReceived -> handleMessages(action.events)
            is ChatAction.DownloadAttachment -> downloadAttachment(action.attachment)
            is ChatAction.EmailEntered -> validateEmail(action.email)
            is ChatAction.CheckChatStatus -> resolveChatStatus()
            is ChatAction.MessageEntered -> handleMessage(action.message)
            is ChatAction.AttachmentSelected -> addAttachment(action.uri)
            is ChatAction.SendAttachment -> sendAttachment(action.id)
            is ChatAction.SendMessage -> sendMessage(action.id)
            is ChatAction.StartCustomerTyping -> startCustomerTyping()
            is ChatAction.StopCustomerTyping -> stopCustomerTyping()
            is ChatAction.ChatEnded -> endChatSession(fromBack = false)
            is ChatAction.CloseBeacon -> sendBeaconCloseEvent()
            is ChatAction.BackPressed -> handleBackAction(action.fromBack)
            is ChatAction.ForceEnd -> forceEndChat()
        }
        // Runs right after dispatch, before any coroutine a handler launched has finished, so it
        // marks dispatch, not completion.
        ActionTracker.track(Unit)
    }

    private fun handleStateUpdate(update: ChatState.ChatStateUpdate) {
        Timber.i("ChatStateUpdate: ${update::class.java.simpleName}")
        when (update) {
            is ChatState.ChatStateUpdate.HelpBotStarted -> {
                // `helpBot.start()` runs on IO, and the remote status is posted only after it
                // returns. The synchronizer start below does not wait for it.
                scope.launch(ioContext) {
                    helpBot.start()
                    postState(
                        lastViewState.copy(
                            status = ChatStatus.ON_REMOTE,
                            isSending = false,
                            isEmailFormRequired = false
                        ),
                        mainContext
                    )
                }
                chatEventSynchronizerService.start()
            }
            is ChatState.ChatStateUpdate.HelpBotEnded ->
                scope.launch(ioContext) { helpBot.stop() }
            is ChatState.ChatStateUpdate.MissingEmail -> scope.launch(ioContext) {
                helpBot.missingEmail()
                postState(
                    lastViewState.copy(
                        status = ChatStatus.MISSING_EMAIL,
                        isSending = false,
                        isEmailFormRequired = true
                    ),
                    mainContext
                )
            }
            is ChatState.ChatStateUpdate.AgentAssigned -> postState(
                lastViewState.copy(
                    status = ChatStatus.AGENT_ASSIGNED,
                    agent = mapper.toAgentModel(update.agent),
                    isAttachmentAvailable = beaconDatastore.contactFormOptions.allowAttachments,
                    isEmailFormRequired = false
                )
            )
            is ChatState.ChatStateUpdate.AgentLeft -> {
                // Chooses the status from whether an agent was on record. For example, agent null
                // gives `AWAITING_AGENT`, and a named agent gives `AGENT_LEFT`. The agent is then
                // cleared in both cases.
                val status = if (lastViewState.agent == null) ChatStatus.AWAITING_AGENT else ChatStatus.AGENT_LEFT
                postState(
                    lastViewState.copy(
                        status = status,
                        agent = null,
                        isSending = false,
                        isEmailFormRequired = false
                    )
                )
            }
            is ChatState.ChatStateUpdate.Unrecoverable -> {
                // Stops syncing before the view is marked as ended.
                chatEventSynchronizerService.stop()
                handleUnrecoverableError(update.throwable)
            }
            is ChatState.ChatStateUpdate.ChatCleared -> clearChatData()
        }
    }

    @Suppress("ComplexMethod")
    private fun handleStateReason(reason: ChatState.ChatStateReason) {
        // Skipped before any state has been posted, or once the chat is already ended, so a second
        // end reason never overwrites the first.
        if (lastViewState == initialState || lastViewState.isEnded()) return
        // Both transcript and resume need a stored email. For example, with no email, both flags
        // are false whatever the config says.
        val userEndChatReason = {
            val hasEmail = beaconDatastore.userHasEmail()
            ChatViewState.EndedReason.UserEndChat(
                allowTranscript = hasEmail && beaconDatastore.chatConfig.emailTranscriptEnabled,
                allowResume = hasEmail && beaconDatastore.enablePreviousMessages
            )
        }
        // Only user or agent endings record who ended the chat. An agent with no name leaves this
        // null, so no line item is saved.
        var endedBy: String? = null
        val endReason = when (reason) {
            ChatState.ChatStateReason.STALE_UNASSIGNED -> ChatViewState.EndedReason.StaleUnassigned
            ChatState.ChatStateReason.USER_END_CHAT_UNASSIGNED -> ChatViewState.EndedReason.UserEndUnassigned
            ChatState.ChatStateReason.USER_END_CHAT -> {
                endedBy = stringResolver.chatEndedByUser()
                userEndChatReason()
            }
            ChatState.ChatStateReason.AGENT_END_CHAT -> {
                endedBy = lastViewState.agent?.name
                userEndChatReason()
            }
            else -> userEndChatReason()
        }

        // Order matters here. The line item is saved first, then the ended state is posted, the
        // help bot is stopped, and stored chat data is cleared only when previous messages are
        // disabled.
        scope.launch(ioContext) {
            endedBy?.let { saveLineItemUseCase.invoke(it) }
            postState(
                lastViewState.copy(
                    status = ChatStatus.ENDED,
                    endedReason = endReason
                ),
                mainContext
            )
            helpBot.stop()

            if (!beaconDatastore.enablePreviousMessages) {
                clearChatData()
            }
        }
    }

    /**
     * A resumed screen only shows the chat. A fresh state starts one. Any other `Start` is
     * ignored, so returning to the screen never starts a second chat.
     */
    private fun handleChatInitAction(action: ChatAction.Start) {
        when {
            action.isResumed -> postEvent(ChatEffect.ShowChat)
            lastViewState == initialState -> startChat()
            else -> return
        }
    }

    private fun downloadAttachment(attachment: ChatModels.AttachmentModel) {
        scope.launch(ioContext) {
            // Maps the download result to one effect: open the file's URI, or report it as
            // unavailable.
            val effect = when (val result = downloadAttachmentUseCase.invoke(attachment)) {
                is DownloadAttachmentUseCase.Result.Success -> ChatEffect.OpenAttachment(result.uri)
                is DownloadAttachmentUseCase.Result.Failure -> ChatEffect.AttachmentUnavailable
            }

            postEvent(effect, mainContext)
        }
    }

    /**
     * While a chat is active or a send is in flight, text goes out as a chat message. Otherwise
     * the first message becomes the subject of a new chat.
     */
    private fun handleMessage(message: String) {
        if (chatState.isActive() || lastViewState.isSending()) {
            sendChatMessage(message)
        } else {
            createChat(message, false)
        }
    }

    private fun createChat(subject: String?, isNewEmail: Boolean) {
        scope.launch(ioContext) {
            // `MessageSent` is posted before creation starts, so the input reacts even if creation
            // later fails.
            postEvent(ChatEffect.MessageSent, mainContext)
            try {
                postState(
                    lastViewState.copy(
                        status = ChatStatus.CHAT_CREATION_UPDATE,
                        isSending = true
                    ),
                    mainContext
                )
                // Subject is null when creation comes from email validation. Otherwise it is sent
                // with `SUBJECT` status before the chat is created.
                subject?.let { sendChatMessageUseCase.invoke(it, ChatEventStatus.SUBJECT) }
                // The help bot typing indicator is on only for the duration of
                // `createChatUseCase`.
                helpBotTypingUseCase.invoke(true)
                createChatUseCase.invoke(isNewEmail)
                helpBotTypingUseCase.invoke(false)
                postState(
                    lastViewState.copy(
                        status = ChatStatus.CHAT_CREATION_UPDATE,
                        isSending = false
                    ),
                    mainContext
                )
            } catch (throwable: Throwable) {
                // Resets the sending flag on main, then lets the error handler decide whether the
                // failure is unrecoverable.
                withContext(mainContext) {
                    postState(
                        lastViewState.copy(
                            status = ChatStatus.CHAT_CREATION_UPDATE,
                            isSending = false
                        )
                    )
                    chatErrorHandler.handleChatCreationError(throwable, ::handleUnrecoverableError)
                }
                // Typing is switched off on the failure path too, so the indicator never stays on.
                helpBotTypingUseCase.invoke(false)
            }
        }
    }

    /**
     * Called both by the scope's exception handler and by `chatErrorHandler`. It posts on the
     * caller's thread and keeps the rest of the last state.
     */
    private fun handleUnrecoverableError(throwable: Throwable) {
        Timber.e(throwable, "ChatReducer unrecoverable exception caught: $throwable")
        postState(
            lastViewState.copy(
                status = ChatStatus.ENDED,
                endedReason = ChatViewState.EndedReason.Unrecoverable(throwable)
            )
        )
    }

    private fun handleMessages(events: List<ChatEventDao.EventFull>) {
        // Empty lists are ignored, so items are never cleared to nothing. After a chat ends,
        // messages still update only if an agent had joined.
        if (events.isNotEmpty() && (lastViewState.hasAgentJoined() || !lastViewState.isEnded())) {
            postState(
                lastViewState.copy(
                    status = ChatStatus.MESSAGE,
                    items = ChatModels.MessageMapper.map(events, mapper)
                )
            )
        }
    }

    private fun handleBackAction(fromBack: Boolean) {
        // An active chat exits directly. An inactive chat with no agent ends at once. An inactive
        // chat where an agent joined asks for confirmation first.
        val effect = when {
            chatState.isActive() -> ChatEffect.ExitChat
            !lastViewState.hasAgentJoined() -> {
                endChatSession(fromBack)
                return
            }
            else -> ChatEffect.ConfirmExit
        }
        postEvent(effect)
    }

    /**
     * An inactive chat is ended locally with a `Back` reason and its data is cleared.
     * `userEndsChatUseCase` runs in both cases.
     */
    private fun endChatSession(fromBack: Boolean) {
        if (!chatState.isActive()) {
            clearChatData()
            postState(
                lastViewState.copy(
                    status = ChatStatus.ENDED,
                    endedReason = ChatViewState.EndedReason.Back(fromBack)
                )
            )
        }
        scope.launch(ioContext) { userEndsChatUseCase.invoke() }
    }

    /**
     * Ends the view without setting a reason, so any earlier `endedReason` stays as it was.
     */
    private fun forceEndChat() {
        clearChatData()
        postState(
            lastViewState.copy(
                status = ChatStatus.ENDED
            )
        )
    }

    private fun validateEmail(email: String) {
        scope.launch(ioContext) {
            // A valid email starts a new chat with no subject, flagged as a new email. An invalid
            // one restarts the help bot instead.
            when (chatValidateEmailUseCase.invoke(email)) {
                ChatValidateEmailUseCase.Result.Valid -> createChat(null, true)
                ChatValidateEmailUseCase.Result.Invalid -> helpBot.restart()
            }
        }
    }

    private fun sendAttachment(id: String) {
        scope.launch(ioContext) {
            try {
                // The limit is checked against the attachments in the last posted state at the
                // moment the coroutine runs.
                when (
                    checkMaxAttachmentsUseCase.invoke(lastViewState.attachments)
                ) {
                    CheckMaxAttachmentsUseCase.Result.Allowed -> {
                        chatEventRepository.resend(id)
                        postEvent(ChatEffect.AttachmentStarted, mainContext)
                    }
                    CheckMaxAttachmentsUseCase.Result.Exceeded -> {
                        postEvent(ChatEffect.AttachmentDismissed, mainContext)
                    }
                }
            } catch (e: Throwable) {
                Timber.e(e, "Couldn't send attachment with id: $id. Reason: ${e.message}")
            } finally {
                // Posted in every outcome, including `Exceeded` and failures, so after
                // `AttachmentStarted` or `AttachmentDismissed` the screen always also gets
                // `AttachmentSent`.
                postEvent(ChatEffect.AttachmentSent, mainContext)
            }
        }
    }

    private fun resolveChatStatus() {
        scope.launch(ioContext) {
            // Reports whether another attachment may be added without sending anything.
            val effect = when (checkMaxAttachmentsUseCase.invoke(lastViewState.attachments)) {
                CheckMaxAttachmentsUseCase.Result.Allowed -> ChatEffect.AttachmentsAvailable
                CheckMaxAttachmentsUseCase.Result.Exceeded -> ChatEffect.AttachmentDismissed
            }

            postEvent(effect, mainContext)
        }
    }

    private fun sendMessage(id: String) {
        scope.launch(ioContext) {
            try {
                // A resend failure is only logged, and no effect or state is posted.
                chatEventRepository.resend(id)
            } catch (e: Throwable) {
                Timber.e(e, "Couldn't send message with id: $id. Reason: ${e.message}")
            }
        }
    }

    private fun addAttachment(uri: Uri) {
        scope.launch(ioContext) {
            // Only `AttachmentUploadException` becomes an error effect. Any other failure reaches
            // the scope's exception handler and ends the chat as unrecoverable.
            try {
                postEvent(ChatEffect.AttachmentStarted, mainContext)
                val attachment = attachmentHelper.create(uri)
                sendAttachmentUseCase.invoke(attachment.originalUriAsUri, attachment.type)
                postEvent(ChatEffect.AttachmentSent, mainContext)
            } catch (e: AttachmentUploadException) {
                postEvent(ChatEffect.AttachmentError(e), mainContext)
            }
        }
    }

    private fun startChat() {
        scope.launch(ioContext) {
            helpBotTypingUseCase.invoke(true)
            // The two init calls run one after the other, first with `true` and then with `false`.
            // Each result is applied on main before the next call starts.
            handleInitChatResult(initChatUseCase.invoke(true))
            handleInitChatResult(initChatUseCase.invoke(false))
            helpBotTypingUseCase.invoke(false)
        }
    }

    private fun sendChatMessage(message: String) {
        // `MessageSent` is posted at once on the caller's thread, without waiting for the launched
        // send.
        scope.launch(ioContext) { sendChatMessageUseCase.invoke(message) }
        postEvent(ChatEffect.MessageSent)
    }

    private fun clearChatData() {
        // Fire-and-forget. Callers go on to post state without waiting for the data to be removed.
        scope.launch(ioContext) { removeChatDataUseCase.invoke() }
    }

    private fun sendBeaconCloseEvent() {
        scope.launch(ioContext) {
            // The close event is only sent for an active chat, and any error while sending it is
            // logged and dropped.
            if (!chatState.isActive()) return@launch

            try {
                chatEventRepository.sendBeaconClose()
            } catch (throwable: Throwable) {
                Timber.d("Ignoring error sending beacon close event: ${throwable.message}")
            }
        }
    }

    private fun startCustomerTyping() {
        // The typing flag is sent on IO. `StopCustomerTyping` sends the matching `false`.
        scope.launch(ioContext) {
            customerTypingUseCase.invoke(true)
        }
    }

    private fun stopCustomerTyping() {
        scope.launch(ioContext) {
            customerTypingUseCase.invoke(false)
        }
    }

    /**
     * Runs on main, because `handleStateReason` reads and posts view state. Loaded or assigned
     * results clear any earlier `endedReason`. An ended result hands its reason to
     * `handleStateReason`, which launches its own IO work.
     */
    private suspend fun handleInitChatResult(result: InitChatUseCase.Result) = withContext(mainContext) {
        when (result) {
            is InitChatUseCase.Result.AgentsLoaded ->
                postState(
                    lastViewState.copy(
                        status = ChatStatus.AGENTS_LOADED,
                        agentsAvailable = result.agents,
                        endedReason = null
                    )
                )
            is InitChatUseCase.Result.AgentAssigned ->
                postState(
                    lastViewState.copy(
                        status = ChatStatus.AGENT_ASSIGNED,
                        agent = result.agent,
                        isAttachmentAvailable = result.allowAttachments,
                        endedReason = null
                    )
                )
            is InitChatUseCase.Result.ChatEnded -> handleStateReason(result.reason)
        }
    }
}
