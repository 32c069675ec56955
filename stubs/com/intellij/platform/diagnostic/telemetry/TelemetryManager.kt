// Stand-in for the host's telemetry: tracers of the real OpenTelemetry API, from the tracer provider the host sets (none by default).
package com.intellij.platform.diagnostic.telemetry

import io.opentelemetry.api.trace.Tracer
import io.opentelemetry.api.trace.TracerProvider

class Scope(val name: String)

object TelemetryManager {
  @Volatile
  var tracerProvider: TracerProvider = TracerProvider.noop()

  fun getTracer(scope: Scope): Tracer = tracerProvider.get(scope.name)
}
