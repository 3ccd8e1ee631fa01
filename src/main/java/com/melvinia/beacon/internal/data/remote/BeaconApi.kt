package com.melvinia.beacon.internal.data.remote

/** The SDK's remote service: help articles, conversations and chat. */
interface BeaconApi {

    // Articles

    // Conversations

    // Chat

}
