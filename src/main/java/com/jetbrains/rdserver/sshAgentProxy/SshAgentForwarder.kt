package com.jetbrains.rdserver.sshAgentProxy

import com.intellij.openapi.diagnostic.getOrLogException
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.diagnostic.trace
import com.intellij.openapi.util.SystemInfoRt
import com.jetbrains.codeWithMe.model.FailureSignRequestResult
import com.jetbrains.codeWithMe.model.RequestIdentitiesArg
import com.jetbrains.codeWithMe.model.SignRequestArg
import com.jetbrains.codeWithMe.model.SuccessSignRequestResult
import com.jetbrains.rd.platform.codeWithMe.sshAgentProxy.SSH_AGENT_COMMAND
import com.jetbrains.rd.platform.codeWithMe.sshAgentProxy.SshAgentConnection
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isAlive
import kotlinx.coroutines.CompletableDeferred
import org.jetbrains.annotations.TestOnly
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.EOFException
import java.io.IOException
import java.nio.channels.ClosedChannelException
import kotlin.concurrent.thread

/**
 * `SshAgentForwarder` forwards SSH agent operations between a client and an SSH agent via IPC (Inter-Process Communication).
 *
 * Requests (e.g., listing identities, signing) arriving on a local IPC channel
 * (such as a Unix domain socket or Windows Named Pipe) are forwarded to a remote SSH agent.
 *
 * @constructor Creates an instance of `SshAgentForwarder` with the provided [Lifetime], [SshAgentConnection] proxy, and an optional IPC key.
 *
 * @property lifetime The [Lifetime] object managing the lifecycle of this forwarder.
 * @property ipcKeyToReuse An optional IPC key to reuse. If not provided or already in use, a new key will be generated.
 */
