/*
 * Empty marker types; the tests' listener implements both, along with ConnectionListener.
 */
package z7

interface ConnectionCallbacks

interface ConnectionFailedListener
