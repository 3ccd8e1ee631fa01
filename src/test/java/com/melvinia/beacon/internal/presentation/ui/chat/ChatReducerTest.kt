/*
 * Runs the chat reducer from beaconKoin against an in-memory API and records every view state and
 * effect it publishes. Because of this, tests can wait on any status that was reached, not only
 * the last one. Every reducer comes from one helper, which may apply a first action before the
 * observers attach and onStart runs, in the screen's start order. A small content provider serves
 * fake files whose name, size and type come from the URI, so attachment checks can reach the size
 * and type limits. Most flows begin with startedChat, which supplies an email and sends "Hi" so
 * that a remote chat exists.
 */
package com.melvinia.beacon.internal.presentation.ui.chat

import android.content.ContentProvider
import android.content.ContentValues
import android.database.MatrixCursor
import android.net.Uri
import android.provider.OpenableColumns.*
import androidx.lifecycle.*
import com.main.*
import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.core.domain.chat.ChatState
import com.melvinia.beacon.core.domain.chat.ChatState.ChatStateReason.*
import com.melvinia.beacon.internal.data.remote.*
import com.melvinia.beacon.internal.data.remote.chat.ChatEventStatus.FAILED
import com.melvinia.beacon.internal.domain.model.BeaconAgent
import com.melvinia.beacon.internal.presentation.common.StringResolver
import com.melvinia.beacon.internal.presentation.ui.chat.ChatAction.*
import com.melvinia.beacon.internal.presentation.ui.chat.ChatEffect.*
import com.melvinia.beacon.internal.presentation.ui.chat.ChatModels.AttachmentItem
import com.melvinia.beacon.internal.presentation.ui.chat.ChatModels.Message
import com.melvinia.beacon.internal.presentation.ui.chat.ChatStatus.*
import com.melvinia.beacon.internal.presentation.ui.chat.ChatViewState.EndedReason.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ChatReducerTest {

    /**
     * Registered under the "files" authority; a query parameter named type overrides the image/png
     * default, and one named size overrides the reported size of 4.
     */
    class Files : ContentProvider() {
        override fun onCreate() = true
        override fun getType(u: Uri) = u.getQueryParameter("type") ?: "image/png"
        override fun query(u: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
            MatrixCursor(arrayOf(DISPLAY_NAME, SIZE)).apply { addRow(arrayOf(u.lastPathSegment, u.getQueryParameter("size") ?: 4)) }
        override fun insert(u: Uri, v: ContentValues?): Uri? = null
        override fun delete(u: Uri, s: String?, a: Array<String>?) = 0
        override fun update(u: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    }

    val states = mutableListOf<ChatViewState>()
    val effects = mutableListOf<ChatEffect>()
    val api get() = beaconKoin().get<BeaconApi>() as InMemoryBeaconApi
    /**
     * single() throws unless the API holds exactly one chat, so use this only after a chat has
     * been created.
     */
    val chat get() = api.chats.single()
    val ann = BeaconAgent("a1", "Ann", "A")
    val strings get() = beaconKoin().get<StringResolver>()

    /**
     * The provider is registered again on each call, and the stream supplier makes each URI read
     * back as "data".
     */
    fun file(name: String) = Uri.parse("content://files/$name").also {
        Robolectric.setupContentProvider(Files::class.java, "files")
        shadowOf(app().contentResolver).registerInputStreamSupplier(it) { "data".byteInputStream() }
    }

    /** From the SDK's Koin; [first] is its screen's first action, before onStart. */
    fun reducer(first: ChatAction? = null) = beaconKoin().get<ChatReducer>().also { r ->
        first?.let { r.reduce(it) }
        r.state.observeForever { states += it }
        // peekContent reads each effect without consuming it.
        r.effects.observeForever { effects += it.peekContent() }
        r.onStart(object : LifecycleOwner {
            // A RESUMED registry makes onStart see an active screen.
            val registry = LifecycleRegistry(this).apply { currentState = Lifecycle.State.RESUMED }
            override fun getLifecycle() = registry
        })
    }

    /**
     * Passes once any recorded state had the status, even if later states have moved on.
     */
    fun seen(status: ChatStatus) = awaitUntil { states.any { it.status == status } }

    fun typed() = states.any { s -> s.items.any { it is ChatModels.Typing } }

    fun texts() = states.flatMap { it.items }.filterIsInstance<Message>().map { it.text }

    fun startedChat(): ChatReducer {
        beaconKoin().get<BeaconDatastore>().email = "ann@example.com"
        // With the email set, the first message creates the chat and reaches ON_REMOTE.
        return reducer(MessageEntered("Hi")).also { seen(ON_REMOTE) }
    }

    @Test
    fun start() {
        api.staff += ann
        val r = reducer(Start(false))
        seen(AGENTS_LOADED)
        assertTrue(typed())
        // The staff member added before start is shown as the only available agent.
        assertEquals(listOf(ChatModels.AgentModel("a1", "Ann")), r.lastViewState.agentsAvailable)
        r.reduce(Start(true))
        assertEquals(ShowChat, effects.last())
    }

    @Test
    fun keptChatEndedByTheService() {
        startedChat()
        // Each call ends the service chat with the reason's name, then builds a new reducer whose
        // Start(false) finds the chat ended.
        fun endedFor(reason: Enum<*>) = api.finishChat(reason.name).let { reducer(Start(false)) }.run {
            awaitUntil { lastViewState.isEnded() }
            lastViewState.endedReason
        }
        assertEquals(StaleUnassigned, endedFor(STALE_UNASSIGNED))
        assertEquals(UserEndUnassigned, endedFor(USER_END_CHAT_UNASSIGNED))
        // With an email kept, USER_END_CHAT gives UserEndChat(true, true) and adds the
        // ended-by-user message to the items.
        assertEquals(UserEndChat(true, true), endedFor(USER_END_CHAT))
        awaitUntil { strings.chatEndedByUser() in texts() }
        beaconKoin().get<BeaconDatastore>().email = null
        // With the email cleared, AGENT_END_CHAT gives UserEndChat(false, false).
        assertEquals(UserEndChat(false, false), endedFor(AGENT_END_CHAT))
    }

    @Test
    fun firstMessageWithoutEmail() {
        val r = reducer(MessageEntered("Hi"))
        seen(MISSING_EMAIL)
        // The message counts as sent even though the chat now waits on the email form.
        assertTrue(MessageSent in effects && states.last { it.status == MISSING_EMAIL }.isEmailFormRequired)
        awaitUntil { texts().containsAll(listOf("Hi", strings.helpBotAskEmail())) }
        r.reduce(EmailEntered("ann@"))
        // "ann@" is rejected with a bot message instead of creating the chat.
        awaitUntil { strings.helpBotInvalidEmail() in texts() }
        r.reduce(EmailEntered("ann@example.com"))
        seen(ON_REMOTE)
        // The held "Hi" reaches the new chat exactly once, after a valid email.
        assertEquals(listOf("Hi"), chat.messages)
        assertTrue(api.listening)
    }

    @Test
    fun firstMessageWithEmail() {
        startedChat().reduce(MessageEntered("More"))
        awaitUntil { chat.messages == listOf("Hi", "More") }
    }

    @Test
    fun agentJoinsWritesAndLeaves() {
        startedChat()
        api.assignAgent(ann)
        // Nothing waits here, so the AGENT_ASSIGNED state has to be recorded by the time
        // assignAgent returns.
        assertEquals("Ann", states.last { it.status == AGENT_ASSIGNED }.agent?.name)
        api.sendAgentMessage("Hello")
        awaitUntil { "Hello" in texts() }
        api.agentLeaves()
        seen(AGENT_LEFT)
    }

    @Test
    fun attachments() {
        val r = startedChat()
        // Checking the status of a live chat makes attachments available.
        r.reduce(CheckChatStatus)
        awaitUntil { AttachmentsAvailable in effects }
        repeat(3) { r.reduce(AttachmentSelected(file("p$it.png"))) }
        awaitUntil { r.lastViewState.attachments.size == 3 && AttachmentSent in effects }
        // All three selections reach the chat.
        assertTrue(chat.attachments.size == 3 && AttachmentStarted in effects)
        r.reduce(CheckChatStatus)
        r.reduce(SendAttachment("any"))
        // The status check and a send with an unknown id together lead to two dismissals.
        awaitUntil { effects.count { it == AttachmentDismissed } == 2 }
        // A reported size of 20000000 and an executable type are each refused with an
        // AttachmentError.
        r.reduce(AttachmentSelected(file("big.png?size=20000000")))
        r.reduce(AttachmentSelected(file("run.exe?type=application/x-msdownload")))
        awaitUntil { effects.count { it is AttachmentError } == 2 }
        r.reduce(DownloadAttachment(r.lastViewState.attachments[0]))
        r.reduce(DownloadAttachment(ChatModels.AttachmentModel("gone.png", "image/png", "nope")))
        awaitUntil { AttachmentUnavailable in effects && effects.any { it is OpenAttachment } }
        // The opened file holds what the provider served for the first attachment.
        assertEquals("data", File(effects.filterIsInstance<OpenAttachment>()[0].uri.path!!).readText())
    }

    @Test
    fun failedSendsAreSentAgain() {
        val r = startedChat()
        api.unreachable = true
        r.reduce(MessageEntered("Lost"))
        r.reduce(AttachmentSelected(file("a.png")))
        // && binds tighter than ||, so this keeps the messages and the attachments whose status is
        // FAILED.
        fun failed() = r.lastViewState.items.filter { it is Message && it.status == FAILED || it is AttachmentItem && it.status == FAILED }
        awaitUntil { failed().size == 2 }
        api.unreachable = false
        // Resending goes by item id, using SendMessage or SendAttachment according to the item
        // type.
        failed().forEach { r.reduce(if (it is Message) SendMessage(it.id) else SendAttachment((it as AttachmentItem).id)) }
        awaitUntil { "Lost" in chat.messages && "a.png" in chat.attachments }
    }

    @Test
    fun typing() {
        val r = startedChat()
        assertTrue(typed())
        r.reduce(StartCustomerTyping)
        awaitUntil { chat.customerTyping }
        r.reduce(StopCustomerTyping)
        awaitUntil { !chat.customerTyping }
    }

    @Test
    fun backAndEnding() {
        val r = startedChat()
        r.reduce(BackPressed(true))
        // During a live chat, back exits without asking.
        assertEquals(ExitChat, effects.last())
        r.reduce(CloseBeacon)
        awaitUntil { chat.beaconClosed }
        api.assignAgent(ann)
        r.reduce(ChatEnded)
        val chatState = beaconKoin().get<ChatState>()
        awaitUntil { !chatState.isActive() }
        // ChatEnded ends the service chat as USER_END_CHAT and makes the shared ChatState
        // inactive.
        assertEquals("USER_END_CHAT", chat.endReason)
        r.reduce(BackPressed(true))
        // Once the chat has ended, back asks to confirm the exit.
        assertEquals(ConfirmExit, effects.last())
        r.reduce(ForceEnd)
        // ForceEnd marks the view ENDED with no reason, and afterwards the chat id is cleared.
        assertEquals(ENDED to null, r.lastViewState.run { status to endedReason })
        awaitUntil { chatState.chatId == null }
        // A fresh reducer whose first action is BackPressed(false) records Back(false) as the
        // reason.
        assertEquals(Back(false), reducer(BackPressed(false)).lastViewState.endedReason)
    }

    @Test
    fun unrecoverableFailures() {
        val refused = reducer(EmailEntered("ann@example.com"))
        // An email entered before any message ends as Unrecoverable.
        awaitUntil { refused.lastViewState.endedReason is Unrecoverable }
        states.clear()
        api.unreachable = true
        val r = reducer(MessageEntered("Hi"))
        // With the API unreachable, chat creation stops sending, but the chat is not ended.
        awaitUntil { states.any { it.status == CHAT_CREATION_UPDATE && !it.isSending } }
        assertFalse(r.lastViewState.isEnded())
        api.unreachable = false
        r.reduce(MessageEntered("Again"))
        awaitUntil { api.listening }
        // The failed "Hi" is kept and sent before "Again" once the API is back.
        assertEquals(listOf("Hi", "Again"), chat.messages)
        api.unreachable = true
        // A reducer started while the API is unreachable ends as Unrecoverable and stops
        // listening.
        assertTrue(reducer().lastViewState.endedReason is Unrecoverable)
        assertFalse(api.listening)
    }
}
