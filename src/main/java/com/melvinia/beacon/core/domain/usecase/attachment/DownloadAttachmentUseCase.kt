/*
 * Fetches a chat attachment's bytes by its remote id and writes them into a cache file, giving
 * back a file Uri. Any exception gives Failure, including an attachment that has no remote id.
 */
package com.melvinia.beacon.core.domain.usecase.attachment

import android.content.Context
import android.net.Uri
import com.melvinia.beacon.internal.data.remote.BeaconApi
import com.melvinia.beacon.internal.presentation.ui.chat.ChatModels
import timber.log.Timber
import java.io.File

/** Copies a chat attachment from the service into the app's cache. */
class DownloadAttachmentUseCase(private val api: BeaconApi, private val context: Context) {

    sealed class Result {
        data class Success(val uri: Uri) : Result()
        object Failure : Result()
    }

    operator fun invoke(attachment: ChatModels.AttachmentModel): Result = try {
        val id = checkNotNull(attachment.remoteId) { "${attachment.name} was never uploaded" }
        // Prefixing the remote id keeps two attachments with the same name in separate files. A
        // repeat download of one id rewrites the same file.
        val file = File(context.cacheDir, "$id-${attachment.name}").apply { writeBytes(api.chatAttachment(id)) }
        Result.Success(Uri.fromFile(file))
    } catch (e: Exception) {
        Timber.w(e, "Attachment ${attachment.name} unavailable")
        Result.Failure
    }
}
