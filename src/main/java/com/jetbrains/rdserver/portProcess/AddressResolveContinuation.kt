/*
 * Holds the suspended state of AddressResolver.resolve between suspensions: the resolver, a label
 * word carrying a resumed flag, and the saved loop and intermediate values, so resolve can
 * continue where it stopped when resumed.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.jetbrains.rdserver.portProcess

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

internal class AddressResolveContinuation(
    resolver: AddressResolver,
    continuation: Continuation<Any?>,
) : ContinuationImpl(continuation) {
  /**
   * invokeSuspend ORs AddressResolver.RESUMED into this word, so any other bits stored here
   * survive the resume.
   */
  var labelBits: Int = 0
  var suspendIndex: Int = 0
  var resultValue: Any? = null
  val resolver: AddressResolver

  var pendingAddresses: Any? = null
  var pendingSelector: Any? = null
  var remainingCount: Int = 0
  var pendingItem: Any? = null
  var loopIndex: Int = 0
  var pendingResult: Any? = null
  var attempt: Int = 0
  var pendingHost: Any? = null

  init {
    this.resolver = resolver
  }

  // Stores the resumed result, flags the continuation as resumed and re-enters the suspending call.
  public override fun invokeSuspend(result: Result<Any?>): Any? {
    this.resultValue = result
    this.labelBits = this.labelBits or AddressResolver.RESUMED
    return AddressResolver.resolve(this.resolver, null, this)
  }
}
