// Stand-in for kotlinx.coroutines: the called part, built on the standard library's coroutine primitives (real dispatch, waiting, cancellation, timeouts).
package kotlinx.coroutines

import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadFactory
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.Continuation
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.createCoroutine
import kotlin.coroutines.intrinsics.createCoroutineUnintercepted
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlin.time.Duration

typealias CancellationException = java.util.concurrent.CancellationException

interface CoroutineScope {
  val coroutineContext: CoroutineContext
}

private class ContextScope(override val coroutineContext: CoroutineContext) : CoroutineScope

fun CoroutineScope(context: CoroutineContext): CoroutineScope =
  ContextScope(if (context[Job] != null) context else context + Job())

interface Job : CoroutineContext.Element {
  companion object Key : CoroutineContext.Key<Job>

  override val key: CoroutineContext.Key<*> get() = Key
  val isActive: Boolean
  val isCompleted: Boolean
  val isCancelled: Boolean
  fun cancel(cause: CancellationException? = null)
  suspend fun join()
  fun invokeOnCompletion(handler: (Throwable?) -> Unit)
}

interface Deferred<out T> : Job {
  suspend fun await(): T
}

interface CompletableDeferred<T> : Deferred<T> {
  fun complete(value: T): Boolean
  fun completeExceptionally(exception: Throwable): Boolean
}

/**
 * The Job given here has no complete(), so it ends only when cancelled, once its children are
 * done. kotlinx.coroutines returns a CompletableJob, which complete() can also end.
 */
fun Job(parent: Job? = null): Job = JobSupport(parent)

fun <T> CompletableDeferred(parent: Job? = null): CompletableDeferred<T> = CompletableDeferredImpl(parent)

/**
 * Only two start modes exist here. kotlinx.coroutines also has LAZY and ATOMIC.
 */
enum class CoroutineStart { DEFAULT, UNDISPATCHED }

/**
 * A job: it completes when its own body and all its children are done; cancelling it cancels its children and wakes
 * the waits suspended under it; a failing child cancels it.
 */
internal open class JobSupport(parent: Job?, private val failsParent: Boolean = true) : Job {
  private val parent = parent as? JobSupport
  private val lock = Any()
  private val children = ArrayList<JobSupport>()
  private val onCancel = ArrayList<(CancellationException) -> Unit>()
  private val onDone = ArrayList<(Throwable?) -> Unit>()
  private var cancelCause: CancellationException? = null
  private var failure: Throwable? = null
  private var bodyDone = false
  private var value: Any? = null
  private var done = false

  init {
    this.parent?.attachChild(this)
  }

  override val isActive get() = synchronized(lock) { !done && cancelCause == null }
  override val isCompleted get() = synchronized(lock) { done }
  override val isCancelled get() = synchronized(lock) { cancelCause != null }

  private fun attachChild(child: JobSupport) {
    val cause = synchronized(lock) { children.add(child); cancelCause }
    if (cause != null) child.cancel(cause)
  }

  override fun cancel(cause: CancellationException?) = cancelWith(cause ?: CancellationException("Job was cancelled"))

  private fun cancelWith(cause: CancellationException) {
    val (toCancel, listeners) = synchronized(lock) {
      if (done || cancelCause != null) return
      cancelCause = cause
      children.toList() to onCancel.toList().also { onCancel.clear() }
    }
    toCancel.forEach { it.cancelWith(cause) }
    listeners.forEach { it(cause) }
    if (!hasBody) completeBody(Result.failure(cause))
  }

  /** Registers [listener] for this job's cancellation; when it is cancelled already, calls it at once. */
  internal fun onCancelled(listener: (CancellationException) -> Unit): Boolean {
    val cause = synchronized(lock) { cancelCause ?: return onCancel.add(listener) }
    listener(cause)
    return false
  }

  internal fun removeOnCancelled(listener: (CancellationException) -> Unit) = synchronized(lock) { onCancel.remove(listener) }

  /**
   * Returns nothing here, so a registered handler can't be removed. In kotlinx.coroutines it
   * returns a DisposableHandle for that.
   */
  override fun invokeOnCompletion(handler: (Throwable?) -> Unit) {
    val finished = synchronized(lock) { if (done) true else !onDone.add(handler) }
    if (finished) handler(outcome())
  }

  /** The body's result: a failure other than a cancellation cancels the job and becomes its outcome. */
  internal fun completeBody(result: Result<Any?>): Boolean {
    val error = result.exceptionOrNull()
    synchronized(lock) {
      if (bodyDone) return false
      bodyDone = true
      value = result.getOrNull()
      if (error != null && error !is CancellationException) failure = failure ?: error
    }
    if (error != null) cancelWith(error as? CancellationException ?: CancellationException(error.message).apply { initCause(error) })
    tryFinish()
    return true
  }

  private fun childDone(child: JobSupport, error: Throwable?) {
    synchronized(lock) {
      children.remove(child)
      if (error != null) failure = failure ?: error
    }
    if (error != null) cancelWith(CancellationException(error.message).apply { initCause(error) })
    tryFinish()
  }

