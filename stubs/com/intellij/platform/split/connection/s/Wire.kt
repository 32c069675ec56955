// Stand-in for the host's connection layer (single-letter names as the plug-in calls them): a wire, its info, access check and status flow, and the statuses.
package com.intellij.platform.split.connection.s

import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.Property

/** A connection status of a wire. */
interface a

/** A direct wire's status: C connecting, D connected, E closed. */
enum class b : a { C, D, E }

/** A relayed wire's status: D connected, L lost. */
enum class v : a { D, L }

/** What the host answers an incoming wire. */
enum class g { DECLINED, PASSWORD_REQUIRED, USER_DECLINED, GUEST_LIMIT_REACHED, ACCEPTED }

/** An incoming wire; [n] is its info, when the wire has one. */
class x(private val info: Info?) {
  fun n(): Info? = info

  /** A wire's name, its access check (the [n] of the info) and its status, which advisers follow. */
  class Info(private val name: String, private val access: Access?, val status: Property<a>) {
    fun n(): Access? = access
    fun advise(lifetime: Lifetime, handler: (a) -> Unit) = status.advise(lifetime, handler)
    override fun toString() = name
  }

  /** Whether the wire passed the host's access check ([s]). */
  class Access(private val granted: Boolean) {
    fun s(): Boolean = granted
  }
}
