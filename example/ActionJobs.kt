/*
 * Builds a small set of example actions and runs jobs that drive the backend's action machinery
 * for a remote client, printing what each step returns. registerExampleActions makes a reversing
 * group of three actions: one always hidden, one naming the status bar's editor, and one carrying
 * an inline action. It registers them and a separator under "Example." ids, and the jobs that use
 * those ids call it first. actionRegistryJob sends registrations to the client model, while
 * actionRequestsJob binds the async action host and sends update, children, expand and rearrange
 * requests whose data context comes from the timestamp set built by exampleTimestamps. The other
 * jobs dump an update session's caches, read timestamps directly and build completion lookup
 * models.
 */
package example

import com.intellij.codeInsight.intention.preview.IntentionPreviewInfo
import com.intellij.codeInsight.lookup.LookupElement
import com.intellij.codeInsight.lookup.impl.LookupImpl
import com.intellij.codeWithMe.withClientId
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.actionSystem.PlatformDataKeys
import com.intellij.openapi.actionSystem.Separator
import com.intellij.openapi.actionSystem.ex.ActionUtil
import com.intellij.openapi.actionSystem.impl.SuspendingUpdateSessionImpl
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.util.registry.Registry
import com.intellij.openapi.wm.StatusBar
import com.jetbrains.codeWithMe.model.PortForwardingSuggestion
import com.jetbrains.codeWithMe.model.SuggestionTimestampModel
import com.jetbrains.rd.ide.model.ActionTimestampSetModel
import com.jetbrains.rd.ide.model.AsyncActionRearrangeRequest
import com.jetbrains.rd.ide.model.AsyncActionUpdateRequest
import com.jetbrains.rd.ide.model.RdFileEditorId
import com.jetbrains.rd.ide.model.StatusBarTimestampModel
import com.jetbrains.rd.platform.codeWithMe.portForwarding.Suggestion
import com.jetbrains.rd.ide.model.asyncActionsModel
import com.jetbrains.rdserver.actions.ActionTimestampSet
import com.jetbrains.rdserver.actions.BackendActionConverter
import com.jetbrains.rdserver.actions.BackendActionTimestampProvider
import com.jetbrains.rdserver.actions.BackendActionTimestampValidator
import com.jetbrains.rdserver.actions.BackendActionsRegistrationHost
import com.jetbrains.rdserver.actions.BackendAsyncActionHost
import com.jetbrains.rdserver.actions.dumpUpdateSessionCaches
import com.jetbrains.rdserver.actions.timestamps.BackendPlatformTimestampProvider
import com.jetbrains.rdserver.actions.timestamps.StatusBarTimestamp
import com.jetbrains.rdserver.actions.timestamps.SuggestionTimestamp
import com.jetbrains.rdserver.completion.BindLookupModelLambda
import com.jetbrains.rdserver.completion.CustomLookupModelLambda
import com.jetbrains.rdserver.completion.CustomPreviewProvider
import com.jetbrains.rdserver.core.getProtocol
import com.jetbrains.rdserver.fileEditors.BackendFileEditorHost
import com.jetbrains.rdserver.portForwarding.utils.PortForwardingSessionUtils
import com.jetbrains.rdserver.portForwarding.utils.SuggestionHolder
import kotlinx.coroutines.runBlocking
import java.awt.EventQueue
import java.util.UUID

/** An action whose text names the editor of the status bar in its data context. */
class EditorNameAction : AnAction("Editor name") {
  /**
   * The status bar is looked up by the data key's name, and the ?. chain turns a missing status
   * bar or a missing current editor into null, so the text then reads "editor: null".
   */
  override fun update(e: AnActionEvent) {
    val statusBar = e.dataContext.getData(PlatformDataKeys.STATUS_BAR.name) as? StatusBar
    e.presentation.text = "editor: ${statusBar?.currentEditor?.name}"
  }
}

