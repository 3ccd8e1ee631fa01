/*
 * Base for screen reducers: a subclass implements reduce for each action against the last posted
 * state, and reports through postState and postEvent, which publish to LiveData either at once or
 * from a coroutine on a given context. Effects are wrapped in Event so each is handled once.
 */
package com.melvinia.common.mvi

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.melvinia.common.lifecycle.Event
import com.melvinia.common.lifecycle.publish
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.coroutines.CoroutineContext

/**
 * A screen's logic: actions in, state and one-off effects out as LiveData.
 */
abstract class MviReducer<A, S, E>(protected val coroutineConfig: MviCoroutineConfig) : DefaultLifecycleObserver {

    abstract val initialState: S
    abstract val reducerName: String

    abstract fun reduce(action: A, previousState: S)

    private val stateData = MutableLiveData<S>()
    private val effectData = MutableLiveData<Event<E>>()

    val state: LiveData<S> get() = stateData
    val effects: LiveData<Event<E>> get() = effectData

    @Volatile
    private var last: S? = null

    /**
     * Before the first postState this is initialState.
     */
    val lastViewState: S
        get() = last ?: initialState

    fun reduce(action: A) = reduce(action, lastViewState)

    /** Without a context the state is published now; with one, it is published on that context. */
    fun postState(state: S, context: CoroutineContext? = null) {
        // The state is recorded before dispatch, so a reduce right after sees it even while
        // publishing is still pending on the given context.
        last = state
        dispatch(context) { stateData.publish(state) }
    }

    fun postEvent(effect: E, context: CoroutineContext? = null) =
        dispatch(context) { effectData.publish(Event(effect)) }

    private fun dispatch(context: CoroutineContext?, block: () -> Unit) {
        if (context == null) block() else CoroutineScope(context).launch { block() }
    }
}
