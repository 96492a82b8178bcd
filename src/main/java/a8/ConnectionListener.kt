/*
 * An empty marker type that buildClient takes for both of its listener arguments.
 */
package a8

interface ConnectionListener
