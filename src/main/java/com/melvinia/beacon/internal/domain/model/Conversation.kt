package com.melvinia.beacon.internal.domain.model

import java.util.Date

/** A person in a conversation: an agent, or the user when [isSelf]. */
data class BeaconAgent(
    val id: String,
    val name: String,
    val initials: String,
    val image: String? = null,
    val isSelf: Boolean = false
)

/**
 * [id] is what threadAttachment takes to fetch the file's bytes.
 */
data class BeaconAttachment(val id: String, val filename: String)

/**
 * A CHAT thread is the kind that carries a Transcript.
 */
enum class ConversationType { MESSAGE, CHAT }

/** One thread of a conversation; a chat thread carries its [transcript]. */
data class ConversationThread(
    val id: String,
    val type: ConversationType,
    val body: String,
    val createdAt: Date,
    val createdBy: BeaconAgent?,
    val customerViewed: Boolean = false,
    val attachments: List<BeaconAttachment> = emptyList(),
    val transcript: Transcript? = null
) {
    /**
     * [agents] lists everyone who wrote in the transcript's events.
     */
    data class Transcript(val events: List<TranscriptEvent>, val agents: List<BeaconAgent>)
}

data class TranscriptEvent(
    val author: BeaconAgent,
    val body: String,
    val createdAt: Date,
    val attachments: List<BeaconAttachment> = emptyList()
)

/**
 * [id] may be null, so it can't be relied on to look the thread up.
 */
data class ConversationThreadPreviewApi(val id: String?, val preview: String, val createdAt: Date, val createdBy: BeaconAgent?)

/** A conversation with its first page of [threads], newest first, out of [threadCount]. */
data class ConversationApi(
    val id: String,
    val subject: String?,
    val threads: List<ConversationThread>,
    val threadCount: Int,
    val firstThread: ConversationThreadPreviewApi,
    val linkedArticleIds: Map<String, String>
)

data class ThreadInfo(val id: String, val date: String)

/** Page [page] (from 1) of [pages]. */
data class Page<T>(val items: List<T>, val page: Int, val pages: Int) {
    object Utils {
        /**
         * Counts, not page numbers: a total of 45 with 20 loaded gives true, and 45 loaded gives
         * false.
         */
        fun hasMorePages(total: Int, loaded: Int) = loaded < total
    }
}