class SshAgentForwarder(
  val lifetime: Lifetime,
  private val sshRemoteAgentProxy: SshAgentConnection,
  private val ipcKeyToReuse: String?
) {

  companion object {
    /**
     * Platform-specific factory for the SSH agent IPC.
     */
    val ipcFactory: SshAgentIpcFactory = when {
      SystemInfoRt.isUnix -> UnixDomainSocketAgentIpcFactory()
      SystemInfoRt.isWindows -> WindowsNamedPipeSshAgentIpcFactory()
      else -> error("Local SSH agent forwarding is not supported on this platform")
    }

    private val LOG = logger<SshAgentForwarder>()
  }

  init {
    // Close resources upon lifetime termination
    lifetime.onTermination {
      runCatching { close() }.getOrLogException(LOG)
    }
  }

  // Thread to handle SSH Agent communication
  private val forwardingThread: Thread = thread(start = false, isDaemon = true, name = "SshAgentForwarder") {
    try {
      startForwarding()
    }
    catch (e: Throwable) {
      LOG.error("Fatal error in SSH Agent forwarder", e)
    }
  }

  // Lazy initialization of IPC key and agentIpc to ensure they are created only when needed
  val ipcKey: String by lazy {
    if (ipcKeyToReuse != null && !ipcFactory.exists(ipcKeyToReuse)) {
      ipcKeyToReuse
    }
    else {
      ipcFactory.generateKey()
    }
  }

  private val agentIpc: SshAgentIpc by lazy { ipcFactory.create(ipcKey) }

  // Deferred to signal when the agent is ready
  private val agentStarted = CompletableDeferred<Unit>()

  /**
   * Starts the SSH Agent IPC.
   *
   * This function opens the IPC channel, signals readiness, and continuously listens for incoming connections.
   * After establishing a connection, it processes the communication with the remote SSH agent.
   */
  private fun startForwarding() {
    try {
      agentIpc.open()
      agentStarted.complete(Unit) // Mark IPC as ready
      LOG.info("SSH agent forwarding started.")

      while (lifetime.isAlive && agentIpc.isOpen) {
        try {
          agentIpc.accept().use { channel ->
            LOG.info("Accepted new connection from client. Started processing.")
            try {
              processAcceptedIPC(channel)
            }
            catch (e: ClosedChannelException) {
              throw e
            }
            catch (e: Throwable) {
              LOG.error("Fatal error while processing SSH Agent requests", e)
            }
          }
        }
        catch (e: ClosedChannelException) {
          LOG.info("Channel ${agentIpc.key} is closed by peer ${e.message}")
          break
        }
      }
    }
    catch (e: IOException) {
      LOG.error("IO Failure while starting SSH Agent IPC", e)
      agentStarted.completeExceptionally(e)
    }
    catch (e: Throwable) {
      LOG.error("SSH Agent IPC error", e)
      agentStarted.completeExceptionally(e)
    }
    finally {
      try {
        agentIpc.close()
      }
      catch (e: IOException) {
        LOG.error("Channel failed to close due to IO Failure", e)
      }
      LOG.trace("Channel is closed: ${agentIpc.key}")
      try {
        agentIpc.cleanup()
      }
      catch (e: Throwable) {
        LOG.warn("IPC was not able to cleanup resources: ${e.message}")
      }
    }
  }

  /**
   * Processes an incoming SSH Agent IPC connection.
   *
   * @param streams The IPC streams for communication.
   */
  private fun processAcceptedIPC(streams: SshAgentIpc.Streams) {
    DataInputStream(streams.inputStream).use { incomingRequestsStream ->
      DataOutputStream(streams.outputStream).use { outgoingCommandsStream ->
        try {
          while (true) {
            val requestSize = incomingRequestsStream.readInt()
            if (LOG.isTraceEnabled) {
              LOG.trace("New IPC request is about to be processed. Size: $requestSize")
            }
            DataInputStream(incomingRequestsStream.readNBytes(requestSize).inputStream()).use { incomingMessageStream ->
              processIncomingMessage(incomingMessageStream, outgoingCommandsStream)
            }
          }
        }
        catch (e: EOFException) {
          LOG.info("Reached end of incoming stream. Channel closed by peer.")
        }
        catch (e: ClosedChannelException) {
          LOG.info("Request processing stopped, because channel is closed by peer")
          throw e
        }
        catch (e: Throwable) {
          LOG.error("IPC request failed", e)
        }
      }
    }
  }

  /**
   * Processes an incoming message (request) from the client over the SSH Agent IPC.
   *
   * This function reads the incoming data stream, interprets the request type, performs the corresponding action,
   * and sends back the result to the client. It handles different SSH Agent commands such as extensions,
   * identities requests, and signing requests.
   *
   * @param incomingMessageStream The input stream containing the incoming request from the client.
   * @param dataOutputStream The output stream for sending the response back to the client.
   */
  private fun processIncomingMessage(incomingMessageStream: DataInputStream, dataOutputStream: DataOutputStream) {
    // Read the command byte from the incoming message stream
    val commandByte = incomingMessageStream.readByte()

    // Create an output stream to write the response
    val outputByteArray = ByteArrayOutputStream()
    val outputStream = DataOutputStream(outputByteArray)

    // Handle different commands based on the byte value
    when (commandByte.toInt()) {
      // Handle extension request (SSH_AGENTC_EXTENSION)
      SSH_AGENT_COMMAND.SSH_AGENTC_EXTENSION.value -> {
        LOG.trace { "Received SSH_AGENTC_EXTENSION" }
        val extensionName = incomingMessageStream.readUTF()  // Read the name of the extension
        LOG.trace { "extension name is $extensionName" }
        outputStream.writeByte(SSH_AGENT_COMMAND.SSH_AGENT_FAILURE.value)  // Respond with failure
      }

      // Handle request for identities (SSH_AGENTC_REQUEST_IDENTITIES)
      SSH_AGENT_COMMAND.SSH_AGENTC_REQUEST_IDENTITIES.value -> {
        LOG.trace { "Received SSH_AGENTC_REQUEST_IDENTITIES" }

        // Attempt to retrieve identities from the remote SSH agent proxy
        val identities = try {
          sshRemoteAgentProxy.requestIdentities(
            RequestIdentitiesArg(
              requesterProcessInfo = agentIpc.requesterProcessInfo,
            )
          )
        }
        catch (e: Throwable) {
          // Log any warnings if something goes wrong
          LOG.warn("no identity on remote side", e)
          emptyList()
        }

        // Log the success of the request
        LOG.trace { "identity listing went successfully" }

        // Write the response to the output stream
        outputStream.writeByte(SSH_AGENT_COMMAND.SSH_AGENT_IDENTITIES_ANSWER.value)
        // Write the number of identities in the response
        outputStream.writeInt(identities.size)

        // Write each identity (public key and comment) to the response
        for (identity in identities) {
          val (key, comment) = identity
          outputStream.writeInt(key.size)  // Write the size of the key
          outputStream.write(key)           // Write the public key
          outputStream.writeInt(comment.size)  // Write the size of the comment
          outputStream.write(comment)       // Write the comment associated with the key
        }
      }

      // Handle sign request (SSH_AGENTC_SIGN_REQUEST)
      SSH_AGENT_COMMAND.SSH_AGENTC_SIGN_REQUEST.value -> {
        LOG.trace { "Received SSH_AGENTC_SIGN_REQUEST" }

        // Read the size of the public key blob and the public key blob itself
        val keyBlobSize = incomingMessageStream.readInt()
        val keyBlob = incomingMessageStream.readNBytes(keyBlobSize)

        // Read the size of the data blob and the data to be signed
        val dataBlobSize = incomingMessageStream.readInt()
        val data = incomingMessageStream.readNBytes(dataBlobSize)

        // Read any flags for the signing operation
        val integerFlags = incomingMessageStream.readInt()

        // Send the sign request to the remote SSH agent proxy
        val response = sshRemoteAgentProxy.sign(
          SignRequestArg(
            keyBlob = keyBlob,
            data = data,
            integerFlags = integerFlags.toUInt(),  // Convert flags to unsigned integer
            requesterProcessInfo = agentIpc.requesterProcessInfo,
            callerId = null
          ))

        LOG.trace { "remote agent responded to sign request" }

        // Check the result of the sign request
        when (response) {
          is SuccessSignRequestResult -> {
            LOG.trace { "sign request performed successfully" }
            outputStream.writeByte(SSH_AGENT_COMMAND.SSH_AGENT_SIGN_RESPONSE.value)  // Indicate success
            outputStream.writeInt(response.signature.size)  // Write the size of the signature
            outputStream.write(response.signature)          // Write the signature itself
          }
          is FailureSignRequestResult -> {
            // Log failure and respond with failure
            LOG.trace { "failure" }
            outputStream.writeByte(SSH_AGENT_COMMAND.SSH_AGENT_FAILURE.value)
          }
        }
      }

      // Handle unknown or unsupported commands
      else -> {
        LOG.trace { "unknown command $commandByte" }
        outputStream.writeByte(SSH_AGENT_COMMAND.SSH_AGENT_FAILURE.value)
      }
    }

    // Convert the response to a byte array and send it back to the client
    val bytes = outputByteArray.toByteArray()
    dataOutputStream.writeInt(bytes.size)  // Write the size of the response
    dataOutputStream.write(bytes)          // Write the response data
  }


  /**
   * Starts the forwarder thread and waits for the agent to be ready.
   *
   * @throws IllegalArgumentException If the forwarder thread is already alive.
   */
  suspend fun start() {
    require(!forwardingThread.isAlive) {
      "Forwarding agent thread must not be started"
    }
    forwardingThread.start()
    agentStarted.await() // Wait for the agent to be started
  }

  /**
   * Waits for the forwarding thread to terminate, with a specified timeout.
   *
   * @param timeoutMs The maximum time to wait for the thread to join, in milliseconds.
   */
  fun waitFor(timeoutMs: Long) {
    forwardingThread.join(timeoutMs)
  }

  /**
   * Checks if the forwarding thread is alive.
   *
   * @return `true` if the thread is alive, `false` otherwise.
   */
  fun isAlive(): Boolean {
    return forwardingThread.isAlive
  }

  /**
   * Test-only function that provides access to the [SshAgentIpc] instance.
   *
   * @return The IPC instance used by the forwarder.
   */
  @TestOnly
  fun getSshAgentIpc(): SshAgentIpc = agentIpc

  /**
   * Closes the agent IPC connection.
   */
  fun close() {
    agentIpc.close()
  }
}
