/*
 * Wraps a fixed set of captured values as a two-argument function. Each call forwards the scope,
 * session, app and seven state holders to authContentLambda30, together with the call's two
 * arguments, and returns its result.
 */
package com.aldavia.app.auth

import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import com.aldavia.app.AldaViaApp
import com.aldavia.network.Session
import kotlinx.coroutines.CoroutineScope

internal class AuthHostLambda30(
    private val scope: CoroutineScope,
    private val session: Session,
    private val state: MutableState<*>,
    private val app: AldaViaApp,
    private val state1: MutableState<*>,
    private val state2: MutableState<*>,
    private val state3: MutableState<*>,
    private val state4: MutableState<*>,
    private val state5: MutableState<*>,
    private val state6: MutableState<*>
) : Function2<Any?, Any?, Any?> {
    override fun invoke(p1: Any?, p2: Any?): Any? {
        // The first argument may be null, but the second must be a non-null Int or the cast
        // throws.
        return authContentLambda30(
            scope,
            session,
            state,
            app,
            state1,
            state2,
            state3,
            state4,
            state5,
            state6,
            p1 as Composer?,
            p2 as Int
        )
    }
}
