// Stand-in for the host's notification balloons' marker.
package com.intellij.notification.impl

object NotificationsManagerImpl {
  @JvmField
  val NOTIFICATION_BALLOON_FLAG = Any()
}
