/*
 * Tests the backend message router, which passes a client's query to its registered handlers in
 * turn and turns their callbacks into a success or failure result. The Handler helper records each
 * request, counts cancellations, and either answers at once, declines, or keeps the callback so a
 * test can answer later. Pending queries start undispatched, so they reach the handler before the
 * test removes handlers, cancels or answers.
 */
package com.jetbrains.rdserver.cef

import com.jetbrains.rd.ide.model.RdCefFrame
import com.jetbrains.rd.ide.model.RdCefQuery
import com.jetbrains.rd.ide.model.RdCefQueryFailure
import com.jetbrains.rd.ide.model.RdCefQuerySuccess
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.cef.browser.CefBrowser
import org.cef.browser.CefFrame
import org.cef.callback.CefQueryCallback
import org.cef.handler.CefMessageRouterHandler
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class BackendCefMessageRouterTest {
  private val router = BackendCefMessageRouter(null)
  private val browser = object : CefBrowser { override val identifier = 1 }
  private val otherBrowser = object : CefBrowser { override val identifier = 2 }
  /**
   * Every query shares id 7, persistent false and the same main frame; only the request text
   * differs.
   */
  private fun query(request: String) = RdCefQuery(7, request, false, RdCefFrame("main", "http://localhost/"))

  /** Declines, answers with its name, or holds the query unless it [answer]s. */
  private inner class Handler(val name: String, val accepts: Boolean = true, val answer: Boolean = true) : CefMessageRouterHandler {
    val asked = ArrayList<String>()
    var cancelled = 0
    val held = ArrayList<CefQueryCallback>()

    override fun onQuery(browser: CefBrowser, frame: CefFrame?, queryId: Long, request: String, persistent: Boolean, callback: CefQueryCallback): Boolean {
      asked += request
      // Returning accepts tells the router whether this handler took the query; a held callback
      // leaves the query pending.
      if (accepts && answer) callback.success("$name:$request")
      if (accepts && !answer) held += callback
      return accepts
    }

    override fun onQueryCanceled(browser: CefBrowser, frame: CefFrame?, queryId: Long) {
      cancelled++
    }
  }

  @Test
  fun `the first accepting handler answers`() = runBlocking {
    val declining = Handler("declining", accepts = false)
    val second = Handler("second")
    val third = Handler("third")
    // Handlers are asked in order: the declining one sees the query, the second answers it, and
    // the third is never asked.
    listOf(declining, second, third).forEach { router.addHandler(it, false) }
    assertEquals(RdCefQuerySuccess("second:ping"), router.handleQuery(browser, query("ping")))
    assertEquals(listOf("ping"), declining.asked)
    assertTrue(third.asked.isEmpty())

    // Adding third again with true makes it answer the next query ahead of second.
    router.addHandler(third, true)
    assertEquals(RdCefQuerySuccess("third:pong"), router.handleQuery(browser, query("pong")))
  }

  @Test
  fun `no accepting handler gives failure -1`() = runBlocking {
    // With no handler at all, as with only a declining one, the result is code -1 with a null
    // message.
    assertEquals(RdCefQueryFailure(-1, null), router.handleQuery(browser, query("ping")))
    router.addHandler(Handler("declining", accepts = false), false)
    assertEquals(RdCefQueryFailure(-1, null), router.handleQuery(browser, query("ping")))
  }

  @Test
  fun `removing the handler of a pending query ends it with failure -1`() = runBlocking {
    val holding = Handler("holding", answer = false)
    router.addHandler(holding, false)
    // UNDISPATCHED runs the query up to its first suspension, so the handler holds the callback
    // before it is removed.
    val response = async(start = CoroutineStart.UNDISPATCHED) { router.handleQuery(browser, query("ping")) }
    assertTrue(router.removeHandler(holding))
    // The pending query ends with code -1 and an empty message, not the null message of an
    // unaccepted query; the handler is told once, and a second removal returns false.
    assertEquals(RdCefQueryFailure(-1, ""), response.await())
    assertEquals(1, holding.cancelled)
    assertFalse(router.removeHandler(holding))
  }

  @Test
  fun `cancelPending ends only the queries of the given browser and handler`() = runBlocking {
    val holding = Handler("holding", answer = false)
    router.addHandler(holding, false)
    val response = async(start = CoroutineStart.UNDISPATCHED) { router.handleQuery(browser, query("ping")) }
    val otherResponse = async(start = CoroutineStart.UNDISPATCHED) { router.handleQuery(otherBrowser, query("pong")) }
    // The first call ends only the other browser's query; the second names a handler with no
    // queries, so it ends nothing.
    router.cancelPending(otherBrowser, null)
    router.cancelPending(null, Handler("other"))
    assertEquals(RdCefQueryFailure(-1, ""), otherResponse.await())
    // The first browser's query is still pending and takes the late answer.
    holding.held.first().success("answered")
    assertEquals(RdCefQuerySuccess("answered"), response.await())
    assertEquals(1, holding.cancelled)
  }

  @Test
  fun `a caller that gives up cancels the handler's query`() = runBlocking {
    val holding = Handler("holding", answer = false)
    router.addHandler(holding, false)
    val response = async(start = CoroutineStart.UNDISPATCHED) { router.handleQuery(browser, query("ping")) }
    // Cancelling the waiting coroutine makes await throw CancellationException, and the router
    // cancels the handler's query once.
    response.cancel()
    assertTrue(runCatching { response.await() }.exceptionOrNull() is CancellationException)
    assertEquals(1, holding.cancelled)
  }
}
