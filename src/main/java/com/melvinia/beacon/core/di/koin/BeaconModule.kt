package com.melvinia.beacon.core.di.koin

import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.internal.data.remote.BeaconApi
import com.melvinia.beacon.internal.data.remote.InMemoryBeaconApi
import com.melvinia.beacon.internal.presentation.common.ExternalLinkHandler
import com.melvinia.beacon.internal.presentation.common.StringResolver
import com.melvinia.common.mvi.MviCoroutineConfig
import org.koin.dsl.module

/** Creates every SDK class the program needs; reducers are new for each screen. */
internal val beaconModule = module {
    single { StringResolver(get()) }
    single { BeaconDatastore() }
    single { ExternalLinkHandler(get()) }
    single<BeaconApi> { InMemoryBeaconApi() }
    single { MviCoroutineConfig() }

    // Articles

    // Conversations

    // Chat
    includes(chatModule)

}
