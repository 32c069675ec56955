/*
 * Keeps an observable registry of forwarded ports and creates, lists and removes its entries.
 * Creating a port follows a fixed order: assert the event dispatch thread, assert that forwarding
 * is enabled, build a ForwardedPortImpl, let ForwardedPortValidator reject conflicts, then append
 * the port and return Success. A reverse port also suspends to ask the controlling client over the
 * protocol, and it is validated again after the answer. Most log and check messages come from
 * decryptString, which uses tables the companion unpacks once when the class loads and caches each
 * decoded entry.
 */
package com.jetbrains.rdserver.portForwarding.internal

import com.intellij.openapi.diagnostic.Logger
import com.intellij.util.application
import com.intellij.util.concurrency.ThreadingAssertions
import com.intellij.util.concurrency.annotations.RequiresEdt
import com.jetbrains.codeWithMe.model.portForwardingModel
import com.jetbrains.rd.platform.codeWithMe.portForwarding.ForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortAlreadyForwardedException
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortConfiguration
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortDirectionType
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortForwardingManager
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortForwardingResult
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortPresentation
import com.jetbrains.rd.platform.codeWithMe.portForwarding.isExposedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.isGlobalForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.isPerClientReversedForwardedPort
import com.jetbrains.rd.platform.util.idea.LifetimedService
import com.jetbrains.rd.util.reactive.IViewableList
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.ViewableList
import com.jetbrains.rdserver.core.getProtocol
import com.jetbrains.rdserver.portForwarding.PortForwardingConfiguration
import com.jetbrains.rdserver.portForwarding.internal.configuration.PerClientTcpForwardingConfigurationImpl
import com.jetbrains.rdserver.portForwarding.internal.configuration.PerClientTcpReversedForwardingConfigurationImpl
import com.jetbrains.rdserver.unattendedHost.getControllerSessionOrNull

internal abstract class PortForwardingManagerImpl : LifetimedService(), PortForwardingManager {
  /**
   * The single backing store for every port this manager owns. Only ForwardedPortImpl instances
   * enter it, which is what lets removePort cast safely after its contains check.
   */
  private val mutableForwardedPortsList = ViewableList<ForwardedPortImpl>()

  /**
   * This is a read-only view of the same list object, not a copy, so subscribers see later adds
   * and removes.
   */
  internal val forwardedPorts: IViewableList<ForwardedPortImpl>
    get() = mutableForwardedPortsList

  /**
   * Starts as false, so any create call throws until something sets this property to true.
   */
  val portForwardingEnabled = Property(false)

  override fun isPortForwardingEnabled() = portForwardingEnabled.value

  @Deprecated("Please use tryCreatePort() method instead.")
  protected fun createPort(
    portNumber: Int,
    labels: Set<String>,
    configuration: PortConfiguration,
    presentation: PortPresentation
  ): ForwardedPort {
    // A Success unwraps to the port. An already-forwarded result is turned back into the exception
    // this deprecated API used to throw, and any other result must be an Error, otherwise the cast
    // fails.
    return when (val result = createDirectPort(portNumber, configuration, presentation, labels)) {
      is PortForwardingResult.Success -> result.port
      is PortForwardingResult.PortAlreadyForwarded -> {
        // Per-client reversed ports clash with ports on the frontend side, and all other ports
        // clash with ports on the backend side, so the search matches the side of the new port.
        val isPerClientReverseForwarding = isPerClientReversedForwardedPort(configuration)
        val alreadyForwarded = when(isPerClientReverseForwarding) {
          true -> ForwardedPortsFilter.filterFrontendForwardedPorts(forwardedPorts, portNumber)
          else -> ForwardedPortsFilter.filterBackendForwardedPorts(forwardedPorts, portNumber)
        }
        // single() needs exactly one matching port; zero matches or two or more throw instead of
        // the intended exception.
        throw PortAlreadyForwardedException(result.message, alreadyForwarded.single())
      }
      else -> error((result as PortForwardingResult.Error).message)
    }
  }

