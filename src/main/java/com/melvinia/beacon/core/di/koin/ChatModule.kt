/*
 * Declares the chat bindings that beaconModule includes. The store, ChatState, mapper, bot,
 * repository, synchronizer, error handler and attachment helper are singles, so there is one chat
 * state and one event list per Koin application. The use cases are factories, built anew on each
 * request. singleOf and factoryOf take a constructor reference and fill its parameters by type, so
 * a new constructor parameter needs a matching binding here, in beaconModule, or in startBeacon's
 * Context.
 */
package com.melvinia.beacon.core.di.koin

import com.melvinia.beacon.core.data.chat.event.ChatEventMapper
import com.melvinia.beacon.core.data.chat.event.ChatEventRepository
import com.melvinia.beacon.core.domain.chat.ChatState
import com.melvinia.beacon.core.domain.chat.HelpBot
import com.melvinia.beacon.core.domain.usecase.attachment.DownloadAttachmentUseCase
import com.melvinia.beacon.core.domain.usecase.chat.ChatValidateEmailUseCase
import com.melvinia.beacon.core.domain.usecase.chat.CheckMaxAttachmentsUseCase
import com.melvinia.beacon.core.domain.usecase.chat.ClearChatNotificationUseCase
import com.melvinia.beacon.core.domain.usecase.chat.CreateChatUseCase
import com.melvinia.beacon.core.domain.usecase.chat.CustomerTypingUseCase
import com.melvinia.beacon.core.domain.usecase.chat.HelpBotTypingUseCase
import com.melvinia.beacon.core.domain.usecase.chat.InitChatUseCase
import com.melvinia.beacon.core.domain.usecase.chat.RemoveChatDataUseCase
import com.melvinia.beacon.core.domain.usecase.chat.SaveLineItemUseCase
import com.melvinia.beacon.core.domain.usecase.chat.SendAttachmentUseCase
import com.melvinia.beacon.core.domain.usecase.chat.SendChatMessageUseCase
import com.melvinia.beacon.core.domain.usecase.chat.UserEndsChatUseCase
import com.melvinia.beacon.internal.data.local.db.ChatEventDao
import com.melvinia.beacon.internal.data.realtime.ChatEventSynchronizerService
import com.melvinia.beacon.internal.data.remote.chat.ChatErrorHandler
import com.melvinia.beacon.internal.presentation.common.AttachmentHelper
import com.melvinia.beacon.internal.presentation.ui.chat.ChatReducer
import org.koin.core.module.dsl.factoryOf
import org.koin.core.module.dsl.singleOf
import org.koin.dsl.module

/** The chat's part of the SDK, included in the SDK's module; the store and ChatState live as long as the app. */
internal val chatModule = module {
    // One store is shared by the repository, the bot, the synchronizer and the use cases.
    // observeEvents hands out this store's LiveData, so every write reaches its observers.
    singleOf(::ChatEventDao)
    // One ChatState, so the id set by CreateChatUseCase is the same id the synchronizer filters
    // remote events by.
    singleOf(::ChatState)
    singleOf(::ChatEventMapper)
    singleOf(::HelpBot)
    singleOf(::ChatEventRepository)
    // As a single, start() and stop() act on the same instance.
    singleOf(::ChatEventSynchronizerService)
    singleOf(::ChatErrorHandler)
    singleOf(::AttachmentHelper)
    factoryOf(::InitChatUseCase)
    factoryOf(::CreateChatUseCase)
    factoryOf(::SendChatMessageUseCase)
    factoryOf(::SendAttachmentUseCase)
    factoryOf(::RemoveChatDataUseCase)
    factoryOf(::UserEndsChatUseCase)
    factoryOf(::CustomerTypingUseCase)
    factoryOf(::HelpBotTypingUseCase)
    factoryOf(::ChatValidateEmailUseCase)
    factoryOf(::CheckMaxAttachmentsUseCase)
    factoryOf(::ClearChatNotificationUseCase)
    factoryOf(::SaveLineItemUseCase)
    factoryOf(::DownloadAttachmentUseCase)
    // ChatReducer takes 23 arguments, each get() resolved by type in parameter order. The reducer
    // is new on each request, while its chat dependencies stay shared.
    factory {
        ChatReducer(
            get(), get(), get(), get(), get(), get(), get(), get(), get(), get(), get(), get(),
            get(), get(), get(), get(), get(), get(), get(), get(), get(), get(), get()
        )
    }
}
