/*
 * Checks the process lookups used by port forwarding against the running JVM itself, whose pid,
 * parent, executable and command line ProcessHandle already knows. The cases cover the per-OS info
 * reader and its shared missingProcessInfo result, the lsof-based lookup of pids by port and its
 * lambda wrapper, the command-line lambda, and SuggestionHolder.
 */
package com.jetbrains.rdserver.portForwarding.utils

import com.jetbrains.codeWithMe.model.PortForwardingSuggestion
import com.jetbrains.rdserver.portProcess.PidsUsingPortLambda
import com.jetbrains.rdserver.portProcess.ProcessCommandLineLambda
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.io.IOException

class ProcessInfoUtilTest {
  @Test
  fun `reads this process's command line, executable and parent`() {
    val self = ProcessHandle.current()
    val info = ProcessInfoUtil.getForCurrentOs().get(self.pid())
    assertEquals(self.pid(), info.pid)
    assertEquals(self.parent().get().pid(), info.parentPid)
    // This JVM's executable path ends in java, and its command line begins with that path.
    assertTrue(info.executable.toString().endsWith("java"), "${info.executable}")
    assertTrue(info.commandLine!!.startsWith(info.executable.toString()))
  }

  @Test
  fun `an unknown pid, and Windows here, give the missing info`() {
    // An unknown pid and the Windows reader called on this platform both return the one shared
    // missingProcessInfo instance.
    assertSame(ProcessInfoUtil.missingProcessInfo, ProcessInfoUtil.getForCurrentOs().get(Long.MAX_VALUE))
    assertSame(ProcessInfoUtil.missingProcessInfo, WindowsProcessInfoUtil.get(ProcessHandle.current().pid()))
  }

  @Test
  fun `with lsof found, the lookup runs its command, whose hidden text reads as empty`() {
    // Both the direct lookup and its lambda for port 22 end in IOException.
    assertThrows(IOException::class.java) { runBlocking { LsofInfoUtil.getPidsUsingPort(22) } }
    assertThrows(IOException::class.java) { runBlocking { PidsUsingPortLambda(22)() } }
  }

  @Test
  fun `the command-line lambda reads a pid's command line`() {
    val self = ProcessHandle.current()
    // The lambda takes an Int pid, so the Long pid is narrowed first.
    assertEquals(self.info().commandLine().get(), runBlocking { ProcessCommandLineLambda(self.pid().toInt())() })
  }

  @Test
  fun `a suggestion offers the client's host port`() {
    assertEquals(8443, SuggestionHolder(PortForwardingSuggestion(8443)).suggestedHostPort)
  }
}
