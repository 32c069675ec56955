package com.jetbrains.rdserver.cef

import com.jetbrains.rd.ide.model.RdCefFrame
import com.jetbrains.rd.ide.model.RdCefQueryFailure
import com.jetbrains.rd.ide.model.RdCefQueryResponse
import com.jetbrains.rd.ide.model.RdCefQuerySuccess
import kotlinx.coroutines.CompletableDeferred
import org.cef.browser.CefBrowser
import org.cef.browser.CefFrame
import org.cef.callback.CefQueryCallback

/**
 * The answer of a handler to one query of [browser], awaited by the router.
 */
class CompletableCefQueryCallback(val browser: CefBrowser) : CefQueryCallback {
  private val response = CompletableDeferred<RdCefQueryResponse>()

  override fun success(response: String) {
    this.response.complete(RdCefQuerySuccess(response))
  }

  override fun failure(errorCode: Int, errorMessage: String) {
    response.complete(RdCefQueryFailure(errorCode, errorMessage))
  }

  /** Ends the query unanswered: [await] throws [OurCancellationException] with [reason]. */
  fun cancel(reason: String) {
    response.completeExceptionally(OurCancellationException(reason))
  }

  /** Suspends until the handler answers; the caller is resumed through its own dispatcher, never inside [cancel]. */
  suspend fun await(): RdCefQueryResponse = response.await()
}

/** A query cancelled by the router, not by its caller. */
class OurCancellationException(message: String) : Exception(message)

private class ModelCefFrame(override val identifier: String, override val url: String) : CefFrame

fun fromModel(frame: RdCefFrame): CefFrame = ModelCefFrame(frame.identifier, frame.url)
