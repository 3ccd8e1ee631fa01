/*
 * Keeps the older screen pattern: a subclass implements reduce for each action and reports results
 * through setState, which remembers the latest state and publishes it as LiveData, and emitEvent,
 * which wraps a value in Event so an observer takes it once.
 */
package com.melvinia.beacon.internal.presentation.mvi.legacy

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.melvinia.common.lifecycle.Event
import com.melvinia.common.lifecycle.publish

interface Action

interface ViewState {
    /** Leaves the published state as it is. */
    object Unchanged : ViewState
}

interface ConversationAction : Action

sealed class ConversationViewState : ViewState {
    object Loading : ConversationViewState()
    object Idle : ConversationViewState()
    data class Error(val throwable: Throwable) : ConversationViewState()
}

/**
 * A screen's logic in the older style: actions in, a ViewState and one-off events out as LiveData.
 */
abstract class BaseBeaconViewStateReducer : DefaultLifecycleObserver {

    private val stateData = MutableLiveData<ViewState>()
    private val eventData = MutableLiveData<Event<Any>>()

    val state: LiveData<ViewState> get() = stateData
    val events: LiveData<Event<Any>> get() = eventData

    /**
     * Volatile so a reduce running off the main thread sees the latest state, while the LiveData
     * value itself is set on the main thread.
     */
    @Volatile
    private var current: ViewState? = null

    abstract fun reduce(action: Action, previousState: ViewState)

    /**
     * Before any state is set, actions are reduced against Unchanged.
     */
    fun reduce(action: Action) = reduce(action, currentState() ?: ViewState.Unchanged)

    fun currentState(): ViewState? = current

    protected fun setInitialState(state: ViewState) = setState(state)

    fun setState(state: ViewState) {
        // Unchanged is never stored or published, so currentState keeps the last real state.
        if (state == ViewState.Unchanged) return
        current = state
        stateData.publish(state)
    }

    protected fun emitEvent(event: Any) = eventData.publish(Event(event))

    protected fun setEvent(event: Any) = emitEvent(event)
}
