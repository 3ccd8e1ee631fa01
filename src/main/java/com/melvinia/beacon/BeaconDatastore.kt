package com.melvinia.beacon

/**
 * The SDK's settings and the user's identity, set by whoever configures the SDK. The defaults
 * are those of an SDK with messaging and chat on.
 */
class BeaconDatastore {
    var messagingEnabled = true
    var overrideMessagingEnabled = true
    var enablePreviousMessages = true
    var email: String? = null
    val contactFormOptions = ContactFormOptions()
    val chatConfig = ChatConfig()

    /** Reply drafts the user keeps, by conversation id. */
    val conversationDrafts = mutableMapOf<String, String>()

    /**
     * A null email counts as none, and so does a blank one made only of spaces.
     */
    fun userHasEmail() = !email.isNullOrBlank()

    class ContactFormOptions(var allowAttachments: Boolean = true)

    class ChatConfig(var emailTranscriptEnabled: Boolean = true)
}
