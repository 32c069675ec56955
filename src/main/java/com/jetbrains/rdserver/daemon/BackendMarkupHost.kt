/*
 * Holds, per client session, the markup contributors of documents (keyed by document and project)
 * and of editors, plus the suppressors that hold markup back. A contributor keeps its highlighters
 * in a copy-on-write list and, on recovery, fires a snapshot of them through its signal.
 * Suppression lasts while at least one reason added with a still-living lifetime remains in the
 * list.
 */
package com.jetbrains.rdserver.daemon

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.Signal
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/** Sends the client the markup of one document or editor; [recoverMarkupState] sends it all again. */
class MarkupContributor(val name: String) {
  /**
   * Copy-on-write, so the snapshot taken in recoverMarkupState is not disturbed by highlighters
   * added or removed on other threads meanwhile.
   */
  val highlighters = CopyOnWriteArrayList<Any>()
  val sentMarkup = Signal<List<Any>>()

  fun recoverMarkupState() = sentMarkup.fire(highlighters.toList())
}

/** A client's markup contributors: of documents in each project, and of editors. */
class BackendMarkupHost {
  /**
   * A second add for the same document and project pair replaces the earlier contributor, while
   * the same document in two projects gets two separate entries.
   */
  private val documentContributors = ConcurrentHashMap<Pair<Document, Project>, MarkupContributor>()
  private val editorContributors = ConcurrentHashMap<Editor, MarkupContributor>()

  fun addContributor(document: Document, project: Project, contributor: MarkupContributor) {
    documentContributors[document to project] = contributor
  }

  fun addContributor(editor: Editor, contributor: MarkupContributor) {
    editorContributors[editor] = contributor
  }

  fun getContributor(document: Document, project: Project): MarkupContributor? = documentContributors[document to project]

  fun getContributor(editor: Editor): MarkupContributor? = editorContributors[editor]

  companion object {
    fun getInstance(session: ClientAppSession): BackendMarkupHost = session.getService(BackendMarkupHost::class.java)
  }
}

/** Keeps markup from the client while any of its suppressions lives. */
class MarkupSuppressor {
  private val reasons = CopyOnWriteArrayList<String>()

  val isSuppressed: Boolean get() = reasons.isNotEmpty()

  fun suppress(lifetime: Lifetime, reason: String) {
    reasons.add(reason)
    // Removes only one equal entry, so two suppressions with the same reason keep isSuppressed
    // true until both of their lifetimes have ended.
    lifetime.onTermination { reasons.remove(reason) }
  }
}

class BackendMarkupSuppressors {
  val globalSuppressor = MarkupSuppressor()

  companion object {
    fun getInstance(session: ClientAppSession): BackendMarkupSuppressors = session.getService(BackendMarkupSuppressors::class.java)
  }
}
