/*
 * Checks under Robolectric that the SDK's Koin is ready once the app starts and that calling
 * startBeacon again gives a new API instance.
 */
package com.main

import com.melvinia.beacon.core.di.koin.startBeacon
import com.melvinia.beacon.internal.data.remote.BeaconApi
import com.melvinia.beacon.internal.data.remote.InMemoryBeaconApi
import com.melvinia.beacon.internal.presentation.ui.article.ArticleReducer
import com.melvinia.beacon.internal.presentation.ui.chat.ChatReducer
import com.melvinia.beacon.internal.presentation.ui.conversation.ConversationReducer
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BeaconStartTest {

    @Test
    fun theSdkStartsWithTheAppAndHandsOutItsReducers() {
        val koin = beaconKoin()
        val api = koin.get<BeaconApi>()
        // Before startBeacon is called, the API is the in-memory one.
        assertTrue(api is InMemoryBeaconApi)
        koin.get<ArticleReducer>()
        koin.get<ConversationReducer>()
        // ChatReducer is resolved anew on each get, so two gets give different instances.
        assertNotSame(koin.get<ChatReducer>(), koin.get<ChatReducer>())
        startBeacon(app())
        // startBeacon replaces the API binding: the instance got before is not the one got after.
        assertNotSame(api, beaconKoin().get<BeaconApi>())
        beaconKoin().get<ChatReducer>()
    }
}