  private fun tryFinish() {
    val handlers = synchronized(lock) {
      if (done || !bodyDone || children.isNotEmpty()) return
      done = true
      onDone.toList().also { onDone.clear(); onCancel.clear() }
    }
    val outcome = outcome()
    handlers.forEach { it(outcome) }
    onFinished(outcome)
    parent?.childDone(this, outcome.takeIf { failsParent && it !is CancellationException })
  }

  protected open fun onFinished(outcome: Throwable?) {}

  /** A job without a body of its own (a plain job, a deferred) ends when it is cancelled. */
  protected open val hasBody: Boolean get() = false

  /** Null when the job succeeded, else its failure, or its cancellation. */
  internal fun outcome(): Throwable? = synchronized(lock) { failure ?: cancelCause }

  @Suppress("UNCHECKED_CAST")
  internal fun <T> result(): T = outcome()?.let { throw it } ?: synchronized(lock) { value as T }

  /** Suspends until the job is done; when [cancellable], the caller's own cancellation ends the wait with its cause. */
  internal suspend fun awaitDone(cancellable: Boolean) = suspendCoroutine { cont ->
    val once = AtomicBoolean()
    val callerJob = if (cancellable) cont.context[Job] as? JobSupport else null
    val listener: (CancellationException) -> Unit = { cause -> if (once.compareAndSet(false, true)) cont.resumeWith(Result.failure(cause)) }
    if (callerJob != null && !callerJob.onCancelled(listener)) return@suspendCoroutine
    invokeOnCompletion {
      callerJob?.removeOnCancelled(listener)
      if (once.compareAndSet(false, true)) cont.resume(Unit)
    }
  }

  override suspend fun join() = awaitDone(cancellable = true)
}

private class CompletableDeferredImpl<T>(parent: Job?) : JobSupport(parent), CompletableDeferred<T> {
  override fun complete(value: T) = completeBody(Result.success(value))
  override fun completeExceptionally(exception: Throwable) = completeBody(Result.failure(exception))
  override suspend fun await(): T {
    awaitDone(cancellable = true)
    return result()
  }
}

/** A coroutine: its job is completed by its body's continuation. */
internal open class CoroutineImpl<T>(parentContext: CoroutineContext, failsParent: Boolean = true, private val isLaunched: Boolean = false) :
  JobSupport(parentContext[Job], failsParent), Continuation<T>, CoroutineScope, Deferred<T> {
  private val parentless = parentContext[Job] == null
  override val context: CoroutineContext = parentContext + this
  override val coroutineContext: CoroutineContext get() = context
  override fun resumeWith(result: Result<T>) {
    completeBody(result)
  }

  override suspend fun await(): T {
    awaitDone(cancellable = true)
    return result()
  }

  fun <R> start(start: CoroutineStart, receiver: R, block: suspend R.() -> T) {
    if (start == CoroutineStart.UNDISPATCHED) block.createCoroutineUnintercepted(receiver, this).resumeWith(Result.success(Unit))
    else block.createCoroutine(receiver, this).resume(Unit)
  }

  override val hasBody get() = true

  /**
   * Only a launch with no parent job reports here, through the current thread's handler. A launch
   * under a plain Job() only records its failure in that Job and cancels it. kotlinx.coroutines
   * first asks a CoroutineExceptionHandler in the context, and it also reports a failed launch
   * whose parent is a plain Job().
   */
  override fun onFinished(outcome: Throwable?) {
    // a launched coroutine with no parent to hand its failure to reports it as uncaught
    if (isLaunched && parentless && outcome != null && outcome !is CancellationException) {
      Thread.currentThread().let { it.uncaughtExceptionHandler.uncaughtException(it, outcome) }
    }
  }
}

private fun CoroutineScope.newContext(context: CoroutineContext): CoroutineContext {
  val combined = coroutineContext + context
  return if (combined[ContinuationInterceptor] == null) combined + Dispatchers.Default else combined
}

fun CoroutineScope.launch(
  context: CoroutineContext = EmptyCoroutineContext,
  start: CoroutineStart = CoroutineStart.DEFAULT,
  block: suspend CoroutineScope.() -> Unit
): Job = CoroutineImpl<Unit>(newContext(context), isLaunched = true).also { it.start(start, it, block) }

fun <T> CoroutineScope.async(
  context: CoroutineContext = EmptyCoroutineContext,
  start: CoroutineStart = CoroutineStart.DEFAULT,
  block: suspend CoroutineScope.() -> T
): Deferred<T> = CoroutineImpl<T>(newContext(context)).also { it.start(start, it, block) }

/**
 * Awaits the deferreds in order, so a later one's failure surfaces only after the earlier ones
 * finish. kotlinx.coroutines fails as soon as any one fails.
 */
suspend fun <T> Collection<Deferred<T>>.awaitAll(): List<T> = map { it.await() }

/** Runs [block] as a child of the caller with [context] added, waits for it and its children, and hands on its outcome. */
private suspend fun <T> scoped(context: CoroutineContext, start: CoroutineStart, block: suspend CoroutineScope.() -> T): T {
  val coroutine = CoroutineImpl<T>(kotlin.coroutines.coroutineContext + context, failsParent = false)
  coroutine.start(start, coroutine, block)
  coroutine.awaitDone(cancellable = false)
  return coroutine.result()
}

