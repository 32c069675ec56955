// Stand-in for the reactive protocol library's signals and properties: advisers are called on fire and on change while their lifetime lives.
package com.jetbrains.rd.util.reactive

import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isAlive
import java.util.concurrent.CopyOnWriteArrayList

interface ISource<out T> {
  fun advise(lifetime: Lifetime, handler: (T) -> Unit)
}

interface ISignal<T> : ISource<T> {
  fun fire(value: T)
}

open class Signal<T> : ISignal<T> {
  private val handlers = CopyOnWriteArrayList<(T) -> Unit>()

  override fun fire(value: T) = handlers.forEach { it(value) }

  override fun advise(lifetime: Lifetime, handler: (T) -> Unit) {
    if (!lifetime.isAlive) return
    handlers.add(handler)
    lifetime.onTermination { handlers.remove(handler) }
  }
}

fun ISignal<Unit>.fire() = fire(Unit)

interface IPropertyView<out T> : ISource<T> {
  val value: T
}

/** Holds a value; an adviser gets the current value at once, then each new one. */
open class Property<T>(initial: T) : IPropertyView<T> {
  private val changes = Signal<T>()

  /** The new values, without the current one. */
  val change: ISource<T> get() = changes

  @Volatile
  override var value: T = initial
    set(newValue) {
      if (field == newValue) return
      field = newValue
      changes.fire(newValue)
    }

  fun set(newValue: T) {
    value = newValue
  }

  override fun advise(lifetime: Lifetime, handler: (T) -> Unit) {
    if (!lifetime.isAlive) return
    changes.advise(lifetime, handler)
    handler(value)
  }
}

enum class AddRemove { Add, Remove }

interface IViewableList<T> : List<T> {
  /** Calls [handler] for each element already there, then for each one added or removed. */
  fun adviseAddRemove(lifetime: Lifetime, handler: (AddRemove, Int, T) -> Unit)
}

class ViewableList<T> private constructor(private val list: MutableList<T>) : IViewableList<T>, MutableList<T> by list {
  constructor() : this(ArrayList())

  private val changes = Signal<Triple<AddRemove, Int, T>>()

  override fun adviseAddRemove(lifetime: Lifetime, handler: (AddRemove, Int, T) -> Unit) {
    list.toList().forEachIndexed { index, element -> handler(AddRemove.Add, index, element) }
    changes.advise(lifetime) { (op, index, element) -> handler(op, index, element) }
  }

  override fun add(element: T): Boolean {
    add(size, element)
    return true
  }

  override fun add(index: Int, element: T) {
    list.add(index, element)
    changes.fire(Triple(AddRemove.Add, index, element))
  }

  override fun removeAt(index: Int): T = list.removeAt(index).also { changes.fire(Triple(AddRemove.Remove, index, it)) }

  override fun remove(element: T): Boolean {
    val index = indexOf(element)
    if (index < 0) return false
    removeAt(index)
    return true
  }
}

/** Runs queued actions on its own thread. */
interface IScheduler {
  fun queue(action: () -> Unit)
}

/** Calls [handler] for each non-null value, with a lifetime that ends when the value changes. */
fun <T : Any> IPropertyView<T?>.viewNotNull(lifetime: Lifetime, handler: (Lifetime, T) -> Unit) {
  var current: com.jetbrains.rd.util.lifetime.LifetimeDefinition? = null
  advise(lifetime) { value ->
    current?.terminate()
    current = value?.let { lifetime.createNested().also { nested -> handler(nested, it) } }
  }
}

/** A view of this property's value through [transform], following its changes. */
fun <T, R> IPropertyView<T>.map(transform: (T) -> R): IPropertyView<R> = object : IPropertyView<R> {
  override val value: R get() = transform(this@map.value)
  override fun advise(lifetime: Lifetime, handler: (R) -> Unit) = this@map.advise(lifetime) { handler(transform(it)) }
}

fun <T : Any> IPropertyView<T?>.valueOrDefault(default: T): T = value ?: default

/** A map whose advisers hear of each entry added and removed. */
class ViewableMap<K : Any, V : Any> {
  private val map = java.util.concurrent.ConcurrentHashMap<K, V>()
  private val changes = Signal<Triple<AddRemove, K, V>>()

  operator fun get(key: K): V? = map[key]
  operator fun set(key: K, value: V) = put(key, value)
  val keys: Set<K> get() = map.keys
  val size: Int get() = map.size

  fun put(key: K, value: V) {
    map.put(key, value)?.let { changes.fire(Triple(AddRemove.Remove, key, it)) }
    changes.fire(Triple(AddRemove.Add, key, value))
  }

  fun remove(key: K): V? = map.remove(key)?.also { changes.fire(Triple(AddRemove.Remove, key, it)) }

  /** Calls [handler] for each entry there, then for each one added or removed. */
  fun adviseAddRemove(lifetime: Lifetime, handler: (AddRemove, K, V) -> Unit) {
    map.forEach { (k, v) -> handler(AddRemove.Add, k, v) }
    changes.advise(lifetime) { (op, k, v) -> handler(op, k, v) }
  }
}

/** A property that may be unset: advisers hear of values only. */
open class OptProperty<T : Any> : ISource<T> {
  private val changes = Signal<T>()

  @Volatile
  var valueOrNull: T? = null
    private set

  fun set(value: T) {
    if (valueOrNull == value) return
    valueOrNull = value
    changes.fire(value)
  }

  override fun advise(lifetime: Lifetime, handler: (T) -> Unit) {
    if (!lifetime.isAlive) return
    changes.advise(lifetime, handler)
    valueOrNull?.let(handler)
  }
}

fun <T : Any> OptProperty<T>.valueOrDefault(default: T): T = valueOrNull ?: default
