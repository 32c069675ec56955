/*
 * Looks up a Windows process through WinProcessInfo and copies its pid, command line, executable
 * and parent id into a ProcessInfo.
 */
package com.jetbrains.rdserver.portForwarding.utils

import com.intellij.community.wintools.WinProcessInfo
import com.intellij.openapi.diagnostic.Logger
import com.jetbrains.rdserver.portForwarding.utils.ProcessInfoUtil.Companion.missingProcessInfo
import com.jetbrains.rdserver.portForwarding.utils.ProcessInfoUtil.ProcessInfo

object WindowsProcessInfoUtil : ProcessInfoUtil {
    override fun get(pid: Long): ProcessInfo {
        val result = WinProcessInfo.get(pid)
        val exception = result.exceptionOrNull()
        // A failed lookup is logged and mapped to missingProcessInfo only while the shared
        // initialization flag is unset; otherwise the failure reaches getOrThrow below.
        if(ProcessInfo.isNotInitialized() && exception != null) {
            Logger.getInstance(WindowsProcessInfoUtil::class.java).warn(exception)
            return missingProcessInfo
        }

        return result.getOrThrow().run{
            ProcessInfo(
                this.pid,
                commandLine,
                executable,
                parentId
            )
        }
    }
}
