/*
 * Registers two console filters, binds them to the client's filter model, and answers the client's
 * account model with refusals, printing what each call returns. Both filters turn a line into link
 * or color items with absolute offsets in the whole text. Their links are FileLink objects whose
 * navigate appends to a shared list that consoleFilterJob polls after firing the client's navigate
 * requests. filtersRegistered registers the filter extensions once per process, and
 * bindConsoleFilters must run before the filter model is used. accountJob installs the refusing
 * handlers first, sets the client's auth data, then calls each BackendJbaInfoModelHost operation
 * and finally clears the marker.
 */
package example

import com.intellij.execution.filters.ConsoleFilterProvider
import com.intellij.execution.filters.Filter
import com.intellij.execution.filters.HyperlinkInfo
import com.intellij.ide.gdpr.Version
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.editor.markup.TextAttributes
import com.intellij.openapi.project.Project
import com.intellij.ui.JBAccountInfoService
import com.intellij.unscramble.AnalyzeStacktraceUtil
import com.jetbrains.rd.ide.model.AgreementAcceptanceResultModel
import com.jetbrains.rd.ide.model.FilterHyperlinkModel
import com.jetbrains.rd.ide.model.FilterInfo
import com.jetbrains.rd.ide.model.FilterKind
import com.jetbrains.rd.ide.model.JbaAuthDataModel
import com.jetbrains.rd.ide.model.JbaInfoModel
import com.jetbrains.rd.ide.model.JbaServiceConfigurationModel
import com.jetbrains.rd.ide.model.JbaUserModel
import com.jetbrains.rd.ide.model.LicenseListResultModel
import com.jetbrains.rd.ide.model.LoginResultModel
import com.jetbrains.rd.ide.model.NavigateInfo
import com.jetbrains.rd.ide.model.filterProviderModel
import com.jetbrains.rd.ide.model.jbaInfoModel
import com.jetbrains.rdserver.core.getProtocol
import com.jetbrains.rdserver.core.protocolModel
import com.jetbrains.rdserver.filters.BackendConsoleFilterHost
import com.jetbrains.rdserver.jba.BackendJbaInfoModelHost
import kotlinx.coroutines.runBlocking
import java.awt.Color
import java.awt.EventQueue
import java.util.concurrent.CopyOnWriteArrayList

/** Where the example's links lead: navigating records the target. */
class FileLink(val target: String) : HyperlinkInfo {
  /**
   * Navigation can arrive on a different thread than the polling in awaitNavigations, and the
   * copy-on-write list lets both use it without a lock.
   */
  override fun navigate(project: Project) {
    navigations += "${project.name}: $target"
  }

  companion object {
    /**
     * The list is shared by every FileLink and never cleared, so entries pile up across jobs run
     * in one process.
     */
    val navigations = CopyOnWriteArrayList<String>()
  }
}

/**
 * ERROR items take their colors from this named key, red by default, while WARN items get bare
 * attributes with no key.
 */
val ERROR_OUTPUT: TextAttributesKey = TextAttributesKey.createTextAttributesKey("EXAMPLE_ERROR_OUTPUT", TextAttributes(foregroundColor = Color.RED))

/** Links "see FILE:LINE", highlights "ERROR" in a registered key's colors and "WARN" in colors of no key; fails on "CRASH". */
class ExampleConsoleFilter : Filter {
  override fun applyFilter(line: String, entireLength: Int): Filter.Result? {
    // check throws IllegalStateException with this message, which shows how a failing filter is
    // reported.
    check("CRASH" !in line) { "the console filter crashed" }
    // entireLength runs to the end of this line, so with 30 and "ERROR here see A.kt:3" (21
    // chars), lineStart is 9, ERROR covers 9..14 and the link covers 24..30, after "see ".
    val lineStart = entireLength - line.length
    // Only the first match of each kind counts, and listOfNotNull drops the kinds that did not
    // match, so a line yields at most three items.
    val items = listOfNotNull(
      Regex("see (\\S+:\\d+)").find(line)?.let { Filter.ResultItem(lineStart + it.range.first + 4, lineStart + it.range.last + 1, FileLink(it.groupValues[1])) },
      line.indexOf("ERROR").takeIf { it >= 0 }?.let { Filter.ResultItem(lineStart + it, lineStart + it + 5, null, ERROR_OUTPUT.defaultAttributes) },
      line.indexOf("WARN").takeIf { it >= 0 }?.let { Filter.ResultItem(lineStart + it, lineStart + it + 4, null, TextAttributes(foregroundColor = Color.ORANGE)) },
    )
    // A line with no items gives null, not an empty Result.
    return items.takeIf { it.isNotEmpty() }?.let(Filter::Result)
  }
}

/** Links the "(FILE:LINE)" of stack-trace lines. */
class ExampleStacktraceFilter : Filter {
  override fun applyFilter(line: String, entireLength: Int): Filter.Result? {
    // For "  at a.B.c(B.kt:12)" the link covers "B.kt:12"; group 1 always exists when the regex
    // matches, so !! cannot fail.
    val match = Regex("at \\S+\\((\\S+:\\d+)\\)").find(line) ?: return null
    val group = match.groups[1]!!
    val lineStart = entireLength - line.length
    return Filter.Result(listOf(Filter.ResultItem(lineStart + group.range.first, lineStart + group.range.last + 1, FileLink(group.value))))
  }
}

