/*
 * Defines a document, an editor with its caret at the end of its text, and intention actions of
 * several kinds, and gathers them into one CachedIntentions through exampleIntentions. altEnterJob
 * builds the Alt+Enter menu model for a guest or controller session and prints its items with
 * describe. It then replays menu operations from the input through the menu's executeItem,
 * previewItem and expandSubmenu. modCommandJob runs a list of mod commands under a chosen client
 * id, through a fresh RemoteModCommandExecutor per command, once interactively and once in batch.
 */
package example

import com.intellij.codeInsight.intention.CustomizableIntentionAction
import com.intellij.codeInsight.intention.IntentionAction
import com.intellij.codeInsight.intention.PriorityAction
import com.intellij.codeInsight.intention.impl.CachedIntentions
import com.intellij.codeInsight.intention.impl.IntentionActionWithTextCaching
import com.intellij.codeInsight.intention.preview.IntentionPreviewInfo
import com.intellij.codeInspection.actions.RunInspectionIntention
import com.intellij.codeWithMe.ClientId
import com.intellij.modcommand.ActionContext
import com.intellij.modcommand.ModCommand
import com.intellij.modcommand.ModCompositeCommand
import com.intellij.modcommand.ModDisplayMessage
import com.intellij.modcommand.ModNothing
import com.intellij.modcommand.ModShowConflicts
import com.intellij.modcommand.ModUpdateSystemOptions
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.ShortcutProvider
import com.intellij.openapi.actionSystem.ShortcutSet
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientKind
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.editor.CaretModel
import com.intellij.openapi.editor.ClientEditorManager
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Iconable
import com.intellij.psi.PsiFile
import com.jetbrains.ide.model.popups.RdExpandSubmenuRequest
import com.jetbrains.ide.model.popups.RdPopupMenuModelItem
import com.jetbrains.rdserver.ui.intentions.AltEnterMenu
import com.jetbrains.rdserver.ui.intentions.RemoteModCommandExecutor
import kotlinx.coroutines.runBlocking
import java.awt.event.InputEvent
import java.awt.event.KeyEvent
import java.awt.image.BufferedImage
import javax.swing.ImageIcon
import javax.swing.KeyStroke

/**
 * A document whose text is a plain mutable property.
 */
class ExampleDocument(override var text: String) : Document

/** An editor of a document the example types into. */
class ExampleEditor(text: String) : com.intellij.openapi.editor.impl.EditorImpl(ExampleDocument(text)) {
  /**
   * Narrows the document type for callers; the cast fails if the base editor holds another
   * Document.
   */
  override val document get() = super.document as ExampleDocument

  init {
    // Puts the caret after the last character, for example offset 11 for "fun f() = 1".
    caretModel.offset = text.length
  }
}

/** An intention that reports its runs and previews its change as a diff of the document. */
open class ExampleIntention(override val text: String) : IntentionAction {
  override fun invoke(project: Project, editor: Editor?, file: PsiFile?) = println("  invoked '$text' in ${file?.name}")
  /**
   * The preview diffs the current text against the same text with " // " and the intention's text
   * appended, so "fun f() = 1" and "Fix the error" give "fun f() = 1 // Fix the error".
   */
  override fun generatePreview(project: Project, editor: Editor, file: PsiFile): IntentionPreviewInfo =
    IntentionPreviewInfo.CustomDiff(file.name, editor.document.text, "${editor.document.text} // $text")
}

class PrioritizedIntention(text: String, override val priority: PriorityAction.Priority, override val shortcut: ShortcutSet?) :
  ExampleIntention(text), PriorityAction, ShortcutProvider

/**
 * Flags the item to show an icon and a submenu and not to be selectable; getIcon ignores its flags
 * and builds a new transparent 12x12 icon on each call.
 */
class CustomizedIntention(text: String) : ExampleIntention(text), CustomizableIntentionAction, Iconable {
  override val isShowIcon = true
  override val isSelectable = false
  override val isShowSubmenu = true
  override val tooltipText = "customized"
  override fun getIcon(flags: Int) = ImageIcon(BufferedImage(12, 12, BufferedImage.TYPE_INT_ARGB), "customized icon")
}

/** An intention that is also a registered action. */
class ActionIntention : AnAction("Action intention"), IntentionAction {
  override val text = "Action intention"
  override fun invoke(project: Project, editor: Editor?, file: PsiFile?) = println("  invoked '$text'")
}

/** The example's intentions of each kind: an error fix with options, an inspection fix, an intention, a gutter, a notification, an inspection run. */
fun exampleIntentions(): CachedIntentions {
  // The error fix carries two option intentions and fixOffset 4; its action has HIGH priority and
  // an Alt+Enter shortcut.
  val errorFix = IntentionActionWithTextCaching(
    PrioritizedIntention("Fix the error", PriorityAction.Priority.HIGH, ShortcutSet(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, InputEvent.ALT_DOWN_MASK))),
    listOf(ExampleIntention("Suppress for statement"), ExampleIntention("Edit inspection options")), fixOffset = 4)
  // The action is registered with ActionManager under Example.ActionIntention before it is wrapped
  // as the gutter item.
  val actionIntention = ActionIntention().also { ActionManager.getInstance().registerAction("Example.ActionIntention", it) }
  val intention = IntentionActionWithTextCaching(CustomizedIntention("Convert to expression body"))
  // The icon is keyed by the intention's wrapper but built from a separate CustomizedIntention.
  return CachedIntentions(
    errorFixes = listOf(errorFix),
    inspectionFixes = listOf(IntentionActionWithTextCaching(ExampleIntention("Remove redundant call"))),
    intentions = listOf(intention),
    gutters = listOf(IntentionActionWithTextCaching(actionIntention)),
    notifications = listOf(IntentionActionWithTextCaching(ExampleIntention("Update the plugin"))),
    others = listOf(IntentionActionWithTextCaching(RunInspectionIntention("Unused symbol"))),
    icons = mapOf(intention to CustomizedIntention("icon").getIcon(0)),
  )
}

