/*
 * Formats a date as a medium-length date, without the time, in the default locale.
 */
package com.melvinia.beacon.internal.presentation.extensions

import java.text.DateFormat
import java.util.Date

fun Date.formatForConversationTitle(): String = DateFormat.getDateInstance(DateFormat.MEDIUM).format(this)
