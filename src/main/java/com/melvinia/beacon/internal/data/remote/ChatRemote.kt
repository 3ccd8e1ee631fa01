package com.melvinia.beacon.internal.data.remote

/** An agent as the service describes one. */
data class ChatAgent(val id: String, val name: String?)

/** What the service's realtime channel tells about a chat. End reasons are ChatStateReason names. */
sealed class ChatRemoteEvent {
    data class AgentAssigned(val agent: ChatAgent) : ChatRemoteEvent()
    data class AgentMessage(val id: String, val agent: ChatAgent?, val text: String) : ChatRemoteEvent()
    object AgentLeft : ChatRemoteEvent()
    data class Ended(val reason: String) : ChatRemoteEvent()
}
