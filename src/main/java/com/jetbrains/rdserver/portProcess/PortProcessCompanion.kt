package com.jetbrains.rdserver.portProcess

import kotlin.jvm.internal.DefaultConstructorMarker

// Stateless holder; created only through the marker constructor.
class PortProcessCompanion private constructor() {
  constructor(marker: DefaultConstructorMarker?) : this()
}
