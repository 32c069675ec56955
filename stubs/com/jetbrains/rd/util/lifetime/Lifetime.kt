// Stand-in for the reactive protocol library's lifetimes: terminating one runs its termination actions, last first, and ends its nested lifetimes.
package com.jetbrains.rd.util.lifetime

sealed class Lifetime {
  private val actions = ArrayList<() -> Unit>()
  @Volatile
  internal var alive = true
    private set

  fun onTermination(action: () -> Unit) {
    val added = synchronized(actions) { alive && actions.add(action) }
    if (!added) action()
  }

  /** A scope whose coroutines this lifetime's end cancels. */
  val coroutineScope: kotlinx.coroutines.CoroutineScope by lazy {
    kotlinx.coroutines.CoroutineScope(kotlinx.coroutines.Job()).also { scope -> onTermination { scope.coroutineContext[kotlinx.coroutines.Job]!!.cancel() } }
  }

  /** Runs [opening] and registers [terminationAction] while this lifetime lives; null once it has ended. */
  fun <T> bracketIfAlive(opening: () -> T, terminationAction: () -> Unit): T? {
    if (!alive) return null
    return opening().also { onTermination(terminationAction) }
  }

  fun createNested(): LifetimeDefinition = LifetimeDefinition().also { nested ->
    val end = { nested.terminate() }
    onTermination(end)
    nested.onTermination { synchronized(actions) { actions.remove(end) } }
  }

  protected fun terminateActions() {
    val toRun = synchronized(actions) {
      if (!alive) return
      alive = false
      actions.reversed().also { actions.clear() }
    }
    toRun.forEach { it() }
  }

  companion object {
    val Eternal: Lifetime = LifetimeDefinition()
  }
}

class LifetimeDefinition() : Lifetime() {
  /** A definition that also ends with [parent]. */
  constructor(parent: Lifetime) : this() {
    parent.onTermination { terminate() }
  }

  val lifetime: Lifetime get() = this
  fun terminate() = terminateActions()
}

val Lifetime.isAlive: Boolean get() = alive
val Lifetime.isNotAlive: Boolean get() = !alive

/** A lifetime that ends when either ends. */
fun Lifetime.intersect(other: Lifetime): Lifetime = createNested().also { other.onTermination(it::terminate) }
