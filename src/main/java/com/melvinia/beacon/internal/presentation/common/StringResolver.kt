/*
 * Reads the texts the SDK shows from the UI module's string resources through the given context,
 * one method per text, so each call gives the text for the context's current configuration, such
 * as its locale.
 */
package com.melvinia.beacon.internal.presentation.common

import android.content.Context
import com.melvinia.beacon.ui.R

/** The texts the SDK shows. */
class StringResolver(private val context: Context) {

    fun ratingBarText(): String = context.getString(R.string.hs_beacon_rating_bar_text)

    fun feedbackText(): String = context.getString(R.string.hs_beacon_rating_feedback_text)

    fun chatEndedByUser(): String = context.getString(R.string.hs_beacon_chat_ended_by_user)

    fun helpBotGreeting(): String = context.getString(R.string.hs_beacon_chat_bot_greeting)

    fun helpBotAskEmail(): String = context.getString(R.string.hs_beacon_chat_bot_ask_email)

    fun helpBotInvalidEmail(): String = context.getString(R.string.hs_beacon_chat_bot_invalid_email)
}
