/*
 * An exception for failed image encoding that carries a message and a cause.
 */
package encoding

class EncodeException(message: String?, cause: Throwable?) : Exception(message, cause)
