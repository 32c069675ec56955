package com.jetbrains.rdserver.sshAgentProxy

import java.io.Closeable
import java.io.InputStream
import java.io.OutputStream

/**
 * A local channel that ssh-agent clients connect to, named by [key] (the value of `SSH_AUTH_SOCK`).
 */
interface SshAgentIpc : Closeable {
  /** The connection to one client; closing it ends that connection. */
  class Streams(val inputStream: InputStream, val outputStream: OutputStream, private val onClose: () -> Unit) : Closeable {
    override fun close() = onClose()
  }

  val key: String
  val isOpen: Boolean

  /** Who sent the requests of the connection accepted last, when the channel can tell. */
  val requesterProcessInfo: String?

  fun open()

  /** Waits for the next client; throws [java.nio.channels.ClosedChannelException] once the channel is closed. */
  fun accept(): Streams

  /** Removes what the channel left behind. */
  fun cleanup()
}

interface SshAgentIpcFactory {
  fun exists(key: String): Boolean
  fun generateKey(): String
  fun create(key: String): SshAgentIpc
}
