package com.melvinia.beacon.core.di.koin

import android.content.Context
import org.koin.core.Koin
import org.koin.core.KoinApplication
import org.koin.core.component.KoinComponent
import org.koin.dsl.koinApplication
import org.koin.dsl.module

/** Reaches the SDK's own Koin application, kept apart from any Koin the host app runs. */
interface KoinOwner : KoinComponent {
    /**
     * Throws until startBeacon has run, instead of falling back to a global Koin.
     */
    override fun getKoin(): Koin = checkNotNull(beaconKoin) { "The SDK is not started" }.koin
}

/**
 * Volatile, so a thread resolving dependencies sees the application that startBeacon set last.
 */
@Volatile
private var beaconKoin: KoinApplication? = null

/** Starts the SDK's Koin application on the application context, replacing an earlier one. */
fun startBeacon(context: Context) {
    val appContext = context.applicationContext
    // The earlier application is closed first, so its singles do not stay alive next to the new
    // ones.
    beaconKoin?.close()
    beaconKoin = koinApplication {
        // Only the application context is kept, so an Activity passed in is not held for the app's
        // life.
        modules(module { single<Context> { appContext } }, beaconModule)
    }
}
