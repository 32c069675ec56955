// Stand-in for the reactive library's unique map entries.
package com.jetbrains.rd.util

import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.ViewableMap

/** Puts [value] under [key], which must be free, for as long as [lifetime] lives. */
fun <K : Any, V : Any> ViewableMap<K, V>.addUnique(lifetime: Lifetime, key: K, value: V) {
  require(this[key] == null) { "$key is taken" }
  put(key, value)
  lifetime.onTermination { remove(key) }
}
