// Stand-in for the host's remote-development tracing scope.
package com.intellij.remoteDev.tracing

import com.intellij.platform.diagnostic.telemetry.Scope

val RDCT = Scope("rdct")
