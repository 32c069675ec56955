/*
 * Creates ssh-agent channels on unix-domain sockets whose socket file path is the key. Creating a
 * channel binds nothing; open binds the socket, accept hands out one client connection at a time
 * as streams, and cleanup deletes the socket file.
 */
package com.jetbrains.rdserver.sshAgentProxy

import java.io.File
import java.net.StandardProtocolFamily
import java.net.UnixDomainSocketAddress
import java.nio.channels.Channels
import java.nio.channels.ServerSocketChannel
import java.nio.file.Files
import java.nio.file.Path
import java.util.UUID
import jdk.net.ExtendedSocketOptions

/**
 * Serves the agent on a unix-domain socket whose path is the key.
 */
class UnixDomainSocketAgentIpcFactory : SshAgentIpcFactory {
  override fun exists(key: String): Boolean = File(key).exists()

  /**
   * The random UUID keeps each generated path in the temp directory distinct.
   */
  override fun generateKey(): String = Path.of(System.getProperty("java.io.tmpdir"), "ssh-agent-${UUID.randomUUID()}.sock").toString()

  override fun create(key: String): SshAgentIpc = UnixDomainSocketAgentIpc(key)

  private class UnixDomainSocketAgentIpc(override val key: String) : SshAgentIpc {
    @Volatile
    private var server: ServerSocketChannel? = null

    @Volatile
    override var requesterProcessInfo: String? = null

    override val isOpen: Boolean get() = server?.isOpen == true

    override fun open() {
      server = ServerSocketChannel.open(StandardProtocolFamily.UNIX).bind(UnixDomainSocketAddress.of(key))
    }

    override fun accept(): SshAgentIpc.Streams {
      // Throws ClosedChannelException before open. After close, the channel's own accept throws
      // the same exception.
      val channel = (server ?: throw java.nio.channels.ClosedChannelException()).accept()
      // The peer's user name, where the platform supports SO_PEERCRED. Elsewhere the lookup fails
      // and the value becomes null.
      requesterProcessInfo = runCatching { channel.getOption(ExtendedSocketOptions.SO_PEERCRED).user.name }.getOrNull()
      return SshAgentIpc.Streams(Channels.newInputStream(channel), Channels.newOutputStream(channel)) { channel.close() }
    }

    // Closing leaves the socket file in place; cleanup deletes it.
    override fun close() {
      server?.close()
    }

    override fun cleanup() {
      Files.deleteIfExists(Path.of(key))
    }
  }
}
