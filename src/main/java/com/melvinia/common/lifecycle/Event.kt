package com.melvinia.common.lifecycle

import android.os.Handler
import android.os.Looper
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer

/** A one-off value published through LiveData: its content is handed out once. */
class Event<out T>(private val content: T) {

    private var hasBeenHandled = false

    /**
     * Only the first caller gets the content; every call after that gets null.
     */
    fun getContentIfNotHandled(): T? =
        if (hasBeenHandled) null else content.also { hasBeenHandled = true }

    /**
     * Gives the content without marking it handled.
     */
    fun peekContent(): T = content
}

/** Calls [onEvent] once for each event, however often the LiveData is observed. */
class EventObserver<T>(private val onEvent: (T) -> Unit) : Observer<Event<T>> {
    override fun onChanged(value: Event<T>) {
        // A second observer of the same LiveData gets nothing for an event already handled.
        value.getContentIfNotHandled()?.let(onEvent)
    }
}

private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

/** Sets the value now on the main thread; from any other thread it is handed to the main thread in order. */
fun <T> MutableLiveData<T>.publish(value: T) {
    // Unlike LiveData.postValue, each value is posted on its own, so none are merged away.
    if (Looper.myLooper() == Looper.getMainLooper()) this.value = value else mainHandler.post { this.value = value }
}
