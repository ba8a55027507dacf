package coroutine;

import bd.d_2;

import be.k_2;

import cd.b_2;

import jd.l_2;
import jd.p_2;

import xc.m_2;
import xc.n_2;
import xc.t_2;

public final class CoroutineStartKt {
    /**
     * Never returns normally: it resumes continuation with e as a failure, then rethrows e without
     * a checked-exception declaration, so the caller also sees the error.
     */
    private static final void resumeWithException(d_2<?> continuation, Throwable e) {
        try {
            m_2.a_2 companion = m_2.b;
            continuation.resumeWith(m_2.b(n_2.a(e)));
            throw e;
        } catch (Throwable undeclared) {
            throw sneakyThrow(undeclared);
        }
    }

    public static final void startCoroutine(d_2<? super t_2> block, d_2<?> completion) {
        try {
            d_2 unintercepted = b_2.b(block);
            m_2.a_2 companion = m_2.b;
            Object result = m_2.b(t_2.a);
            k_2.c(unintercepted, result, null, 2, null);
        } catch (Throwable it) {
            // Any throwable raised while starting goes to completion first and is then rethrown by
            // resumeWithException.
            resumeWithException(completion, it);
        }
    }

    public static void startCoroutineCancellable$default(p_2 block, Object receiver, d_2 completion, l_2 onCancellation, int mask, Object ignored) {
        // Bit 4 of mask means onCancellation was omitted, so it defaults to null. Other mask bits
        // are ignored.
        if ((mask & 4) != 0) {
            onCancellation = null;
        }
        startCoroutineCancellable(block, receiver, completion, onCancellation);
    }

    public static final <R, T> void startCoroutineCancellable(p_2<? super R, ? super d_2<? super T>, ? extends Object> startCoroutineCancellable, R receiver, d_2<? super T> completion, l_2<? super Throwable, t_2> onCancellation) {
        try {
            d_2 intercepted = b_2.b(b_2.a(startCoroutineCancellable, receiver, completion));
            m_2.a_2 companion = m_2.b;
            Object result = m_2.b(t_2.a);
            k_2.b(intercepted, result, onCancellation);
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