  protected fun createDirectPort(
    portNumber: Int,
    configuration: PortConfiguration,
    presentation: PortPresentation,
    labels: Set<String> = emptySet()
  ): PortForwardingResult {
    // This key is passed with each id and seed pair to decryptString to choose and unpack the log
    // texts below.
    val key = 45613549627389L.toInt()
    ThreadingAssertions.assertEventDispatchThread()
    assertPortForwardingEnabled()
    val forwardedPort = ForwardedPortImpl.create(portNumber, labels, configuration, presentation)
    // A non-null validation result is returned as is, so a rejected port is neither logged nor
    // added. toList() hands the validator a snapshot rather than the live list.
    ForwardedPortValidator.validatePort(forwardedPorts.toList(), forwardedPort)?.also { return it }

    // getMoniker runs while this message is built, before the add. A configuration that is neither
    // UrlExposure nor TcpForwarding therefore throws here and is never registered.
    logger.info(decryptString(-996918420 - 43793, 996918420 + 21953, key) + portNumber +
                decryptString(-996918420 - 43800, -996918420 - 20939, key) + forwardedPort.configuration.javaClass.simpleName +
                decryptString(-996918420 - 43799, 996918420 + 45427, key) + configuration.getMoniker() +
                decryptString(-996918420 - 43798, 996918420 + 31755, key) + labels)

    // Adding to the ViewableList notifies its subscribers, so this happens only after all checks
    // have passed.
    mutableForwardedPortsList.add(forwardedPort)
    logger.info(decryptString(-996918420 - 43797, 996918420 + 42437, key) + portNumber)

    return PortForwardingResult.Success(forwardedPort)
  }

  protected suspend fun createReversePort(
    portNumber: Int,
    configuration: PortConfiguration,
    presentation: PortPresentation,
    labels: Set<String> = emptySet()
  ): PortForwardingResult {
    val key = 134069853461735L.toInt()
    ThreadingAssertions.assertEventDispatchThread()
    assertPortForwardingEnabled()
    val forwardedPort = ForwardedPortImpl.create(portNumber, labels, configuration, presentation)
    // The first validation runs before the user is asked, so a conflicting port never triggers a
    // confirmation prompt.
    ForwardedPortValidator.validatePort(forwardedPorts.toList(), forwardedPort)?.also { return it }

    // The controlling client has to confirm the port forwarding
    if (!isForwardingConfirmed(portNumber)) return PortForwardingResult.DeclinedByUsers(portNumber)
    // The manager suspended while awaiting the client's answer, and other code may have changed
    // the list meanwhile, so the port is checked again before it is added.
    ForwardedPortValidator.validatePort(forwardedPorts.toList(), forwardedPort)?.also { return it }

    mutableForwardedPortsList.add(forwardedPort)
    logger.info(decryptString(1845596670 + 39245, -1845596670 - 55175, key) + portNumber)

    return PortForwardingResult.Success(forwardedPort)
  }

  /**
   * The list is not synchronized, so this relies on EDT confinement, as do the getPorts overloads.
   */
  @RequiresEdt
  override fun removePort(port: ForwardedPort): Boolean {
    val key = 44869915328034L.toInt()
    logger.info(decryptString(-392030370 + 29236, 392030370 - 31403, key) + port.targetPortNumber)

    // Lookup uses the list's equality check. A port that is not present is left untouched and
    // false is returned.
    if (mutableForwardedPortsList.contains(port)) {
      (port as ForwardedPortImpl).setValid(false)
      // The port is marked invalid before it is removed, so whatever handles the removal already
      // sees it as invalid. The result is the list's own removal result.
      return mutableForwardedPortsList.remove(port)
    }
    // The isDebugEnabled guard skips building the message when debug logging is off.
    if (logger.isDebugEnabled) {
      logger.debug(decryptString(-392030370 + 29235, 392030370 - 35321, key) + port.targetPortNumber +
                   decryptString(-392030370 + 29234, -392030370 + 55682, key), null)
    }
    return false
  }

