package com.jetbrains.rdserver.sshAgentProxy

/**
 * The Windows factory would serve the agent on a named pipe. The JDK cannot serve a named pipe and no machine here runs
 * Windows, so this is the smallest class that compiles: it is chosen only on Windows and refuses to create a channel.
 */
class WindowsNamedPipeSshAgentIpcFactory : SshAgentIpcFactory {
  override fun exists(key: String): Boolean = false

  override fun generateKey(): String = "\\\\.\\pipe\\ssh-agent-${java.util.UUID.randomUUID()}"

  override fun create(key: String): SshAgentIpc = throw UnsupportedOperationException("Named pipes are not served on this platform")
}