/** An action hidden in every context. */
class HiddenAction : AnAction("Hidden") {
  /**
   * Because this runs on every update, the action never reaches a group's visible children.
   */
  override fun update(e: AnActionEvent) {
    e.presentation.isVisible = false
  }
}

/** A group that shows its visible children in reverse order. */
class ReversingGroup(children: List<AnAction>) : DefaultActionGroup("Reversing", children) {
  /**
   * Only children that stayed visible after update arrive here, so Hello, Hidden, EditorName shows
   * as EditorName, Hello.
   */
  override fun postProcessVisibleChildren(visibleChildren: List<AnAction>) = visibleChildren.reversed()
}

/**
 * Only the name is given; it is what gets registered with BackendFileEditorHost and read back
 * through the status bar's current editor.
 */
class ExampleFileEditor(override val name: String) : FileEditor

/** Registers the example's actions: a group of three (one hidden, one with an inline action), a separator, the editor-name action. */
fun registerExampleActions(): DefaultActionGroup {
  val manager = ActionManager.getInstance()
  val hello = object : AnAction("Hello") {}
  val inline = object : AnAction("Inline") {}
  // The inline action rides on Hello's template presentation under ActionUtil.INLINE_ACTIONS, and
  // it needs its own id below so the client can name it.
  hello.templatePresentation.putClientProperty(ActionUtil.INLINE_ACTIONS, listOf(inline))
  // The child order matters: getChildren(null)[1] and [2] below pick HiddenAction and
  // EditorNameAction by position.
  val group = ReversingGroup(listOf(hello, HiddenAction(), EditorNameAction()))
  // Every action, the separator included, gets a string id because the requests in these jobs
  // refer to actions only by id.
  listOf("Example.Hello" to hello, "Example.Inline" to inline, "Example.Hidden" to group.getChildren(null)[1],
         "Example.EditorName" to group.getChildren(null)[2], "Example.Group" to group, "Example.Separator" to Separator())
    .forEach { (id, action) -> manager.registerAction(id, action) }
  // The group is returned so callers can expand it without looking it up by id.
  return group
}

/** Input: "skip" to keep the registry from the client. The client gets the registry, then a changed action's new model. */
fun actionRegistryJob(host: Host, args: List<String>) {
  registerExampleActions()
  // The registry value is set before the model is created below, so it is already in place when
  // modelCreated runs.
  if (args.firstOrNull() == "skip") Registry.setValue("rdserver.actions.registry.skip.send", "true")
  val model = host.session.getProtocol().asyncActionsModel
  // The subscription comes before modelCreated so the first batch sent to the client is printed
  // too; it lasts as long as the session lifetime.
  model.registerActions.advise(host.session.lifetime) { models -> println("client registers: ${models.joinToString()}") }
  // modelCreated suspends, and runBlocking holds the job until it returns.
  runBlocking { BackendActionsRegistrationHost.getInstance(host.session).modelCreated(model) }
  // Changing Hello's template text after registration is the change whose new model should reach
  // the client.
  ActionManager.getInstance().getAction("Example.Hello")!!.templatePresentation.text = "Hello again"
  // An empty invokeAndWait returns only after the AWT events queued before it have run, so work
  // posted there finishes before the job ends.
  EventQueue.invokeAndWait { }
}

/** The example client's request context: the status bar shows the editor named [editorName]. */
fun exampleTimestamps(host: Host, editorName: String?): ActionTimestampSetModel {
  val projectSession = ClientProjectSession(host.project, host.session)
  // Registers the platform provider, the one that builds timestamp sets from the models a request
  // carries; each call registers another instance.
  BackendActionTimestampProvider.EP.registerExtension(BackendPlatformTimestampProvider())
  // A null name leaves the status-bar timestamp without an editor id; otherwise the id is the one
  // the host hands out for the new editor.
  val editorId = editorName?.let { BackendFileEditorHost.getInstance(projectSession).register(ExampleFileEditor(it)) }
  return ActionTimestampSetModel(listOf(StatusBarTimestampModel(editorId)))
}

