package com.melvinia.beacon.internal.data.remote.chat

import timber.log.Timber
import java.io.IOException

/** Where a chat event stands: SUBJECT is written before the chat exists and sent when it is created. */
enum class ChatEventStatus { SUBJECT, SENDING, SENT, FAILED }

/**
 * Decides whether a failed chat creation may be tried again or must end the chat.
 */
class ChatErrorHandler {

    /** Not reaching the service leaves the chat open, so sending again retries; any other error ends it. */
    fun handleChatCreationError(throwable: Throwable, onUnrecoverable: (Throwable) -> Unit) {
        // Only an IOException is logged and dropped; every other throwable goes to
        // [onUnrecoverable].
        if (throwable is IOException) Timber.w(throwable, "Chat not created yet") else onUnrecoverable(throwable)
    }
}
