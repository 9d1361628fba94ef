package provider

/**
 * Implementers supply both get() and invoke(), acting as a Source and as a function.
 */
interface Provider<V> : Source<V>, () -> V {
   fun get(): V
}