/**
 * lazy runs both registrations once, on first access, so repeated bindConsoleFilters calls add no
 * duplicate extensions.
 */
private val filtersRegistered by lazy {
  ConsoleFilterProvider.FILTER_PROVIDERS.registerExtension(object : ConsoleFilterProvider {
    override fun getDefaultFilters(project: Project) = arrayOf<Filter>(ExampleConsoleFilter())
  })
  AnalyzeStacktraceUtil.EP_NAME.factories.registerExtension { ExampleStacktraceFilter() }
}

/** The example's console filters are registered; the client's filter model of [session] is bound. */
fun bindConsoleFilters(session: ClientProjectSession) = filtersRegistered.also {
  // getService is called only to make the service exist for the session; the returned instance is
  // not needed.
  session.getService(BackendConsoleFilterHost::class.java)
  // The empty invokeAndWait returns once the AWT events already queued have run.
  EventQueue.invokeAndWait { }
}

/** Waits (5 s at most) until [count] navigations arrived. */
fun awaitNavigations(count: Int) {
  // The deadline is 5e9 ns, polled every 20 ms; on timeout this returns quietly with fewer
  // navigations.
  val deadline = System.nanoTime() + 5_000_000_000L
  while (FileLink.navigations.size < count && System.nanoTime() < deadline) Thread.sleep(20)
}

/** Input: the filter kind (StackTrace, Console, All), then console lines. The client's highlighters, then it follows each link. */
fun consoleFilterJob(host: Host, args: List<String>) {
  val session = ClientProjectSession(host.project, host.session)
  bindConsoleFilters(session)
  val model = session.protocolModel.filterProviderModel
  // valueOf throws IllegalArgumentException for a name that is not a FilterKind constant.
  val kind = FilterKind.valueOf(args.getOrElse(0) { "All" })
  // The lines are joined with "\n", and the filters' offsets refer to this joined text.
  val text = args.drop(1).joinToString("\n")
  val highlighters = runBlocking { model.applyFilter.startSuspending(FilterInfo(text, kind)) }
  highlighters.forEach { println("highlighter: $it") }
  val links = highlighters.filterIsInstance<FilterHyperlinkModel>()
  // a link the backend never made: its offsets match no item
  for (link in links + links.take(1).map { it.copy(startOffset = it.startOffset + 1000) }) model.navigate.fire(NavigateInfo(text, kind, link))
  // The wait counts only the real links; entries left by earlier jobs count too and can end the
  // wait early.
  awaitNavigations(links.size)
  println("navigated: ${FileLink.navigations}")
}

/** The example's client: it never grants an account, a licence, a trial or an agreement. */
fun answerAsRefusingClient(model: JbaInfoModel, log: (String) -> Unit = ::println) {
  // set replaces any handler already installed for that call; each handler logs and then returns a
  // refusal.
  model.getServiceConfiguration.set { log("client asked for the service configuration"); JbaServiceConfigurationModel("http://localhost/account") }
  model.performLogin.set { log("client asked to log in: $it"); LoginResultModel(null, "login is not available") }
  model.getAvailableLicenses.set { log("client asked for licences: $it"); LicenseListResultModel(emptyList(), null, false) }
  model.issueTrialLicense.set { log("client asked for a trial: $it"); LicenseListResultModel(emptyList(), "trials are not available", true) }
  model.issueTrialLicenseDryRun.set { log("client asked for a trial dry run: $it"); LicenseListResultModel(emptyList(), "trials are not available", true) }
  model.recordAgreementAcceptance.set { log("client asked to record an agreement: $it"); AgreementAcceptanceResultModel("the agreement was not recorded") }
}

/** The account views before and after the client signs in, each call and its refusal; then the marker is cleared. */
fun accountJob(host: Host, args: List<String>) {
  val model = host.session.getProtocol().jbaInfoModel
  // The handlers go in before any host call, so every call below finds an answer on the client
  // side.
  answerAsRefusingClient(model)
  val accountHost = BackendJbaInfoModelHost.getInstance(host.session)
  // Printed before any auth data is set, so this shows the host's starting values.
  println("user ${accountHost.userData.value}, token ${accountHost.idToken.value}")
  // The client's auth data is set on the model, and the host's userData and idToken are read again
  // right after.
  model.jbaAuthData.set(JbaAuthDataModel(JbaUserModel("42", "user", "user@localhost"), "token-1"))
  println("user ${accountHost.userData.value}, token ${accountHost.idToken.value}")
  // Each call below goes through the handlers installed above, so each prints a log line and then
  // its refusal.
  runBlocking {
    println(" -> ${accountHost.getServiceConfiguration()}")
    println(" -> ${accountHost.performLogin(JBAccountInfoService.LoginMode.AUTO, null)}")
    println(" -> ${accountHost.getAvailableLicenses("EX")}")
    println(" -> ${accountHost.issueTrialLicense("EX", listOf("usage statistics"))}")
    println(" -> ${accountHost.dryRunIssueTrialLicense("EX")}")
    println(" -> ${accountHost.recordAgreementAcceptance("EX", "terms", Version(1, 0))}")
  }
  // After the marker is cleared, the values and getInstance are printed again; runCatching prints
  // its exception or null.
  BackendJbaInfoModelHost.setMarker(null)
  println("marker cleared: user ${accountHost.userData.value}, token ${accountHost.idToken.value}")
  println("getInstance: ${runCatching { BackendJbaInfoModelHost.getInstance(host.session) }.exceptionOrNull()}")
}
