package com.jetbrains.rdserver.lux.services

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.client.ClientAppSession
import com.jetbrains.rd.ide.model.LxPanel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isAlive
import com.jetbrains.rdserver.lux.adapter.LuxComponentAdapter
import com.jetbrains.rdserver.lux.adapter.LuxGraphicsAdapter
import java.awt.Window
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

/** A client's connection that mirrored windows draw over, while [lifetime] lives. */
class LuxHostConnection(val lifetime: Lifetime, val session: ClientAppSession) {
  init {
    // the connection that mirrored windows bind to while it lives
    val service = LuxHostService.getInstance()
    lifetime.bracketIfAlive({ service.connection = this }, { if (service.connection === this) service.connection = null })
  }

  /** A drawing surface for [adapter]'s window on the client's [model], for as long as [lifetime] lives. */
  fun bindAdapter(lifetime: Lifetime, adapter: LuxComponentAdapter, model: LxPanel): LuxGraphicsAdapter =
    LuxGraphicsAdapter(this, adapter.window, model).also { graphics -> lifetime.onTermination { graphics.dispose() } }

  override fun toString() = "LuxHostConnection(${session.clientId.value})"
}

/** The mirrored windows, by id, and the connection they bind to. */
class LuxHostService {
  private val adapters = ConcurrentHashMap<Int, LuxComponentAdapter>()
  private val lastId = AtomicInteger()

  /** The connection that adapters becoming visible bind to. */
  @Volatile
  var connection: LuxHostConnection? = null

  fun register(lifetime: Lifetime, adapter: LuxComponentAdapter): Int {
    val id = lastId.incrementAndGet()
    adapters[id] = adapter
    lifetime.onTermination { adapters.remove(id) }
    return id
  }

  fun getAdapter(id: Int): LuxComponentAdapter? = adapters[id]

  /** The adapter that mirrors [window], if one does. */
  fun getAdapter(window: Window): LuxComponentAdapter? = adapters.values.firstOrNull { it.window == window }

  /** Binds [adapter] to the connection, when there is a live one. */
  fun bindIfPossible(adapter: LuxComponentAdapter) {
    connection?.takeIf { it.lifetime.isAlive }?.let(adapter::bindTo)
  }

  companion object {
    fun getInstance(): LuxHostService = ApplicationManager.getApplication().getService(LuxHostService::class.java)
  }
}
