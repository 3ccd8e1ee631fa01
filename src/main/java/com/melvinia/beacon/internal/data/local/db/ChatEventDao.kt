package com.melvinia.beacon.internal.data.local.db

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.melvinia.beacon.internal.domain.model.BeaconAgent
import com.melvinia.beacon.internal.data.remote.chat.ChatEventStatus
import com.melvinia.beacon.internal.domain.model.Attachment
import com.melvinia.common.lifecycle.publish
import java.util.UUID

/** The chat's events, kept in memory for the app's life and observed as LiveData. */
class ChatEventDao {

    enum class Type { MESSAGE, TYPING, AGENT_JOINED }

    enum class Author { CUSTOMER, AGENT, BOT }

    /** One event; a MESSAGE without an author is a line of the chat itself. */
    data class EventFull(
        val id: String = UUID.randomUUID().toString(),
        val author: Author? = null,
        val type: Type = Type.MESSAGE,
        val agent: BeaconAgent? = null,
        val body: String? = null,
        val attachment: Attachment? = null,
        val status: ChatEventStatus = ChatEventStatus.SENT,
        val createdAt: Long = System.currentTimeMillis()
    )

    /**
     * Guarded by this object's lock. Every read and write goes through all() or change().
     */
    private val events = mutableListOf<EventFull>()
    private val data = MutableLiveData<List<EventFull>>(emptyList())

    fun observe(): LiveData<List<EventFull>> = data

    /**
     * Returns a copy, so callers can iterate while others save.
     */
    fun all(): List<EventFull> = synchronized(this) { events.toList() }

    fun get(id: String): EventFull? = all().find { it.id == id }

    /** Adds [event], or replaces the one with its id in place. */
    fun save(event: EventFull): EventFull = event.also {
        // Replacing in place keeps the event's position, so a resent message stays where it was
        // written.
        change {
            val i = indexOfFirst { it.id == event.id }
            if (i < 0) add(event) else set(i, event)
            // A save always counts as a change, even when the new event equals the one it
            // replaces.
            true
        }
    }

    /**
     * Publishes only if something was removed, e.g. deleting an absent typing indicator publishes
     * nothing.
     */
    fun delete(id: String) = change { removeAll { it.id == id } }

    /**
     * Emptiness is checked before clearing, so clearing an empty store publishes nothing.
     */
    fun clear() = change { isNotEmpty().also { this.clear() } }

    /** Publishes the list only when [block] changed it. */
    private fun change(block: MutableList<EventFull>.() -> Boolean) = synchronized(this) {
        // A copy is published, so observers never see later changes to the list.
        if (events.block()) data.publish(events.toList())
    }
}
