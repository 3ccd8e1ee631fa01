package com.melvinia.beacon.core.domain.chat

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.melvinia.beacon.internal.data.local.db.ChatEventDao
import com.melvinia.beacon.internal.data.local.db.ChatEventDao.Author
import com.melvinia.beacon.internal.data.local.db.ChatEventDao.EventFull
import com.melvinia.beacon.internal.domain.model.BeaconAgent
import com.melvinia.beacon.internal.presentation.common.StringResolver
import com.melvinia.common.lifecycle.publish
import java.util.concurrent.CopyOnWriteArrayList

/** The current chat (its id, its agent and, once it ended, why) and the updates the chat screen acts on. */
class ChatState {

    sealed class ChatStateUpdate {
        object HelpBotStarted : ChatStateUpdate()
        object HelpBotEnded : ChatStateUpdate()
        object MissingEmail : ChatStateUpdate()
        data class AgentAssigned(val agent: BeaconAgent) : ChatStateUpdate()
        object AgentLeft : ChatStateUpdate()
        data class Unrecoverable(val throwable: Throwable) : ChatStateUpdate()
        object ChatCleared : ChatStateUpdate()
    }

    enum class ChatStateReason { STALE_UNASSIGNED, USER_END_CHAT_UNASSIGNED, USER_END_CHAT, AGENT_END_CHAT }

    @Volatile
    var chatId: String? = null
        private set

    @Volatile
    var agent: BeaconAgent? = null

    @Volatile
    var endedReason: ChatStateReason? = null

    /**
     * Copy-on-write, so post can iterate while another thread subscribes.
     */
    private val feeds = CopyOnWriteArrayList<MutableLiveData<ChatStateUpdate>>()

    /**
     * An ended chat keeps its id. Senders stop here, while the synchronizer, which compares
     * chatId, still takes the chat's events.
     */
    fun activeChatId(): String? = chatId.takeIf { endedReason == null }

    fun isActive() = activeChatId() != null

    /**
     * Starting a chat drops the agent and end reason of any earlier one.
     */
    fun start(id: String) {
        chatId = id
        agent = null
        endedReason = null
    }

    /** Forgets the chat; true when there was one. */
    fun clear(): Boolean = (chatId != null).also {
        chatId = null
        agent = null
        endedReason = null
    }

    /** Each caller gets a feed of its own, so a screen opened later is not handed an earlier update. */
    fun updates(): LiveData<ChatStateUpdate> = MutableLiveData<ChatStateUpdate>().also { feeds += it }

    /**
     * Each feed gets the update, in the order the feeds were subscribed.
     */
    fun post(update: ChatStateUpdate) = feeds.forEach { it.publish(update) }
}

/** The bot that talks to the user until an agent comes; its lines are chat events. */
class HelpBot(private val dao: ChatEventDao, private val strings: StringResolver) {

    fun start() = say(strings.helpBotGreeting())

    /**
     * Only the typing indicator goes. The bot's lines stay.
     */
    fun stop() = dao.delete(TYPING_ID)

    fun missingEmail() = say(strings.helpBotAskEmail())

    /** Asks again after an invalid email. */
    fun restart() = say(strings.helpBotInvalidEmail())

    private fun say(text: String) {
        // Each line takes a new random id, so every call adds a line instead of replacing one.
        dao.save(EventFull(author = Author.BOT, body = text))
    }

    companion object {
        const val TYPING_ID = "help-bot-typing"
    }
}
