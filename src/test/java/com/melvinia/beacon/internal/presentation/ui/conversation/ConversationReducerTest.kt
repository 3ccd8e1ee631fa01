/*
 * Runs the conversation reducer from beaconKoin against an in-memory API, recording each view
 * state and each one-off event it emits. dispatch clears the states, sends an action and waits
 * until the last state has the expected type, so checks see only the states from that action.
 * Conversations are seeded with threads t0, t1 and so on, one second apart, so a higher number is
 * newer and ids show order directly. The tests cover thread ordering and grouping, paging, read
 * marks, downloads, links and notifications.
 */
package com.melvinia.beacon.internal.presentation.ui.conversation

import android.app.Notification
import android.app.NotificationManager
import android.net.Uri
import androidx.lifecycle.LifecycleOwner
import com.main.app
import com.main.awaitUntil
import com.main.beaconKoin
import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.core.ui.conversation.ConversationActions.*
import com.melvinia.beacon.core.ui.conversation.ConversationStates
import com.melvinia.beacon.core.ui.model.ConversationAuthor
import com.melvinia.beacon.internal.data.remote.BeaconApi
import com.melvinia.beacon.internal.data.remote.InMemoryBeaconApi
import com.melvinia.beacon.internal.domain.model.*
import com.melvinia.beacon.internal.presentation.extensions.formatForConversationTitle
import com.melvinia.beacon.internal.presentation.mvi.legacy.*
import com.melvinia.beacon.internal.presentation.ui.conversation.ConversationEvent.*
import java.util.Date
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ConversationReducerTest {

    private val agent = BeaconAgent("a1", "Ann Lee", "AL")
    private val me = BeaconAgent("u1", "Me", "ME", isSelf = true)
    private val api get() = beaconKoin().get<BeaconApi>() as InMemoryBeaconApi
    /**
     * Created together with the test instance, so init can attach both observers before any action
     * is sent.
     */
    private val reducer = beaconKoin().get<ConversationReducer>()
    private val states = mutableListOf<ViewState>()
    private val events = mutableListOf<Any>()

    init {
        reducer.state.observeForever { states += it }
        reducer.events.observeForever { events += it.peekContent() }
    }

    private fun msg(id: String, at: Long, by: BeaconAgent = agent) =
        ConversationThread(id, ConversationType.MESSAGE, "body $id", Date(at), by)

    /**
     * Thread ti is dated i seconds, which makes t(count-1) the newest.
     */
    private fun publish(id: String, count: Int) =
        api.publishConversation(id, "Help", (0 until count).map { msg("t$it", it * 1000L) })

    private inline fun <reified T> dispatch(action: Action): T {
        states.clear()
        reducer.reduce(action)
        awaitUntil { states.lastOrNull() is T }
        return states.last() as T
    }

    private fun load(id: String) = dispatch<ConversationStates.Loaded>(Load(id)).uiState

    /**
     * A group has no id and shows up as "group".
     */
    private fun List<ConversationListItem>.ids() = map { (it as? ConversationListItem.Item)?.item?.id ?: "group" }

    @Test
    fun loadShowsThreadsNewestFirst() {
        val transcript = ConversationThread.Transcript(
            listOf(TranscriptEvent(agent, "hello", Date(2100)), TranscriptEvent(me, "hi", Date(2200))), listOf(agent)
        )
        val chat = ConversationThread("t2", ConversationType.CHAT, "", Date(2000), agent, transcript = transcript)
        api.publishConversation("c1", " ", listOf(msg("t1", 1000, me), chat, msg("t3", 3000)))
        beaconKoin().get<BeaconDatastore>().conversationDrafts["c1"] = "draft"
        val notifications = app().getSystemService(NotificationManager::class.java)
        listOf("c1", "c2").forEach { notifications.notify(it, 0, Notification()) }
        fun tags() = notifications.activeNotifications.map { it.tag }

        val ui = load("c1")
        assertEquals(ConversationViewState.Loading, states.first())
        // A blank subject falls back to the date of the oldest thread, t1 at 1000 ms.
        assertEquals(Date(1000).formatForConversationTitle(), ui.subject)
        val items = ui.items.map { (it as ConversationListItem.Item).item }
        // The chat's transcript becomes one item per event, and all items are sorted newest first,
        // so "hi" at 2200 comes before "hello" at 2100.
        assertEquals(listOf("t3 body t3", "t2 hi", "t2 hello", "t1 body t1"), items.map { "${it.id} ${it.body}" })
        assertEquals(listOf(true, false, false, false), items.map { it.isFirst })
        // Items by an agent carry its initials and name; items by the self agent become Self.
        assertEquals(listOf(ConversationAuthor.User("AL", "Ann Lee", null), ConversationAuthor.Self), items.take(2).map { it.author })
        assertFalse(items[0].revealRead)
        assertTrue(ui.hasDraft)
        assertFalse(ui.hasMorePages)
        assertEquals(listOf(NotPaginated), events)
        // Loading c1 cancels its notification and leaves the one for c2.
        assertEquals(listOf("c2"), tags())
        notifications.notify("c1", 0, Notification())
        // The owner throws if asked for its lifecycle, so onResume must not read it; onResume
        // cancels the reposted c1 notification.
        reducer.onResume(LifecycleOwner { error("unused") })
        assertEquals(listOf("c2"), tags())

        dispatch<ConversationStates.Failed>(Load("unknown"))
    }

    @Test
    fun loadGroupsFromTwentyThreads() {
        publish("c19", 19)
        publish("c20", 20)
        val flat = load("c19")
        // With 19 threads, load shows the newest 10 as a flat list, t18 down to t9, and reports
        // more pages.
        assertEquals((18 downTo 9).map { "t$it" }, flat.items.ids())
        assertTrue(flat.hasMorePages)
        assertEquals(listOf(NotPaginated), events)

        val grouped = load("c20").items
        // At 20 threads the list becomes grouped: the 5 newest, then a group of the next 5, then
        // the oldest, t0, along with a Paginated event.
        assertEquals(listOf("t19", "t18", "t17", "t16", "t15", "group", "t0"), grouped.ids())
        assertEquals((14 downTo 10).map { "t$it" }, (grouped[5] as ConversationListItem.Group).items.ids())
        assertEquals(Paginated, events.last())
    }

    @Test
    fun loadPage() {
        publish("c", 25)
        val page2 = dispatch<ConversationStates.PageLoaded>(LoadPage("c", 2))
        // Pages hold 10 threads, newest first, so page 2 of 25 skips t24 to t15 and shows t14 to
        // t5, leaving the last 5 for page 3.
        assertEquals((14 downTo 5).map { "t$it" }, page2.items.ids())
        assertTrue(page2.hasMorePages)
        assertFalse(dispatch<ConversationStates.PageLoaded>(LoadPage("c", 3)).hasMorePages)

        api.unreachable = true
        // A page load that fails shows up as an Error view state.
        dispatch<ConversationViewState.Error>(LoadPage("c", 1))
    }

    @Test
    fun markRead() {
        publish("c", 2)
        load("c")
        reducer.reduce(MarkRead("t1"))
        awaitUntil { api.conversation("c").threads.first().customerViewed }
    }

    @Test
    fun downloadAttachment() {
        api.putThreadAttachment("t1", "f1", byteArrayOf(1, 2, 3))
        reducer.reduce(DownloadAttachment("t1", BeaconAttachment("f1", "notes.txt")))
        // Downloading is emitted at once, before the file arrives.
        assertEquals(Downloading("notes.txt"), events.first())
        awaitUntil { events.size == 2 }
        assertEquals(listOf<Byte>(1, 2, 3), (events[1] as Downloaded).file.readBytes().toList())

        reducer.reduce(DownloadAttachment("t1", BeaconAttachment("f2", "gone.txt")))
        awaitUntil { events.size == 4 }
        // The fourth event reports the missing file by its name.
        assertEquals(DownloadFailed("gone.txt"), events[3])
    }

    @Test
    fun openLink() {
        val links = mapOf("https://help/a" to "art1")
        reducer.reduce(OpenLink("https://help/a", links))
        // A link found in the map becomes a LinkedArticle event for its article id.
        assertEquals(LinkedArticle("art1"), events.single())
        reducer.reduce(OpenLink("https://else", links))
        // Any other URL opens in an activity, with the URL as its data.
        assertEquals(Uri.parse("https://else"), shadowOf(app()).nextStartedActivity.data)
    }

    @Test
    fun resetAndOtherActions() {
        reducer.reduce(Reset)
        // Reset emits only NotPaginated.
        assertEquals(NotPaginated, events.single())
        reducer.reduce(object : ConversationAction {})
        // An unknown action yields just the Idle state.
        assertEquals(ConversationViewState.Idle, states.single())
    }
}
