/*
 * Adapts a Kotlin lambda into a LiveData Observer whose equality and hash follow the wrapped
 * lambda, so two wrappers of one lambda compare equal.
 */
package kz.solvador.todo

import androidx.lifecycle.Observer
import kotlin.Function
import kotlin.jvm.internal.FunctionAdapter

internal class FunctionObserver<T>(private val function: (T) -> Unit) : Observer<T>, FunctionAdapter {
    override fun onChanged(value: T) { function(value) }

    /**
     * Matches any Observer that is also a FunctionAdapter with an equal function delegate.
     */
    override fun equals(other: Any?): Boolean =
            other is Observer<*> && other is FunctionAdapter &&
                    functionDelegate == other.functionDelegate

    override fun getFunctionDelegate(): Function<*> = function
    /**
     * Derived from the same delegate as equals, keeping hashing consistent with equality.
     */
    override fun hashCode(): Int = functionDelegate.hashCode()
}