  @RequiresEdt
  override fun getPorts(label: String): List<ForwardedPort> {
    // Keeps only ports whose label set contains the given label exactly; the result is a new list.
    return mutableForwardedPortsList.filter { label in it.labels }
  }

  @RequiresEdt
  override fun getPorts(): List<ForwardedPort> {
    // A copy, so callers can neither mutate the registry nor see later changes through it.
    return mutableForwardedPortsList.toList()
  }

  @Deprecated(message = "Please use getPorts() method instead or consider using methods from one of the dedicated interfaces: " +
                        "[GlobalPortForwardingManager] or [PerClientPortForwardingManager].")
  @RequiresEdt
  override fun getPorts(hostPortNumber: Int): List<ForwardedPort> {
    // Only DIRECT ports whose target port number equals hostPortNumber are returned.
    return ForwardedPortsFilter.filterForwardedPortsByTargetPortNumber(forwardedPorts, PortDirectionType.DIRECT, hostPortNumber)
  }

  private fun assertPortForwardingEnabled() {
    val key = 62115405126196L.toInt()
    // Throws IllegalArgumentException, not IllegalStateException, when the property is false.
    if (!isPortForwardingEnabled()) throw IllegalArgumentException(decryptString(-1588044120 - 28968, -1588044120 - 51846, key))
  }

  /**
   * Returns the text the creation log line shows for the configuration: the exposed URL or the TCP
   * forwarding type.
   */
  private fun PortConfiguration.getMoniker() = when (this) {
    is PortConfiguration.UrlExposure -> exposedUrl
    is PortConfiguration.TcpForwarding -> type.toString()
    else -> error(decryptString(1720162680 - 12005, -1720162680 + 31444, 1196575743268L.toInt()) + javaClass)
  }

  /**
   * Validates a port for either the global or the per-client path. The first matching branch
   * returns early, and a port that matches none must be an exposed port. For example, a global
   * port checked with isPerClient true skips its own branch and ends up at the exposed-port check.
   */
  private fun checkPort(port: ForwardedPort, isPerClient: Boolean) {
    val key = 39215324011448L.toInt()
    val portRange = PortForwardingConfiguration.validPortsRange
    // check throws IllegalStateException, and the message lambda runs only on failure.
    check(port.targetPortNumber in portRange) {
      decryptString(2022410100 - 56166, 2022410100 - 47719, key) + port.targetPortNumber +
      decryptString(2022410100 - 56179, 2022279030 + 64295, key)
    }
    val configuration = port.configuration
    // A global port on the non-per-client path only needs its target number to be free on the
    // backend.
    if (configuration.isGlobalForwardedPort()) {
      if (!isPerClient) {
        assertPortNotForwarded(port.targetPortNumber)
        return
      }
    }

    // Per-client TCP ports also check the client's preferred port number against the valid range
    // before the collision check.
    if (configuration is PerClientTcpForwardingConfigurationImpl) {
      if (isPerClient) {
        assertPortNumber(configuration.attributes.preferredPortNumber)
        assertPortNotForwarded(port.targetPortNumber)
        return
      }
    }

    if (configuration is PerClientTcpReversedForwardingConfigurationImpl) {
      if (isPerClient) {
        assertPortNumber(configuration.attributes.preferredPortNumber)
        assertPortNotForwarded(port.targetPortNumber)
        return
      }
    }

    // This is the final case; any configuration not handled above must be an exposed port.
    check(configuration.isExposedPort()) {
      decryptString(2022410100 - 56180, -2022410100 + 51651, key) + configuration::class.java.name
    }
  }

  private fun assertPortNumber(portNumber: Int) {
    val key = 18988612683182L.toInt()
    check(portNumber in PortForwardingConfiguration.validPortsRange) {
      decryptString(-562290300 + 4241, 562290300 - 5276, key) + portNumber
    }
  }

