/*
 * Tests the completion preview for a guest's lookup. The bound lambda previews the lookup's
 * current item at a given offset, and intention preview conversion maps previews to client models,
 * with none for a preview that has no model.
 */
package com.jetbrains.rdserver.completion

import com.intellij.codeInsight.intention.preview.IntentionPreviewInfo
import com.intellij.codeInsight.lookup.LookupElement
import com.intellij.codeInsight.lookup.impl.LookupImpl
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientKind
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.jetbrains.ide.model.popups.RdIntentionPreviewDiff
import com.jetbrains.ide.model.popups.RdIntentionPreviewHtml
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.ui.intentions.toRd
import example.PreviewedItem
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class CompletionPreviewTest {
  private val lifetime = Lifetime.Eternal.createNested()
  private val session = ClientProjectSession(Project("p"), ClientAppSession(lifetime, ClientKind.GUEST))
  private val editor = example.ExampleEditor("val x = ")
  /**
   * The first item carries a preview that inserts listOf(); the second has none.
   */
  private val lookup = LookupImpl(listOf(LookupElement("listOf()", PreviewedItem("listOf()")), LookupElement("plain")))

  /**
   * Asks for the preview at offset 8, the end of the editor's text "val x = ".
   */
  private fun preview() = runBlocking { BindLookupModelLambda(session, editor, lookup)(lifetime, 8) }

  @Test
  fun `a lookup item with a preview shows it, others and the custom lookup model show none`() {
    assertEquals(RdIntentionPreviewDiff("Main.kt", "val x = ", "val x = listOf()"), preview())
    // Switching to the plain item gives no preview.
    lookup.currentItem = lookup.items[1]
    assertNull(preview())
    assertNull(runBlocking { CustomLookupModelLambda()(lifetime, 8) })
    lookup.currentItem = lookup.items[0]
    // Once the lifetime has ended, even the previewed item gives null.
    lifetime.terminate()
    assertNull(preview())
  }

  @Test
  fun `previews without a model convert to none`() {
    assertEquals(RdIntentionPreviewHtml("<b>x</b>"), IntentionPreviewInfo.Html("<b>x</b>").toRd())
    // EMPTY and FALLBACK_DIFF have no client model, so both convert to null.
    assertNull(IntentionPreviewInfo.EMPTY.toRd())
    assertNull(IntentionPreviewInfo.FALLBACK_DIFF.toRd())
  }
}
