/*
 * Its key is CoroutineExceptionHandler, so in a combined context it replaces any handler added
 * before it.
 */
package am.mediastre.mediastreamplatformsdkandroid

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineExceptionHandler

/**
 * When installed in a coroutine context, this receives uncaught exceptions. The body is empty, so
 * they are neither logged nor rethrown.
 */
class SilentExceptionHandler : AbstractCoroutineContextElement(CoroutineExceptionHandler),
    CoroutineExceptionHandler {
    override fun handleException(context: CoroutineContext, exception: Throwable) {
    }
}
