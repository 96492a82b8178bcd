/*
 * Empty marker types for the settings that buildClient takes and the connection it returns.
 */
package b8

interface ClientSettings

interface ClientConnection
