package com.melvinia.beacon.core.domain.usecase.attachment

import android.content.Context
import com.melvinia.beacon.internal.data.remote.BeaconApi
import com.melvinia.beacon.internal.domain.model.BeaconAttachment
import java.io.File

/** Fetches a thread's attachment into the app's cache and gives the file. */
class DownloadThreadAttachmentUseCase(private val context: Context, private val api: BeaconApi) {
    /**
     * The file is named by the attachment's filename alone, so a later attachment with the same
     * name overwrites it. Errors propagate to the caller.
     */
    suspend operator fun invoke(threadId: String, attachment: BeaconAttachment): File =
        File(context.cacheDir, attachment.filename).apply { writeBytes(api.threadAttachment(threadId, attachment.id)) }
}
