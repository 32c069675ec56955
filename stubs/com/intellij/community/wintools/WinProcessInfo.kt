// Stand-in for the host's Windows process query: no machine here runs Windows, so it reports that it cannot ask.
package com.intellij.community.wintools

import java.nio.file.Path

class WinProcessInfo(val pid: Long, val commandLine: String?, val executable: Path?, val parentId: Long?) {
  companion object {
    fun get(pid: Long): Result<WinProcessInfo> = Result.failure(UnsupportedOperationException("Windows process info is not available here (pid $pid)"))
  }
}
