/*
 * Delivers a finished task's result to its continuation, either by handing the task to the
 * delegate's dispatcher or by resuming it on the current thread. dispatch picks the route. The
 * task itself is queued as a Runnable when a dispatcher is needed and the modes agree, and
 * runUnconfinedEventLoop handles it when no dispatch is needed. resume turns the taken state into
 * a Result, and in undispatched mode it sets and restores the continuation's thread context around
 * resumeWith.
 */
package vd

import kotlin.coroutines.Continuation
import kotlinx.coroutines.*
import kotlinx.coroutines.internal.DispatchedContinuation
import kotlinx.coroutines.internal.NO_THREAD_ELEMENTS
import kotlinx.coroutines.internal.restoreThreadContext
import kotlinx.coroutines.internal.updateThreadContext

internal fun <T> DispatchedTask<T>.dispatch(mode: Int) {
    val delegate = this.delegate
    val undispatched = mode == MODE_UNDISPATCHED
    // For example, mode MODE_CANCELLABLE with resumeMode MODE_CANCELLABLE_REUSABLE counts as
    // cancellable on both sides, so the direct route is taken.
    if (!undispatched && delegate is DispatchedContinuation<*> && mode.isCancellableMode == resumeMode.isCancellableMode) {
        // dispatch directly using this instance's Runnable implementation
        val dispatcher = delegate.dispatcher
        val context = delegate.context
        if (dispatcher.isDispatchNeeded(context)) {
            dispatcher.dispatch(context, this)
        } else {
            runUnconfinedEventLoop()
        }
    } else {
        // undispatched mode, another kind of delegate or a different cancellable mode: resume in place
        resume(delegate, undispatched)
    }
}

/**
 * The reusable mode counts as cancellable too.
 */
internal inline val Int.isCancellableMode get() = this == MODE_CANCELLABLE || this == MODE_CANCELLABLE_REUSABLE

internal inline val Int.isReusableMode get() = this == MODE_CANCELLABLE_REUSABLE

@Suppress("UNCHECKED_CAST")
internal fun <T> DispatchedTask<T>.resume(delegate: Continuation<T>, useMode: Boolean) {
    val state = takeState()
    val exception = getExceptionalResult(state)
    val result = if (exception != null) Result.failure(exception) else Result.success(getSuccessfulResult<T>(state))
    if (useMode) {
        val dispatchedContinuation = (delegate as DispatchedContinuation<T>)
        val continuation = dispatchedContinuation.continuation
        val context = continuation.context
        val oldValue = updateThreadContext(context, dispatchedContinuation.countOrElement)
        // An undispatched completion is recorded only when thread elements were installed. The
        // finally block then restores the old context unless that completion takes over clearing
        // it.
        val undispatchedCompletion = if (oldValue !== NO_THREAD_ELEMENTS) {
            continuation.updateUndispatchedCompletion(context, oldValue)
        } else null
        try {
            continuation.resumeWith(result)
        } finally {
            if (undispatchedCompletion == null || undispatchedCompletion.clearThreadContext()) {
                restoreThreadContext(context, oldValue)
            }
        }
    } else {
        delegate.resumeWith(result)
    }
}

private fun DispatchedTask<*>.runUnconfinedEventLoop() {
    val eventLoop = ThreadLocalEventLoop.eventLoop
    if (eventLoop.isUnconfinedLoopActive) {
        // Unconfined loop is already active -- queue the task on it
        eventLoop.dispatchUnconfined(this)
    } else {
        // Was not active -- run event loop until all unconfined tasks are executed
        eventLoop.incrementUseCount(unconfined = true)
        // Raising the use count marks the unconfined loop active, so tasks queued during resume
        // are added to this loop and drained in order here.
        try {
            resume(delegate, true)
            while (true) {
                if (!eventLoop.processUnconfinedEvent()) break
            }
        } catch (e: Throwable) {
            // Any throwable from this task or a queued one goes to handleFatalException instead of
            // reaching the caller.
            handleFatalException(e, null)
        } finally {
            eventLoop.decrementUseCount(unconfined = true)
        }
    }
}
