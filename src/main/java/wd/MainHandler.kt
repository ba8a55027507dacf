package wd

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

@Suppress("NewApi")
public fun createHandler(looper: Looper, async: Boolean): Handler {
    return when {
        // createAsync is looked up by reflection.
        async -> Handler::class.java
                .getDeclaredMethod("createAsync", Looper::class.java)
                .invoke(null, looper) as Handler
        else -> Handler(looper)
    }
}
