/*
 * An Exception subclass that carries only a message, without a cause.
 */
package tcf

class PlSdkInitException(message: String) : Exception(message)
