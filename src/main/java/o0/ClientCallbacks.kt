/*
 * Declares two no-argument notifications, one for connecting and one for suspension.
 */
package o0

interface ClientCallbacks {
    fun onConnected()

    fun onConnectionSuspended()
}
