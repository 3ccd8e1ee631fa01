// Stand-in for the SDK's remote service (help articles, conversations, chat), a server that can't
// be had here. It does the server's work in memory on what it is given, and lets a caller play the
// other side: publish articles and conversations, assign an agent, send an agent's message, end a chat.
package com.melvinia.beacon.internal.data.remote

import java.io.IOException

class InMemoryBeaconApi : BeaconApi {

    /** While true, every call fails as it would with the service out of reach. */
    @Volatile
    var unreachable = false

    private fun <T> serve(work: () -> T): T = synchronized(this) {
        if (unreachable) throw IOException("service unreachable")
        work()
    }

    // Articles

    // Conversations

    // Chat

}
