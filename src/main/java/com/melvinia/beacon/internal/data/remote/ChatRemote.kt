package com.melvinia.beacon.internal.data.remote

import com.melvinia.beacon.internal.domain.model.BeaconAgent

/** What the service's realtime channel tells about a chat. End reasons are ChatStateReason names. */
sealed class ChatRemoteEvent {
    data class AgentAssigned(val agent: BeaconAgent) : ChatRemoteEvent()
    /**
     * [agent] is null when the event names no agent.
     */
    data class AgentMessage(val id: String, val agent: BeaconAgent?, val text: String) : ChatRemoteEvent()
    object AgentLeft : ChatRemoteEvent()
    /**
     * [reason] is kept as text and is not parsed here.
     */
    data class Ended(val reason: String) : ChatRemoteEvent()
}