  /**
   * Unlike assertPortNumber, the failure message also includes the allowed range.
   */
  private fun assertPortNumberInRange(portNumber: Int) {
    val key = 2817870343517L.toInt()
    val portRange = PortForwardingConfiguration.validPortsRange
    check(portNumber in portRange) {
      decryptString(-371845590 + 33981, 371845590 - 41616, key) + PortForwardingConfiguration.validPortsRange +
      decryptString(-371845590 + 33974, 371845590 - 52393, key) + portNumber
    }
  }

  private fun assertPortNotForwarded(portNumber: Int) {
    val key = 102583283387638L.toInt()
    // Only backend-side ports count as collisions here. The exception carries the first
    // conflicting port.
    val alreadyForwardedPorts = ForwardedPortsFilter.filterBackendForwardedPorts(forwardedPorts, portNumber)
    if (alreadyForwardedPorts.isNotEmpty()) {
      throw PortAlreadyForwardedException(decryptString(2010482730 - 19680, -2010482730 + 12410, key) + portNumber +
                                          decryptString(2010482730 - 19681, -2010482730 + 21295, key),
                                          alreadyForwardedPorts.first())
    }
  }

  private suspend fun isForwardingConfirmed(portNumber: Int): Boolean {
    val key = 103130220087714L.toInt()
    // Without a controller session there is nobody to ask, so this throws IllegalStateException,
    // which propagates out of createReversePort.
    val session = getControllerSessionOrNull(application)
                  ?: error(decryptString(534634530 + 7674, -534634530 - 3986, key) + portNumber)
    // The controlling client is asked for the confirmation over the protocol
    val confirm = session.getProtocol().portForwardingModel.askReverseForwardingConfirmation
    // startSuspending sends the port number to the client and suspends until the client's Boolean
    // answer arrives; the answer is logged before it is returned.
    return confirm
      .startSuspending(portNumber)
      .also {
        logger.info(decryptString(534634530 + 7681, 534634530 - 17830, key) + portNumber +
                    decryptString(534634530 + 7680, 534634530 - 7066, key) + it)
      }
  }

