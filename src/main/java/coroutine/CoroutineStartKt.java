package coroutine;

import kotlin.coroutines.Continuation;

import kotlinx.coroutines.internal.DispatchedContinuationKt;

import kotlin.coroutines.intrinsics.IntrinsicsKt;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

import kotlin.ResultKt;
import kotlin.Unit;

public final class CoroutineStartKt {
    /**
     * Never returns normally: it resumes continuation with e as a failure, then rethrows e without
     * a checked-exception declaration, so the caller also sees the error.
     */
    private static final void resumeWithException(Continuation<?> continuation, Throwable e) {
        try {
            continuation.resumeWith(ResultKt.createFailure(e));
            throw e;
        } catch (Throwable undeclared) {
            throw sneakyThrow(undeclared);
        }
    }

    public static final void startCoroutine(Continuation<? super Unit> block, Continuation<?> completion) {
        try {
            Continuation intercepted = IntrinsicsKt.intercepted(block);
            DispatchedContinuationKt.resumeCancellableWith(intercepted, Unit.INSTANCE, null);
        } catch (Throwable it) {
            // Any throwable raised while starting goes to completion first and is then rethrown by
            // resumeWithException.
            resumeWithException(completion, it);
        }
    }

    public static void startCoroutineCancellable$default(Function2 block, Object receiver, Continuation completion, Function1 onCancellation, int mask, Object ignored) {
        // Bit 4 of mask means onCancellation was omitted, so it defaults to null. Other mask bits
        // are ignored.
        if ((mask & 4) != 0) {
            onCancellation = null;
        }
        startCoroutineCancellable(block, receiver, completion, onCancellation);
    }

    public static final <R, T> void startCoroutineCancellable(Function2<? super R, ? super Continuation<? super T>, ? extends Object> block, R receiver, Continuation<? super T> completion, Function1<? super Throwable, Unit> onCancellation) {
        try {
            Continuation intercepted = IntrinsicsKt.intercepted(IntrinsicsKt.createCoroutineUnintercepted(block, receiver, completion));
            DispatchedContinuationKt.resumeCancellableWith(intercepted, Unit.INSTANCE, onCancellation);
        } catch (Throwable it) {
            resumeWithException(completion, it);
        }
    }

    // Throws any throwable without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is erased at runtime, so the original throwable propagates unchanged whatever T
        // is.
        throw (T) thrown;
    }
}
