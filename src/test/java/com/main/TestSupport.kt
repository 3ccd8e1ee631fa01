package com.main

import android.os.Looper
import org.robolectric.RuntimeEnvironment
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.melvinia.beacon.core.di.koin.KoinOwner
import org.koin.core.Koin
import org.robolectric.Shadows.shadowOf

/** The app Robolectric started from the manifest, as a phone would. */
fun app(): MainApplication = RuntimeEnvironment.getApplication() as MainApplication

/** Plays React Native's part: creates every native module of the app's packages. */
fun nativeModules(): List<NativeModule> {
    // A new context on each call, so every call builds fresh module instances.
    val context = ReactApplicationContext(app())
    return app().packages.flatMap { it.createNativeModules(context) }
}

/** The SDK's own Koin, as the SDK's screens reach it. */
fun beaconKoin(): Koin = object : KoinOwner {}.getKoin()

/** Runs the main looper until [done] holds, while background work goes on. */
fun awaitUntil(done: () -> Boolean) {
    // Five seconds in all, checked after each pass.
    val end = System.currentTimeMillis() + 5000
    while (true) {
        // Runs what has been posted to the main thread, including the values publish hands over
        // from other threads.
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        check(System.currentTimeMillis() < end) { "timed out" }
        // Gives background threads time to finish before the next pass.
        Thread.sleep(5)
    }
}
