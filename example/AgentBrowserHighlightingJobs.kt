/*
 * Runs four jobs: forwarding an SSH agent that lives in this process, diffing two lists of range
 * highlighters, routing a browser query through a chain of handlers, and loading a resource from a
 * local echo server through the backend resource handler. ExampleAgentConnection answers identity
 * and sign requests with a key pair made at construction, and it packs each blob with sshStrings.
 * sshAgentJob exposes that agent at the forwarder's socket until one command finishes or Enter is
 * pressed. parseHighlighters and describe convert between text and highlighters for
 * highlightersJob. cefQueryJob shares one CompletableDeferred with its handlers so it can act once
 * a query is held; cefResourceJob pairs startEchoServer with the handler and stops the server in a
 * finally block.
 */
package example

import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.editor.markup.RangeHighlighter
import com.jetbrains.codeWithMe.model.FailureSignRequestResult
import com.jetbrains.codeWithMe.model.RequestIdentitiesArg
import com.jetbrains.codeWithMe.model.SignRequestArg
import com.jetbrains.codeWithMe.model.SignRequestResult
import com.jetbrains.codeWithMe.model.SshAgentIdentity
import com.jetbrains.codeWithMe.model.SuccessSignRequestResult
import com.jetbrains.rd.platform.codeWithMe.sshAgentProxy.SshAgentConnection
import com.jetbrains.rd.ide.model.RdCefFrame
import com.jetbrains.rd.ide.model.RdCefQuery
import com.jetbrains.rdserver.cef.BackendCefMessageRouter
import com.jetbrains.rdserver.cef.BackendDefaultCefResourceHandler
import com.jetbrains.rdserver.daemon.syntax.RangeHighlighterIterator
import com.jetbrains.rdserver.daemon.syntax.calculateDiff
import com.jetbrains.rdserver.daemon.syntax.textAttributesKeys
import com.jetbrains.rdserver.sshAgentProxy.SshAgentForwarder
import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.cef.browser.CefBrowser
import org.cef.browser.CefFrame
import org.cef.callback.CefCallback
import org.cef.callback.CefQueryCallback
import org.cef.handler.CefMessageRouterHandler
import org.cef.misc.IntRef
import org.cef.misc.StringRef
import org.cef.network.CefPostData
import org.cef.network.CefPostDataElement
import org.cef.network.CefRequest
import org.cef.network.CefResponse
import java.net.InetSocketAddress
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.security.KeyPairGenerator
import java.security.Signature
import java.util.Base64

/** The client's ssh agent: it holds one Ed25519 key pair, lists it and signs with it. */
class ExampleAgentConnection : SshAgentConnection {
  /**
   * Each connection makes a new key pair, so the key printed by sshAgentJob works only for that
   * run.
   */
  private val keyPair = KeyPairGenerator.getInstance("Ed25519").generateKeyPair()

  /** The public key in the agent protocol's form: the algorithm name and the 32 key bytes. */
  val publicKeyBlob: ByteArray = sshStrings("ssh-ed25519".toByteArray(), keyPair.public.encoded.takeLast(32).toByteArray())
  /**
   * The line follows the OpenSSH public-key form (type, base64 blob, comment), so it can be pasted
   * into an authorized_keys file.
   */
  val publicKeyLine = "ssh-ed25519 ${Base64.getEncoder().encodeToString(publicKeyBlob)} example"

  /**
   * The same single identity is returned whatever the request holds.
   */
  override fun requestIdentities(arg: RequestIdentitiesArg) = listOf(SshAgentIdentity(publicKeyBlob, "example".toByteArray()))

  override fun sign(arg: SignRequestArg): SignRequestResult {
    // The blobs are compared byte by byte, and a request for any other key gets a failure result
    // rather than an exception.
    if (!arg.keyBlob.contentEquals(publicKeyBlob)) return FailureSignRequestResult()
    // Each call makes its own Signature object, so concurrent sign calls share no signer state.
    val signature = Signature.getInstance("Ed25519").apply { initSign(keyPair.private); update(arg.data) }.sign()
    // The reply wraps the raw signature as two SSH strings: the type name, then the 64 signature
    // bytes.
    return SuccessSignRequestResult(sshStrings("ssh-ed25519".toByteArray(), signature))
  }
}

/**
 * Each array is written as a 4-byte big-endian length and then its bytes, the SSH string encoding;
 * "ssh-ed25519" becomes 00 00 00 0B and 11 bytes. use closes and flushes the stream before
 * toByteArray reads the buffer.
 */
fun sshStrings(vararg strings: ByteArray): ByteArray = ByteArrayOutputStream().also { bytes ->
  DataOutputStream(bytes).use { out -> strings.forEach { out.writeInt(it.size); out.write(it) } }
}.toByteArray()

