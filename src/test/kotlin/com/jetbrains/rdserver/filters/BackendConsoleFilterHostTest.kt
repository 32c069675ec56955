/*
 * Drives the console filter protocol model of a guest project session. bindConsoleFilters attaches
 * the backend side to the session before the model is read, and apply blocks on each suspending
 * applyFilter request. The cases check which links and highlights each FilterKind yields over one
 * fixed three-line text, what a failing filter returns, how navigation resolves a link, and how
 * tryRecoverKey maps attributes back to a key.
 */
package com.jetbrains.rdserver.filters

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientKind
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.project.Project
import com.jetbrains.rd.ide.model.FilterHighlighterModel
import com.jetbrains.rd.ide.model.FilterHighlighterModelBase
import com.jetbrains.rd.ide.model.FilterHyperlinkModel
import com.jetbrains.rd.ide.model.FilterInfo
import com.jetbrains.rd.ide.model.FilterKind
import com.jetbrains.rd.ide.model.NavigateInfo
import com.jetbrains.rd.ide.model.filterProviderModel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.core.protocolModel
import example.ERROR_OUTPUT
import example.FileLink
import example.awaitNavigations
import example.bindConsoleFilters
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class BackendConsoleFilterHostTest {
  private val lifetime = Lifetime.Eternal.createNested()
  private val session = ClientProjectSession(Project("console"), ClientAppSession(lifetime, ClientKind.GUEST)).also(::bindConsoleFilters)
  private val model = session.protocolModel.filterProviderModel
  /**
   * Offsets in the tests index into this string. 25-35 is Main.kt:12 on the first line, 37-42 is
   * ERROR at the start of the second line, and 58-67 is Util.kt:3.
   */
  private val text = "at com.example.Main.main(Main.kt:12)\nERROR something, see Util.kt:3\nWARN careful"

  @AfterEach
  fun end() = lifetime.terminate()

  private fun apply(kind: FilterKind, text: String = this.text) = runBlocking { model.applyFilter.startSuspending(FilterInfo(text, kind)) }

  private fun List<FilterHighlighterModelBase>.ranges() = map {
    when (it) {
      is FilterHyperlinkModel -> "link ${it.startOffset}-${it.endOffset} ${it.textAttributesKey.externalName}"
      is FilterHighlighterModel -> "highlight ${it.startOffset}-${it.endOffset} ${it.textAttributesKey.externalName}"
    }
  }

  @Test
  fun `each filter kind links and highlights its lines, attributes of no key are dropped`() {
    // All yields both links and the error highlight, StackTrace only the stack-frame link, and
    // Console only the file link and the highlight. Nothing is reported for the WARN line in any
    // kind.
    assertEquals(listOf("link 25-35 HYPERLINK_ATTRIBUTES", "link 58-67 HYPERLINK_ATTRIBUTES", "highlight 37-42 ${ERROR_OUTPUT.externalName}"), apply(FilterKind.All).ranges())
    assertEquals(listOf("link 25-35 HYPERLINK_ATTRIBUTES"), apply(FilterKind.StackTrace).ranges())
    assertEquals(listOf("link 58-67 HYPERLINK_ATTRIBUTES", "highlight 37-42 ${ERROR_OUTPUT.externalName}"), apply(FilterKind.Console).ranges())
    // Every highlighter in one result must carry a distinct id.
    val ids = apply(FilterKind.All).map { it.id }
    assertEquals(ids.size, ids.toSet().size)
  }

  @Test
  fun `a failing filter gives no highlighters`() {
    // With this input the filters fail, and the request answers with an empty list rather than an
    // error.
    assertEquals(emptyList<FilterHighlighterModelBase>(), apply(FilterKind.All, "ERROR\nCRASH"))
  }

  @Test
  fun `navigating a link reaches its target and an unknown link goes nowhere`() {
    FileLink.navigations.clear()
    val link = apply(FilterKind.All).filterIsInstance<FilterHyperlinkModel>()[1]
    // This copy moved to offset 0 matches no reported link, so it must not navigate. The second
    // call uses the real link.
    model.navigate.fire(NavigateInfo(text, FilterKind.All, link.copy(startOffset = 0)))
    model.navigate.fire(NavigateInfo(text, FilterKind.All, link))
    awaitNavigations(1)
    // awaitNavigations waits for only one navigation. The pause gives a stray second navigation
    // time to appear before the list is checked.
    Thread.sleep(200)
    assertEquals(listOf("console: Util.kt:3"), FileLink.navigations)
  }

  @Test
  fun `a key is recovered from its attributes, and only from them`() {
    val scheme = com.intellij.openapi.editor.colors.EditorColorsManager.getInstance().globalScheme
    assertEquals(ERROR_OUTPUT, tryRecoverKey(scheme, ERROR_OUTPUT.defaultAttributes))
    assertEquals(null, tryRecoverKey(scheme, null))
    // Attributes set only through a font type match no key in the global scheme, so null comes
    // back.
    assertTrue(tryRecoverKey(scheme, com.intellij.openapi.editor.markup.TextAttributes(fontType = 3)) == null)
  }
}
