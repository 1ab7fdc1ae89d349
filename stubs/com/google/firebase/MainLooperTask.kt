// Helper of the Firebase stand-ins in stubs/: a Task whose work runs, and which completes, on the main looper.
package com.google.firebase

import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource

internal fun <T> mainLooperTask(work: () -> T?): Task<T> {
    val source = TaskCompletionSource<T>()
    Handler(Looper.getMainLooper()).post {
        try {
            source.setResult(work())
        } catch (e: Exception) {
            source.setException(e)
        }
    }
    return source.task
}