/** Input: a command to run with SSH_AUTH_SOCK set to the forwarder's socket (none: serve until Enter). */
fun sshAgentJob(host: Host, args: List<String>) {
  // A nested lifetime lets the job stop the forwarder without ending the whole session.
  val lifetime = host.session.lifetime.createNested()
  val connection = ExampleAgentConnection()
  val forwarder = SshAgentForwarder(lifetime, connection, null)
  // start suspends, and runBlocking waits for it, so the socket key is printed only after start
  // has returned.
  runBlocking { forwarder.start() }
  println("SSH_AUTH_SOCK=${forwarder.ipcKey}")
  println("client key: ${connection.publicKeyLine}")
  if (args.isEmpty()) {
    println("serving; press Enter to stop")
    // readLine returns on Enter, or with null when input ends.
    readLine()
  }
  else {
    // stderr is merged into stdout so one reader drains both, and SSH_AUTH_SOCK is set only in the
    // child's environment.
    val process = ProcessBuilder(args).redirectErrorStream(true).apply { environment()["SSH_AUTH_SOCK"] = forwarder.ipcKey }.start()
    // The output is read to its end before waitFor, so the child cannot stall on a full pipe.
    print(process.inputStream.bufferedReader().readText())
    println("command exit code: ${process.waitFor()}")
  }
  // Ending the lifetime asks the forwarder to stop; waitFor bounds the wait, and isAlive then
  // shows whether it stopped in time.
  lifetime.terminate()
  forwarder.waitFor(5000)
  println("forwarder thread alive after its lifetime ended: ${forwarder.isAlive()}")
}

/** Parses "start-end:KEY+KEY,..." into highlighters carrying their text-attributes keys. */
fun parseHighlighters(text: String): List<RangeHighlighter> = text.split(',').filter { it.isNotBlank() }.map { item ->
  val (range, keys) = item.split(':', limit = 2).let { it[0] to it.getOrElse(1) { "" } }
  // The numbers are trimmed but the key names are not; " 7-9" gives 7 and 9, while a range without
  // '-' makes the destructuring throw and a non-number makes toInt throw.
  val (start, end) = range.split('-').map { it.trim().toInt() }
  // For example, "0-5:A+B,7-9" gives 0..5 with keys A and B, then 7..9 with none; blank items are
  // skipped, so "" gives an empty list.
  RangeHighlighter(start, end).apply {
    // Blank key names are dropped, so "5-9:" and "5-9" both give an empty key array.
    textAttributesKeys = keys.split('+').filter { it.isNotBlank() }.map { TextAttributesKey.createTextAttributesKey(it) }.toTypedArray()
  }
}

/**
 * This mirrors the input format so output can be set beside input, and orEmpty prints a
 * highlighter with no keys as "start-end:".
 */
private fun RangeHighlighter.describe() = "$startOffset-$endOffset:${textAttributesKeys.orEmpty().joinToString("+")}"

/** Input: the old and the new highlighters, each as "start-end:KEY+KEY,...". */
fun highlightersJob(host: Host, args: List<String>) {
  // A missing argument counts as no highlighters, so only one side then has entries and the diff
  // has nothing to match against.
  val (removed, added) = calculateDiff(
    RangeHighlighterIterator(parseHighlighters(args.getOrElse(0) { "" })),
    RangeHighlighterIterator(parseHighlighters(args.getOrElse(1) { "" })))
  println("removed: ${removed.joinToString { it.describe() }}")
  println("added: ${added.joinToString { it.describe() }}")
}

/** A page's query handler: "decline" refuses, "answer" and "fail" reply at once, "hold" keeps the query pending. */
class ExampleQueryHandler(private val name: String, val behaviour: String, private val held: CompletableDeferred<Unit>) : CefMessageRouterHandler {
  /**
   * Returning false passes the query on to the next handler; "hold", or any other word, answers
   * nothing and only completes held, leaving the query pending.
   */
  override fun onQuery(browser: CefBrowser, frame: CefFrame?, queryId: Long, request: String, persistent: Boolean, callback: CefQueryCallback): Boolean {
    println("$name ($behaviour) got query $queryId: $request")
    when (behaviour) {
      "decline" -> return false
      "answer" -> callback.success("$name answers $request")
      "fail" -> callback.failure(404, "$name has no $request")
      else -> held.complete(Unit)
    }
    // Every behaviour except decline claims the query, so later handlers never see it.
    return true
  }

  override fun onQueryCanceled(browser: CefBrowser, frame: CefFrame?, queryId: Long) = println("$name saw query $queryId cancelled")
}

/**
 * Input: the request, then the handlers in order ("decline", "answer", "fail", "hold"), then, for a held query,
 * "then=remove" (its handler is removed), "then=cancel" (pending queries are cancelled) or "then=caller" (the caller gives up).
 */
