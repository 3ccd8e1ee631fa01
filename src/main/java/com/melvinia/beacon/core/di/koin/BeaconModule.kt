/*
 * Declares the Koin bindings for the SDK's article and conversation parts, then pulls in
 * chatModule. The singles are the string resolver, datastore, link handler, in-memory API and
 * coroutine config, so everyone in the SDK's Koin application shares one of each. Use cases and
 * reducers are factories, so each request builds a new one. Each get() is filled by type from
 * these bindings, chatModule, or the Context binding that startBeacon adds.
 */
package com.melvinia.beacon.core.di.koin

import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.core.domain.usecase.article.GetArticleDetailsUseCase
import com.melvinia.beacon.core.domain.usecase.article.RateArticleUseCase
import com.melvinia.beacon.core.domain.usecase.attachment.DownloadThreadAttachmentUseCase
import com.melvinia.beacon.core.domain.usecase.conversation.ClearConversationNotificationUseCase
import com.melvinia.beacon.core.domain.usecase.conversation.GetConversationThreadsUseCase
import com.melvinia.beacon.core.domain.usecase.conversation.GetConversationUseCase
import com.melvinia.beacon.core.domain.usecase.conversation.MarkConversationThreadAsReadUseCase
import com.melvinia.beacon.internal.data.remote.BeaconApi
import com.melvinia.beacon.internal.data.remote.InMemoryBeaconApi
import com.melvinia.beacon.internal.presentation.common.ExternalLinkHandler
import com.melvinia.beacon.internal.presentation.common.StringResolver
import com.melvinia.beacon.internal.presentation.ui.article.ArticleReducer
import com.melvinia.beacon.internal.presentation.ui.conversation.ConversationReducer
import com.melvinia.common.mvi.MviCoroutineConfig
import org.koin.dsl.module

/** Creates every SDK class the program needs; reducers are new for each screen. */
internal val beaconModule = module {
    single { StringResolver(get()) }
    // There is one datastore for the Koin application's life, so an email or setting written to it
    // is also seen by the chat use cases.
    single { BeaconDatastore() }
    single { ExternalLinkHandler(get()) }
    // Every class that asks for BeaconApi, chat ones included, shares this one in-memory instance.
    single<BeaconApi> { InMemoryBeaconApi() }
    single { MviCoroutineConfig() }

    // Articles
    factory { GetArticleDetailsUseCase(get()) }
    factory { RateArticleUseCase(get()) }
    factory { ArticleReducer(get(), get(), get(), get()) }

    // Conversations
    factory { GetConversationUseCase(get(), get()) }
    factory { GetConversationThreadsUseCase(get()) }
    factory { MarkConversationThreadAsReadUseCase(get()) }
    factory { ClearConversationNotificationUseCase(get()) }
    factory { DownloadThreadAttachmentUseCase(get(), get()) }
    // The six get() calls resolve by type in the order of ConversationReducer's constructor
    // parameters. Changing that constructor means changing the count here.
    factory { ConversationReducer(get(), get(), get(), get(), get(), get()) }

    // Chat
    includes(chatModule)

}
