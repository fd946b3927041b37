/*
 * Wraps an untyped renderer object and adds no behaviour of its own.
 */
package bridges

class RendererBridge(val renderer: Any)