fun cefQueryJob(host: Host, args: List<String>) {
  // The "then=" argument may stand anywhere; only the text after its first '=' is kept.
  val then = args.firstOrNull { it.startsWith("then=") }?.substringAfter('=')
  val held = CompletableDeferred<Unit>()
  val router = BackendCefMessageRouter(null)
  // The handlers are named handler1, handler2 and so on, in argument order after the request, and
  // they are added to the router in that order.
  val handlers = args.drop(1).filter { !it.startsWith("then=") }.mapIndexed { i, behaviour -> ExampleQueryHandler("handler${i + 1}", behaviour, held) }
  handlers.forEach { router.addHandler(it, false) }
  val browser = object : CefBrowser { override val identifier = 1 }
  // A non-persistent query from the main frame; with no arguments its request is empty.
  val query = RdCefQuery(1, args.getOrElse(0) { "" }, false, RdCefFrame("main", "http://localhost/page"))
  runBlocking {
    // The query runs in its own coroutine so it can stay pending while the job acts on it.
    val response = async { router.handleQuery(browser, query) }
    if (then != null) {
      // This requires a hold handler that the query actually reaches; otherwise held never
      // completes and the job waits here forever.
      held.await()
      when (then) {
        "remove" -> router.removeHandler(handlers.first { it.behaviour == "hold" })
        "cancel" -> router.cancelPending(null, null)
        "caller" -> response.cancel()
      }
    }
    // If "caller" cancelled the deferred, await throws CancellationException, which is caught so
    // the job prints and ends normally.
    try {
      println("response: ${response.await()}")
    }
    catch (e: CancellationException) {
      println("the caller gave up")
    }
  }
}

/**
 * Input: the method, the path on a local echo server ("/status/N" answers status N), the body ("-" for none), then
 * request headers as Name=Value.
 */
fun cefResourceJob(host: Host, args: List<String>) {
  val server = startEchoServer()
  try {
    // A missing third argument or "-" means no post data.
    val body = args.getOrElse(2) { "-" }.takeIf { it != "-" }
    // Each pair splits at its first '='; an argument without '=' becomes both name and value, and
    // for a repeated name the last value wins.
    val headers = args.drop(3).associate { it.substringBefore('=') to it.substringAfter('=') }
    // The port is the one the OS assigned, since the server binds port 0.
    val url = "http://127.0.0.1:${server.address.port}${args.getOrElse(1) { "/" }}"
    val request = CefRequest(url, args.getOrElse(0) { "GET" }, headers, body?.let { CefPostData(listOf(CefPostDataElement(it.toByteArray()))) })
    val handler = BackendDefaultCefResourceHandler()
    val callback = object : CefCallback {
      override fun Continue() = println("request sent: ${request.method} $url")
      override fun cancel() = println("request cancelled")
    }
    // Returning the Unit from println leaves the job early, and the finally block still stops the
    // server.
    if (!handler.processRequest(request, callback)) return println("the request could not be opened")
    val response = CefResponse()
    val length = IntRef()
    // getResponseHeaders fills the status, the MIME type and the length, and it takes a StringRef
    // for a redirect URL that the job does not read.
    handler.getResponseHeaders(response, length, StringRef())
    println("status: ${response.status}, mime type: ${response.mimeType}, length: ${length.get()}, Content-type: ${response.getHeaderByName("Content-type")}")
    val content = ByteArrayOutputStream()
    // Each readResponse call fills at most 16 bytes, so a 40-byte body arrives as 16, 16 and 8
    // bytes before the handler returns false.
    val chunk = ByteArray(16)
    val read = IntRef()
    while (handler.readResponse(chunk, chunk.size, read, callback)) content.write(chunk, 0, read.get())
    println("body:\n${content.toString(Charsets.UTF_8)}")
  }
  finally {
    // stop(0) closes the server without waiting for exchanges still in progress.
    server.stop(0)
  }
}

/** Answers with the method, the X- headers and the body it got, as text; "/status/N" answers status N. */
fun startEchoServer(): HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
  // A single "/" context serves every path; "/status/404" answers 404, and any path whose rest is
  // not a number answers 200.
  createContext("/") { exchange ->
    val status = exchange.requestURI.path.removePrefix("/status/").toIntOrNull() ?: 200
    // The body starts with the method and the path, so the text is never empty and the length
    // passed to sendResponseHeaders is never 0, which HttpServer would take as chunked.
    val text = buildString {
      appendLine("${exchange.requestMethod} ${exchange.requestURI.path}")
      // Only X- headers are echoed, compared without regard to case, and repeated values are
      // joined with ", ".
      exchange.requestHeaders.filterKeys { it.startsWith("X-", ignoreCase = true) }.forEach { (name, values) -> appendLine("$name: ${values.joinToString()}") }
      append(exchange.requestBody.readBytes().toString(Charsets.UTF_8))
    }.toByteArray()
    exchange.responseHeaders.add("Content-Type", "text/plain; charset=utf-8")
    // The declared length is the exact size of the bytes written next.
    exchange.sendResponseHeaders(status, text.size.toLong())
    exchange.responseBody.use { it.write(text) }
  }
  // The server runs on the HttpServer's default executor from here until the caller stops it.
  start()
}
