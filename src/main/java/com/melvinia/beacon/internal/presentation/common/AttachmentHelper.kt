package com.melvinia.beacon.internal.presentation.common

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import com.melvinia.beacon.internal.domain.model.Attachment
import com.melvinia.beacon.internal.domain.model.AttachmentUploadException

/** Turns a picked file into an attachment the chat can send. */
class AttachmentHelper(private val context: Context) {

    /** Reads the file's name, type and size; a file that can't be sent throws AttachmentUploadException. */
    fun create(uri: Uri): Attachment {
        val resolver = context.contentResolver
        val type = resolver.getType(uri).orEmpty()
        // Columns 0 and 1 follow this projection's order; use() closes the cursor; a null cursor
        // or an empty row throws.
        val attachment = resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null)
            ?.use { if (it.moveToFirst()) Attachment(it.getString(0), type, it.getLong(1), uri.toString()) else null }
            ?: throw AttachmentUploadException("Can't read $uri")
        // MAX_SIZE is 10 × 1024 × 1024 = 10,485,760 bytes, so a file of exactly that size passes.
        if (attachment.size > MAX_SIZE) throw AttachmentUploadException("${attachment.name} is larger than 10 MB")
        // A null type was turned into "", which matches no prefix and is refused.
        if (ALLOWED_TYPES.none { type.startsWith(it) }) throw AttachmentUploadException("$type files can't be sent")
        return attachment
    }

    companion object {
        const val MAX_SIZE = 10L * 1024 * 1024
        private val ALLOWED_TYPES = listOf("image/", "text/", "application/pdf")
    }
}
