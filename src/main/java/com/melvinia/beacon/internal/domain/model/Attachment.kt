package com.melvinia.beacon.internal.domain.model

import android.net.Uri

/** A file the user picked; [remoteId] is where the service serves it once uploaded. */
data class Attachment(
    val name: String,
    val type: String,
    val size: Long,
    val originalUri: String,
    val remoteId: String? = null
) {
    /**
     * Parsed again on each read, while [originalUri] stays a plain string that the data class
     * compares and copies.
     */
    val originalUriAsUri: Uri get() = Uri.parse(originalUri)
}

/** A picked file that can't be sent: too large, of a type not allowed, or unreadable. */
class AttachmentUploadException(message: String) : Exception(message)
