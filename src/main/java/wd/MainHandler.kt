/*
 * Builds the main-thread coroutine dispatcher on an asynchronous Handler, whose messages are not
 * held behind sync barriers. createHandler chooses how to make that Handler by API level.
 * mainDispatcher wraps the main looper's handler and is null if building it throws.
 */
package wd

import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Choreographer
import kotlinx.coroutines.android.HandlerContext
import kotlinx.coroutines.android.HandlerDispatcher

@Volatile
private var choreographer: Choreographer? = null

@Suppress("EXPERIMENTAL_API_USAGE")
@JvmField
public val mainDispatcher: HandlerDispatcher? = runCatching { HandlerContext(createHandler(Looper.getMainLooper(), true)) }.getOrNull()

/**
 * With async false, a plain Handler is returned. The API 28 reflection branch has no runCatching,
 * so a failure there reaches the caller.
 */
@Suppress("NewApi")
public fun createHandler(looper: Looper, async: Boolean): Handler {
    return when {
        // createAsync (API 28) is looked up by reflection.
        async && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P -> Handler::class.java
                .getDeclaredMethod("createAsync", Looper::class.java)
                .invoke(null, looper) as Handler
        // Before it, the hidden async constructor, or a plain Handler where there is none.
        async -> runCatching {
            Handler::class.java
                .getDeclaredConstructor(Looper::class.java, Handler.Callback::class.java, Boolean::class.javaPrimitiveType)
                .newInstance(looper, null, true)
        }.getOrElse { Handler(looper) }
        else -> Handler(looper)
    }
}
