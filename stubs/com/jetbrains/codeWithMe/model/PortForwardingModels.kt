// Stand-in for the protocol's port-forwarding models: the client's confirmation call and suggestions.
package com.jetbrains.codeWithMe.model

import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.framework.impl.RdCall

class PortForwardingModel {
  /** Asks the controlling client whether a port may be forwarded to it. */
  val askReverseForwardingConfirmation = RdCall<Int, Boolean>()
}

val IProtocol.portForwardingModel: PortForwardingModel get() = getOrCreateExtension(PortForwardingModel::class) { PortForwardingModel() }

class PortForwardingSuggestion(val hostPortNumber: Int)

data class SuggestionTimestampModel(val suggestionId: java.util.UUID) : com.jetbrains.rd.ide.model.ActionTimestampModel()