suspend fun <T> coroutineScope(block: suspend CoroutineScope.() -> T): T = scoped(EmptyCoroutineContext, CoroutineStart.UNDISPATCHED, block)

suspend fun <T> withContext(context: CoroutineContext, block: suspend CoroutineScope.() -> T): T {
  val sameDispatcher = context[ContinuationInterceptor].let { it == null || it == kotlin.coroutines.coroutineContext[ContinuationInterceptor] }
  return scoped(context, if (sameDispatcher) CoroutineStart.UNDISPATCHED else CoroutineStart.DEFAULT, block)
}

class TimeoutCancellationException(message: String) : CancellationException(message)

/** Runs [block], cancelling it once [timeout] has passed; then returns null. */
suspend fun <T> withTimeoutOrNull(timeout: Duration, block: suspend CoroutineScope.() -> T): T? {
  /**
   * A zero or negative timeout still runs the block, which may finish before the timer fires.
   * kotlinx.coroutines returns null at once without running it.
   */
  val timedOut = TimeoutCancellationException("Timed out waiting for $timeout")
  return try {
    coroutineScope {
      val scope = coroutineContext[Job]!!
      val timer = Dispatchers.timer.schedule(Runnable { scope.cancel(timedOut) }, timeout.inWholeNanoseconds.coerceAtLeast(0), TimeUnit.NANOSECONDS)
      try {
        block()
      }
      finally {
        timer.cancel(false)
      }
    }
  }
  catch (e: CancellationException) {
    if (e !== timedOut) throw e
    null
  }
}

abstract class CoroutineDispatcher : AbstractCoroutineContextElement(ContinuationInterceptor), ContinuationInterceptor {
  abstract fun dispatch(context: CoroutineContext, block: Runnable)

  override fun <T> interceptContinuation(continuation: Continuation<T>): Continuation<T> = object : Continuation<T> {
    override val context get() = continuation.context
    override fun resumeWith(result: Result<T>) = dispatch(context, Runnable { continuation.resumeWith(result) })
  }
}

private class ExecutorDispatcher(private val executor: java.util.concurrent.Executor) : CoroutineDispatcher() {
  override fun dispatch(context: CoroutineContext, block: Runnable) = executor.execute(block)
}

/**
 * There is no Main or Unconfined dispatcher here, unlike kotlinx.coroutines.
 */
object Dispatchers {
  private fun threads(name: String): ThreadFactory {
    val count = AtomicInteger()
    return ThreadFactory { Thread(it, "$name-${count.incrementAndGet()}").apply { isDaemon = true } }
  }

  val Default: CoroutineDispatcher =
    ExecutorDispatcher(Executors.newFixedThreadPool(maxOf(2, Runtime.getRuntime().availableProcessors()), threads("DefaultDispatcher-worker")))
  /**
   * An unbounded cached pool. In kotlinx.coroutines IO is capped at 64 threads, or the core count
   * if larger, and shares its threads with Default.
   */
  val IO: CoroutineDispatcher = ExecutorDispatcher(Executors.newCachedThreadPool(threads("IO-worker")))
  internal val timer = Executors.newSingleThreadScheduledExecutor(threads("Timeout"))
}

/** Runs [block] on the calling thread, which serves its dispatches until the block and its children are done. */
fun <T> runBlocking(context: CoroutineContext = EmptyCoroutineContext, block: suspend CoroutineScope.() -> T): T {
  val queue = LinkedBlockingQueue<Runnable>()
  val loop = object : CoroutineDispatcher() {
    override fun dispatch(context: CoroutineContext, block: Runnable) = queue.put(block)
  }
  val coroutine = CoroutineImpl<T>(if (context[ContinuationInterceptor] == null) context + loop else context)
  coroutine.invokeOnCompletion { queue.put(Runnable {}) }
  coroutine.start(CoroutineStart.DEFAULT, coroutine, block)
  while (!coroutine.isCompleted) queue.take().run()
  return coroutine.result()
}

/** Suspends for [duration]; the caller's cancellation ends the wait. */
suspend fun delay(duration: Duration) {
  // A zero or negative duration still suspends and resumes through a dispatch. kotlinx.coroutines
  // returns at once without suspending.
  val elapsed = CompletableDeferred<Unit>()
  Dispatchers.timer.schedule(Runnable { elapsed.complete(Unit) }, duration.inWholeNanoseconds.coerceAtLeast(0), TimeUnit.NANOSECONDS)
  elapsed.await()
}

/** A dispatcher that runs its coroutines on this executor; closing it shuts the executor down. */
class ExecutorCoroutineDispatcher(private val executor: java.util.concurrent.ExecutorService) : CoroutineDispatcher(), AutoCloseable {
  override fun dispatch(context: CoroutineContext, block: Runnable) = executor.execute(block)
  override fun close() = executor.shutdown()
}

fun java.util.concurrent.ExecutorService.asCoroutineDispatcher() = ExecutorCoroutineDispatcher(this)
