/*
 * Opens a URL in whichever app handles viewing it; invoke lets an instance be called just like
 * open.
 */
package com.melvinia.beacon.internal.presentation.common

import android.content.Context
import android.content.Intent
import android.net.Uri

/** Opens a URL outside the app. */
class ExternalLinkHandler(private val context: Context) {

    fun open(url: String) {
        // The new-task flag lets a context that is not an activity start the viewing activity.
        context.startActivity(
            Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }

    operator fun invoke(url: String) = open(url)
}
