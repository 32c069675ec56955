/*
 * Drives an SshAgentForwarder over its Unix domain socket the way an ssh-agent client would,
 * against ExampleAgentConnection, which holds the client's key. Every request and every answer is
 * a body prefixed with its 4-byte length. ask frames a message, sends it on a fresh socket channel
 * and returns the answer's body as a stream. withForwarder starts a forwarder on its own lifetime,
 * then always terminates that lifetime and waits for the forwarder, even if the test body throws.
 * The tests cover listing identities, verifying a signature with the JDK's Ed25519, failure
 * answers, and reuse of a socket key.
 */
package com.jetbrains.rdserver.sshAgentProxy

import com.jetbrains.rd.util.lifetime.Lifetime
import example.ExampleAgentConnection
import example.sshStrings
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTimeoutPreemptively
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.IOException
import java.net.UnixDomainSocketAddress
import java.nio.channels.Channels
import java.nio.channels.SocketChannel
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.time.Duration

class SshAgentForwarderTest {
  private val connection = ExampleAgentConnection()

  /** Sends one agent message and reads the answer, as an ssh-agent client does. */
  private fun ask(socket: String, vararg message: Any): DataInputStream {
    val bytes = ByteArrayOutputStream()
    DataOutputStream(bytes).use { out ->
      message.forEach { part ->
        when (part) {
          is Byte -> out.writeByte(part.toInt())
          is Int -> out.writeInt(part)
          is ByteArray -> out.write(part)
          is String -> out.writeUTF(part)
        }
      }
    }
    SocketChannel.open(UnixDomainSocketAddress.of(socket)).use { channel ->
      DataOutputStream(Channels.newOutputStream(channel)).apply { writeInt(bytes.size()); write(bytes.toByteArray()); flush() }
      val input = DataInputStream(Channels.newInputStream(channel))
      return DataInputStream(input.readNBytes(input.readInt()).inputStream())
    }
  }

  /**
   * Reads an SSH string: a 4-byte length, then that many bytes.
   */
  private fun DataInputStream.readString() = readNBytes(readInt())

  /**
   * Each call gets its own nested lifetime, so nested calls run independent forwarders.
   */
  private fun <T> withForwarder(keyToReuse: String? = null, block: (SshAgentForwarder) -> T): T {
    val lifetime = Lifetime.Eternal.createNested()
    val forwarder = SshAgentForwarder(lifetime, connection, keyToReuse)
    runBlocking { forwarder.start() }
    try {
      return block(forwarder)
    }
    finally {
      lifetime.terminate()
      forwarder.waitFor(5000)
    }
  }

  @Test
  fun `lists the client's identity, signs through it and stops with its lifetime`() {
    val lifetime = Lifetime.Eternal.createNested()
    val forwarder = SshAgentForwarder(lifetime, connection, null)
    runBlocking { forwarder.start() }
    val socket = forwarder.ipcKey

    // Message 11 is answered by 12, then the number of identities, then for each identity its key
    // blob and comment.
    val identities = ask(socket, 11.toByte())
    assertEquals(12, identities.readByte().toInt())
    assertEquals(1, identities.readInt())
    val keyBlob = identities.readString()
    assertArrayEquals(connection.publicKeyBlob, keyBlob)
    assertEquals("example", String(identities.readString()))

    val data = "to be signed".toByteArray()
    // Message 13 carries the key blob and the data as SSH strings, followed by a flags word of 0.
    // Its answer 14 holds a signature blob made of the algorithm name and then the signature
    // bytes.
    val signed = ask(socket, 13.toByte(), sshStrings(keyBlob, data), 0)
    assertEquals(14, signed.readByte().toInt())
    val signature = DataInputStream(signed.readString().inputStream())
    assertEquals("ssh-ed25519", String(signature.readString()))
    // The key blob is the algorithm name followed by the raw key, so the second string is the raw
    // key. Prepending ED25519_X509_PREFIX gives the encoding X509EncodedKeySpec expects.
    val rawKey = DataInputStream(keyBlob.inputStream()).run { readString(); readString() }
    val publicKey = KeyFactory.getInstance("Ed25519").generatePublic(X509EncodedKeySpec(ED25519_X509_PREFIX + rawKey))
    assertTrue(Signature.getInstance("Ed25519").run { initVerify(publicKey); update(data); verify(signature.readString()) })

    // After the lifetime ends and waitFor returns, the forwarder is no longer alive and its socket
    // file has been removed.
    lifetime.terminate()
    forwarder.waitFor(5000)
    assertFalse(forwarder.isAlive())
    assertFalse(File(socket).exists())
  }

  @Test
  fun `extension requests, keys the client lacks and unknown commands get a failure`() = withForwarder { forwarder ->
    assertEquals(5, ask(forwarder.ipcKey, 27.toByte(), "query").readByte().toInt())
    val otherKey = sshStrings("ssh-ed25519".toByteArray(), ByteArray(32))
    assertEquals(5, ask(forwarder.ipcKey, 13.toByte(), sshStrings(otherKey, byteArrayOf(1)), 0).readByte().toInt())
    assertEquals(5, ask(forwarder.ipcKey, 99.toByte()).readByte().toInt())
  }

  @Test
  fun `a free key is reused, a taken one replaced, and one that cannot be opened fails the start`() {
    // generateKey gives a socket path; the first forwarder takes it, and a second one started
    // while the path is held gets a different key.
    val free = SshAgentForwarder.ipcFactory.generateKey()
    withForwarder(free) { first ->
      assertEquals(free, first.ipcKey)
      withForwarder(free) { second -> assertNotEquals(free, second.ipcKey) }
    }
    val lifetime = Lifetime.Eternal.createNested()
    // The path lies under missing directories inside the first socket's path, so it cannot be
    // opened. The preemptive timeout fails the test if start hangs instead of throwing
    // IOException.
    val unopenable = SshAgentForwarder(lifetime, connection, File(free, "missing/agent.sock").path)
    assertTimeoutPreemptively(Duration.ofSeconds(10)) { assertThrows(IOException::class.java) { runBlocking { unopenable.start() } } }
    lifetime.terminate()
  }

  private companion object {
    val ED25519_X509_PREFIX = byteArrayOf(0x30, 0x2a, 0x30, 0x05, 0x06, 0x03, 0x2b, 0x65, 0x70, 0x03, 0x21, 0x00)
  }
}
