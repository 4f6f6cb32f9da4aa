// Stand-in for the platform library ev.mana.core (sign-in is not rebuilt): the states of a sign-in.
package ev.mana.core.auth

/** Where the sign-in stands. */
sealed interface AuthStatus {
    data object SignedOut : AuthStatus
    data class SignedIn(val email: String) : AuthStatus
    data class Failed(val error: Throwable) : AuthStatus
    data object TwoFactorRequired : AuthStatus
}
