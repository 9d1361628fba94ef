package provider

/**
 * The root of the value-supplier types; [Provider] adds the members.
 */
interface Producer<V>