  companion object {
    // Per-position masks used when unpacking the encoded string table
    private val CHUNK_MASKS = intArrayOf(56, 25, 9, 100, 122, 124, 120)

    // Substitution table selected by the first char of an encoded string
    private val DECRYPT_TABLE = intArrayOf(
      58, 112, 239, 55, 43, 113, 232, 135, 85, 82,
      188, 33, 203, 31, 64, 12, 26, 54, 21, 241,
      81, 200, 94, 204, 78, 249, 175, 7, 164, 247,
      169, 131, 192, 72, 99, 244, 48, 118, 139, 136,
      223, 158, 165, 141, 161, 254, 248, 88, 137, 181,
      255, 110, 128, 178, 122, 220, 216, 100, 93, 196,
      231, 83, 243, 130, 156, 147, 140, 246, 8, 228,
      17, 171, 60, 206, 5, 186, 69, 195, 97, 225,
      187, 170, 193, 24, 154, 53, 126, 42, 46, 18,
      191, 47, 103, 76, 242, 40, 67, 61, 211, 173,
      68, 198, 194, 250, 184, 20, 38, 15, 11, 29,
      108, 215, 180, 92, 148, 37, 34, 162, 199, 62,
      124, 30, 212, 172, 132, 101, 106, 16, 91, 251,
      36, 253, 125, 127, 138, 210, 65, 56, 57, 224,
      45, 229, 80, 152, 166, 222, 153, 167, 213, 96,
      102, 201, 74, 51, 44, 149, 143, 32, 14, 234,
      4, 145, 236, 218, 115, 52, 240, 157, 209, 214,
      208, 28, 2, 0, 129, 120, 59, 177, 27, 10,
      159, 150, 75, 233, 190, 73, 252, 107, 49, 66,
      117, 41, 155, 133, 245, 230, 19, 123, 217, 121,
      160, 174, 50, 142, 202, 226, 89, 111, 87, 109,
      182, 90, 22, 104, 197, 219, 221, 63, 116, 105,
      185, 207, 114, 71, 119, 227, 9, 205, 151, 70,
      23, 179, 25, 1, 189, 86, 39, 183, 144, 235,
      84, 238, 176, 237, 3, 134, 98, 77, 163, 13,
      95, 146, 6, 79, 168, 35
    )

    /**
     * This is initialized after CHUNK_MASKS because decodeStringTable reads it. Declaring the
     * masks below this line would leave them null during the call.
     */
    private val encodedStrings: Array<String?> = decodeStringTable()
    /**
     * A cache parallel to encodedStrings, filled lazily by decryptString; both have 36 slots.
     */
    private val decodedStrings = arrayOfNulls<String>(36)

    private val logger = Logger.getInstance(PortForwardingManagerImpl::class.java)

    // Unpacks the two length-prefixed string blobs into the encoded string table
    private fun decodeStringTable(): Array<String?> {
      // Each chunk is followed by one character that gives the length of the next chunk. offset
      // starts at -1 so the increment at the top of the loop steps past that length character.
      val table = arrayOfNulls<String>(36)
      var count = 0
      var blob = ""
      var blobLength = blob.length
      var chunkLength = 6
      var chunkKey = 42
      var offset = -1
      var lastBlob = false
      while (blobLength > 0) {
        offset++
        val chars = blob.substring(offset, offset + chunkLength).toCharArray()
        for (i in chars.indices) {
          // Each character is XORed with the chunk key combined with a mask that repeats every 7
          // positions.
          chars[i] = (chars[i].code xor (chunkKey xor CHUNK_MASKS[i % 7])).toChar()
        }
        table[count++] = String(chars).intern()
        offset += chunkLength
        // While data remains, the next chunk length is read from the current position. Otherwise
        // the loop moves to the second blob with a new key and a fixed first length, or stops
        // after the second blob.
        if (offset < blobLength) {
          chunkLength = blob[offset].code
          continue
        }
        if (lastBlob) break
        blob = ""
        blobLength = blob.length
        chunkLength = '/'.code
        offset = -1
        chunkKey = 78
        lastBlob = true
      }
      return table
    }

    // Decodes a table entry on first use and caches the result
    private fun decryptString(id: Int, seed: Int, methodKey: Int): String {
      // Only the low 16 bits form the index, and it must fall within 0..35 or the array access
      // throws.
      val index = (id xor methodKey xor 0xffffb7a1.toInt()) and 0xffff
      if (encodedStrings[index].isNullOrEmpty()) return ""
      if (decodedStrings[index] == null) {
        val chars = encodedStrings[index]!!.toCharArray()
        val shift = DECRYPT_TABLE[chars[0].code and 0xff]
        val mixed = seed xor methodKey
        // The even and odd keys come from the low and second bytes of seed xor methodKey, minus a
        // shift chosen by the first character, wrapped into 0..255. For example, a low byte of 10
        // with a shift of 30 gives -20, and adding 256 makes it 236.
        var evenKey = (mixed and 0xff) - shift
        if (evenKey < 0) {
          evenKey += 256
        }
        var oddKey = ((mixed and 0xffff) ushr 8) - shift
        if (oddKey < 0) {
          oddKey += 256
        }
        for (i in chars.indices) {
          if (i % 2 == 0) {
            chars[i] = (chars[i].code xor evenKey).toChar()
            // This is an 8-bit rotate right by 3 mixed with the decoded character, so each key
            // depends on every earlier character at the same parity.
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
          }
          else {
            chars[i] = (chars[i].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
          }
        }
        // The cached value is reused on later calls, so each entry is decoded at most once.
        decodedStrings[index] = String(chars).intern()
      }
      return decodedStrings[index]!!
    }
  }
}
