package com.jetbrains.rdserver.vfs

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.rd.ide.model.RdFileId
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

/** The ids of the files a client knows. */
internal class SessionFileIds {
  val ids = ConcurrentHashMap<VirtualFile, RdFileId>()
  val lastId = AtomicInteger()
}

/** The id [session]'s client knows this file by, given on first use; null once the session has ended. */
fun VirtualFile.bind(session: ClientAppSession): RdFileId? {
  if (session.isDisposed) return null
  val fileIds = session.getService(SessionFileIds::class.java)
  return fileIds.ids.computeIfAbsent(this) { RdFileId(fileIds.lastId.incrementAndGet()) }
}