/** Input: the name of the editor the client's status bar shows. The client's requests about the example's group. */
fun actionRequestsJob(host: Host, args: List<String>) {
  registerExampleActions()
  // With no argument the status bar shows an editor named "Main.kt".
  val timestamps = exampleTimestamps(host, args.firstOrNull() ?: "Main.kt")
  val model = host.session.getProtocol().asyncActionsModel
  // Binding attaches the host to the model, so the calls below are answered by it.
  BackendAsyncActionHost.getInstance(host.session).bind(model)
  runBlocking {
    // The update sees the data context built from timestamps, so EditorNameAction's text comes
    // from the editor registered above, e.g. "editor: Main.kt".
    println("update Example.EditorName: ${model.updateAction.startSuspending(AsyncActionUpdateRequest("Example.EditorName", timestamps))}")
    // The same group is asked for its children and then expanded; the two answers show where
    // ReversingGroup's reversal and HiddenAction's hiding take effect.
    println("children of Example.Group: ${model.getChildren.startSuspending(AsyncActionUpdateRequest("Example.Group", timestamps))}")
    println("expand Example.Group: ${model.expandGroup.startSuspending(AsyncActionUpdateRequest("Example.Group", timestamps))}")
    // The rearrange names the two children that stay visible, Hello and EditorName, in this order.
    val rearrange = AsyncActionRearrangeRequest("Example.Group", listOf("Example.Hello", "Example.EditorName"), timestamps)
    println("rearrange Example.Group: ${model.rearrangeActions.startSuspending(rearrange)}")
    // This status-bar timestamp names an editor id that was never registered in this job, so the
    // print shows what the update answers for it.
    val unknownEditor = ActionTimestampSetModel(listOf(StatusBarTimestampModel(RdFileEditorId(999))))
    println("update Example.EditorName for an editor id the client never had: ${model.updateAction.startSuspending(AsyncActionUpdateRequest("Example.EditorName", unknownEditor))}")
    // "No.Such" is registered nowhere, and the request carries no timestamps; runCatching prints
    // the call's exception, or null if it succeeds.
    println("update of an unknown id: ${runCatching { model.updateAction.startSuspending(AsyncActionUpdateRequest("No.Such")) }.exceptionOrNull()}")
  }
}

/** An update session of the example's group, filled or left empty ("empty"), dumped for the client. */
fun updateCachesJob(host: Host, args: List<String>) {
  val group = registerExampleActions()
  // The session uses an empty data context, so EditorNameAction's update finds no status bar and
  // its text becomes "editor: null".
  val updateSession = SuspendingUpdateSessionImpl(DataContext.EMPTY)
  runBlocking {
    // Expanding the group fills the session's caches; with "empty" they stay unfilled before the
    // dump.
    if (args.firstOrNull() != "empty") updateSession.expandedChildren(group)
    // getId gives the registered id, or null for an action that was registered under no id.
    updateSession.visitCaches { action, kind, _ -> println("cached: ${ActionManager.getInstance().getId(action)} $kind") }
    // The dump returns a triple, which is destructured here into presentations, children and
    // inline actions for the group.
    val (presentations, children, inline) =
      dumpUpdateSessionCaches(updateSession, host.session, BackendActionConverter(), BackendActionConverter.Options(host.session), group)
    println("presentations: $presentations\nchildren: $children\ninline actions: $inline")
  }
}

