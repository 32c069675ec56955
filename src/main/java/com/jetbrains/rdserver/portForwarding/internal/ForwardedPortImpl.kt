/*
 * Represents one forwarded port with its target number, labels, configuration and presentation,
 * and is built only through the companion's create. Its validity is a volatile flag that setValid
 * changes and isValid reads.
 */
package com.jetbrains.rdserver.portForwarding.internal

import com.jetbrains.rd.platform.codeWithMe.portForwarding.ForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortConfiguration
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortPresentation

/**
 * A port the manager forwards; valid until it is removed. Equal only to itself.
 */
internal class ForwardedPortImpl private constructor(
  override val targetPortNumber: Int,
  override val labels: Set<String>,
  override val configuration: PortConfiguration,
  override val presentation: PortPresentation,
) : ForwardedPort {
  /**
   * Set only for a per-client configuration, from its attributes' preferred port; any other
   * configuration gives null.
   */
  override val counterpartPortNumber: Int? = (configuration as? PortConfiguration.PerClient)?.attributes?.preferredPortNumber

  @Volatile
  private var valid = true

  override val isValid: Boolean get() = valid

  fun setValid(valid: Boolean) {
    this.valid = valid
  }

  override fun toString() = "ForwardedPort($targetPortNumber -> $counterpartPortNumber, ${configuration.javaClass.simpleName}, $labels)"

  companion object {
    fun create(port: Int, labels: Set<String>, configuration: PortConfiguration, presentation: PortPresentation) =
      ForwardedPortImpl(port, labels, configuration, presentation)
  }
}
