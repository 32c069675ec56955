package com.jetbrains.rdserver.portForwarding.utils

import com.jetbrains.rdserver.portForwarding.utils.ProcessInfoUtil.ProcessInfo
import java.nio.file.Path

/** Reads a process's info through the JDK's process API (on Linux it reads /proc), or [ProcessInfoUtil.missingProcessInfo]. */
private fun jdkProcessInfo(pid: Long): ProcessInfo = ProcessHandle.of(pid).map { handle ->
  val info = handle.info()
  ProcessInfo(pid, info.commandLine().orElse(null), info.command().map { Path.of(it) }.orElse(null), handle.parent().map { it.pid() }.orElse(null))
}.orElse(ProcessInfoUtil.missingProcessInfo)

object LinuxProcessInfoUtil : ProcessInfoUtil {
  override fun get(pid: Long): ProcessInfo = jdkProcessInfo(pid)
}

object MacOSProcessInfoUtil : ProcessInfoUtil {
  override fun get(pid: Long): ProcessInfo = jdkProcessInfo(pid)
}
