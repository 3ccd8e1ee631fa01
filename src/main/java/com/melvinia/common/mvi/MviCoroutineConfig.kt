/*
 * Carries the coroutine contexts reducers run work on, by default the main and IO dispatchers,
 * which the constructor can replace, for example with a test dispatcher.
 */
package com.melvinia.common.mvi

import kotlinx.coroutines.Dispatchers
import kotlin.coroutines.CoroutineContext

class MviCoroutineConfig(val dispatcherProvider: DispatcherProvider = DispatcherProvider()) {

    class DispatcherProvider(
        private val main: CoroutineContext = Dispatchers.Main,
        private val io: CoroutineContext = Dispatchers.IO
    ) {
        fun main(): CoroutineContext = main
        fun io(): CoroutineContext = io
    }
}
