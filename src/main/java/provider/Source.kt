package provider

/**
 * A Producer of V that adds no members of its own.
 */
interface Source<V> : Producer<V>