/** Input: the name of an editor the client has open. The status-bar and suggestion timestamps' data. */
fun timestampsJob(host: Host, args: List<String>) {
  val projectSession = ClientProjectSession(host.project, host.session)
  // register returns the id by which the client refers to this editor.
  val editorId = BackendFileEditorHost.getInstance(projectSession).register(ExampleFileEditor(args.firstOrNull() ?: "Main.kt"))
  // A registered id and null go through the same lookup; the ?. chain below prints null for
  // whatever the timestamp's data lacks.
  for (id in listOf(editorId, null)) {
    val statusBar = StatusBarTimestamp(projectSession, id).getData()
    println("status bar for editor id $id: project ${statusBar?.project?.name}, editor ${statusBar?.currentEditor?.name}")
  }
  val suggestionId = UUID.randomUUID()
  // The suggestion goes into the shared sessionsMap under a fresh UUID, and that key is the one
  // SuggestionTimestamp looks up.
  PortForwardingSessionUtils.sessionsMap[suggestionId] = SuggestionHolder(PortForwardingSuggestion(8080))
  println("suggestion: ${(SuggestionTimestamp(suggestionId).getData())?.suggestedHostPort}")
  // A second random UUID is not in the map, so this prints what getData answers for a missing
  // suggestion.
  println("unknown suggestion: ${SuggestionTimestamp(UUID.randomUUID()).getData()}")
  // single() below throws unless exactly one provider is registered at that point, so no earlier
  // registration may have happened in this process, for example through exampleTimestamps.
  BackendActionTimestampProvider.EP.registerExtension(BackendPlatformTimestampProvider())
  println("providers: ${BackendActionTimestampProvider.EP.extensionList.size}, validators: ${BackendActionTimestampValidator.EP.extensionList.size}")
  val provider = BackendActionTimestampProvider.EP.extensionList.single()
  // createSet runs under the session's client id, the client for which the editor id was
  // registered.
  val fromModels = withClientId(host.session.clientId) {
    provider.createSet(ActionTimestampSetModel(listOf(StatusBarTimestampModel(editorId), SuggestionTimestampModel(suggestionId))))
  }
  // as? yields null if the context holds no Suggestion under that key; otherwise the port printed
  // is the one stored above.
  println("the client's models give: ${fromModels.timestamps.map { it.model }}, suggested port ${(fromModels.dataContext.getData(SuggestionTimestamp.NAME.name) as? Suggestion)?.suggestedHostPort}")
  // This goes the other way: a data context that already holds a status bar is given to createSet
  // to see which models it derives.
  val statusBarContext = ActionTimestampSet(listOf(StatusBarTimestamp(projectSession, editorId))).dataContext
  println("a data context holding a status bar gives: ${withClientId(host.session.clientId) { provider.createSet(statusBarContext) }.timestamps.map { it.model }}")
}

/** A completion item that previews its insertion as a diff. */
class PreviewedItem(private val text: String) : CustomPreviewProvider {
  /**
   * The preview ignores the editor and the offset and always diffs "val x = " against the same
   * text plus the item's text; "listOf()" gives "val x = listOf()".
   */
  override suspend fun getPreview(editor: Editor, offset: Int) = IntentionPreviewInfo.CustomDiff("Main.kt", "val x = ", "val x = $text")
}

/** Input: the selected item ("previewed" or "plain") and the offset. The previews the client gets. */
fun completionPreviewJob(host: Host, args: List<String>) {
  // Only the first element has a preview provider; the second lets the job compare a plain item
  // against it.
  val lookup = LookupImpl(listOf(LookupElement("listOf()", PreviewedItem("listOf()")), LookupElement("plain")))
  if (args.firstOrNull() == "plain") lookup.currentItem = lookup.items[1]
  // The default offset 8 is the length of "val x = ", the end of the editor's text; a non-numeric
  // argument makes toInt throw NumberFormatException.
  val offset = args.getOrElse(1) { "8" }.toInt()
  val editor = ExampleEditor("val x = ")
  runBlocking {
    // The lambda is built from the session, the editor and the lookup, then invoked with the
    // session lifetime and the offset.
    println("lookup model: ${BindLookupModelLambda(ClientProjectSession(host.project, host.session), editor, lookup)(host.session.lifetime, offset)}")
    // The custom lambda gets no editor or lookup, only the same lifetime and offset, for
    // comparison.
    println("custom lookup model: ${CustomLookupModelLambda()(host.session.lifetime, offset)}")
  }
}
