/*
 * Runs one of three actions on `target`, chosen by `kind`: cancel a Future without interrupting
 * it, call a no-argument function, or cut the `input` IntRange out of a CharSequence.
 */
package functions

import java.util.concurrent.Future

internal class ActionFunction(private val kind: Int, private val target: Any) : (Any?) -> Any? {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(input: Any?): Any? =
        when (kind) {
            0 -> {
                val future = target as Future<*>
                future.cancel(false)
                Unit
            }
            1 -> {
                val action = target as () -> Any?
                action.invoke()
            }
            else -> {
                val range = input as IntRange
                val source = target as CharSequence
                source.substring(range)
            }
        }
}