/**
 * Renders one menu item on a line, then each child on its own line prefixed "child", recursing so
 * that nested children follow their parent.
 */
fun RdPopupMenuModelItem.describe(): String =
  "$id '$text' $kind priority=$priority shortcut=$shortcut actionId=$actionId icon=${icon?.description} properties=$popupActionProperties" +
  children.joinToString("") { "\n    child ${it.describe()}" }

/**
 * Input: "guest" or "controller", then operations on the menu: "run:ID", "preview:ID", "expand:ID" (IDs as printed),
 * "end" (later requests come with an ended lifetime), "dispose" (the editor is disposed), "nofile" (the editor has no file).
 */
fun altEnterJob(host: Host, args: List<String>) {
  val lifetime = host.session.lifetime.createNested()
  // Any first argument but "guest", including none, gives a controller session.
  val appSession = ClientAppSession(lifetime, if (args.firstOrNull() == "guest") ClientKind.GUEST else ClientKind.CONTROLLER, ClientId("client-1"))
  val session = ClientProjectSession(host.project, appSession)
  var editor = ExampleEditor("fun f() = 1")
  // Only this first editor's document gets a PsiFile; the editor made for "nofile" gets none.
  PsiFile(host.project, "Main.kt", editor.document)
  var menu = AltEnterMenu(session, editor).createModel(lifetime, exampleIntentions())
  // items.value!! throws if the menu model has no item list yet.
  menu.items.value!!.items.forEach { println(it.describe()) }
  // Requests run in this lifetime; once "end" terminates it, it is never recreated, so every later
  // request gets an ended lifetime.
  var requestLifetime = lifetime.createNested()
  runBlocking {
    for (op in args.drop(1)) {
      // The id is the text after the colon, or "0" when there is none: "run:3" gives 3 and "end"
      // gives 0; a non-number throws NumberFormatException and ends the job.
      val id = op.substringAfter(':', "0").toInt()
      when (op.substringBefore(':')) {
        "run" -> println("run $id: ${menu.executeItem.startSuspending(requestLifetime, id)}")
        "preview" -> println("preview $id: ${menu.previewItem.startSuspending(requestLifetime, id)}")
        "expand" -> RdExpandSubmenuRequest(id).also { request ->
          menu.expandSubmenu.set(request)
          // The submenu is read right after the request is set; an unfilled one prints null.
          println("expand $id: ${request.submenu.value?.items?.value?.items?.map { it.describe() }}")
        }
        "end" -> requestLifetime.terminate()
        "dispose" -> editor.isDisposed = true
        "nofile" -> {
          editor = ExampleEditor("no file")
          // Replaces both the editor and the menu, so later operations go to this menu.
          menu = AltEnterMenu(session, editor).createModel(lifetime, exampleIntentions())
          val first = menu.items.value!!.items.first().id
          println("run $first of a menu for an editor without a file: ${menu.executeItem.startSuspending(requestLifetime, first)}")
        }
      }
    }
  }
  lifetime.terminate()
}

/**
 * Input: who runs the commands ("guest" or "host"), then "editor-guest" or "editor-host" to give the editor of that client.
 * Each command runs interactively and in batch; the executor shows what it ran.
 */
fun modCommandJob(host: Host, args: List<String>) {
  val lifetime = host.session.lifetime.createNested()
  val guest = ClientAppSession(lifetime, ClientKind.GUEST, ClientId("guest"))
  // Without a second argument there is no editor; "editor-guest" assigns the editor to the guest,
  // and any other value assigns it to the client id "host".
  val editor = args.getOrNull(1)?.let { ExampleEditor("").also { e -> ClientEditorManager.assign(e, if (it == "editor-guest") guest.clientId else ClientId("host")) } }
  val commands = listOf(ModNothing, ModUpdateSystemOptions(), ModShowConflicts(), ModCompositeCommand(listOf(ModNothing, ModUpdateSystemOptions())))
  // A ModDisplayMessage is shown with its text, and any other command by its class's simple name.
  val describe = { command: ModCommand -> (command as? ModDisplayMessage)?.let { "error message '${it.messageText}'" } ?: command.javaClass.simpleName }
  ClientId.withClientId(if (args.firstOrNull() == "guest") guest.clientId else ClientId("host")) {
    for (command in commands) {
      // A fresh executor per command, so executed[0] and executed[1] below are this command's
      // interactive and batch runs.
      val executor = RemoteModCommandExecutor()
      executor.executeInteractively(ActionContext(host.project), command, editor)
      val batch = executor.executeInBatch(ActionContext(host.project), command)
      println("${describe(command)}: interactively ran ${describe(executor.executed[0])}, in batch ran ${describe(executor.executed[1])} ($batch)")
    }
  }
  lifetime.terminate()
}
