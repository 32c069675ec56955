/*
 * Connects an AWT window to a remote LxPanel model in both directions. Model changes to position,
 * size, visibility, input events and graphics configuration, plus repaint requests, are applied to
 * the window; window changes go back to the model through sendPositionToClientIfNeeded,
 * sendSizeToClientIfNeeded and setVisible. The shared reenterLock flag stops a change coming from
 * one side from being written straight back to it. bindTo attaches a graphics adapter from a
 * LuxHostConnection for as long as both this adapter's lifetime and the connection's lifetime stay
 * alive. All painting, graphics creation and font metrics go through that adapter, with a 1x1
 * image as the fallback while unbound.
 */
@file:Suppress("JAVA_MODULE_DOES_NOT_EXPORT_PACKAGE")

package com.jetbrains.rdserver.lux.adapter

import com.intellij.codeWithMe.ClientId
import com.intellij.ide.IdeEventQueue
import com.intellij.openapi.Disposable
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.trace
import com.intellij.openapi.rd.createNestedDisposable
import com.intellij.openapi.wm.IdeFocusManager
import com.intellij.platform.impl.toolkit.IdeGraphicsEnvironment
import com.intellij.platform.impl.toolkit.IdeKeyboardFocusManagerPeer
import com.intellij.platform.impl.toolkit.IdeMouseInfoPeer
import com.intellij.util.ui.ImageUtil
import com.jetbrains.rd.ide.model.LxEvent
import com.jetbrains.rd.ide.model.LxKeyEvent
import com.jetbrains.rd.ide.model.LxLocalComponent
import com.jetbrains.rd.ide.model.LxLocalComponentId
import com.jetbrains.rd.ide.model.LxMouseEvent
import com.jetbrains.rd.ide.model.LxMouseEventType
import com.jetbrains.rd.ide.model.LxPanel
import com.jetbrains.rd.platform.codeWithMe.lux.fromLxInt
import com.jetbrains.rd.platform.codeWithMe.lux.toLx
import com.jetbrains.rd.ui.bindable.views.listControl.utils.pathToRoot
import com.jetbrains.rd.util.addUnique
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.lifetime.intersect
import com.jetbrains.rd.util.reactive.valueOrDefault
import com.jetbrains.rdserver.lux.awt.graphics.LuxGraphicsConfiguration
import com.jetbrains.rdserver.lux.local.LuxBackendLocalBindingManager
import com.jetbrains.rdserver.lux.services.LuxHostConnection
import com.jetbrains.rdserver.lux.services.LuxHostService
import com.jetbrains.rdserver.lux.util.UnattendedHostEventHelper
import com.jetbrains.rdserver.lux.util.fromModel
import java.awt.Color
import java.awt.Component
import java.awt.Container
import java.awt.Cursor
import java.awt.Dimension
import java.awt.Font
import java.awt.FontMetrics
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.GraphicsConfiguration
import java.awt.Image
import java.awt.KeyboardFocusManager
import java.awt.Point
import java.awt.Window
import java.awt.event.ComponentEvent
import java.awt.event.FocusEvent
import java.awt.event.MouseEvent
import java.awt.image.BufferedImage
import java.awt.image.ColorModel
import java.beans.PropertyChangeEvent
import java.beans.PropertyChangeListener
import java.util.function.Consumer
import javax.swing.RootPaneContainer
import javax.swing.SwingUtilities
import sun.awt.AWTAccessor

/**
 * Mirrors LxComponent on Java side.
 */
abstract class LuxComponentAdapter protected constructor(
  outerLifetime: Lifetime,

  protected val model: LxPanel,
  val window: Window
) {
  protected val logger: Logger = Logger.getInstance(LuxComponentAdapter::class.java)
  /**
   * The logger category is a prefix plus the class name; every isTraceEnabled check on it below
   * logs a bare Throwable, so the call stack of each state change is captured.
   */
  protected val paranoidLogger: Logger = Logger.getInstance(
    decryptString(-533454900 - -(-17067).toChar().code, 533454900 - (-16092).toChar().code, 2087887532664L.toInt()) +
    LuxComponentAdapter::class.java.name)

  /**
   * Set between notifyLayoutStarts and notifyLayoutFinish; while true, repaint returns early and
   * runOrQueueAfterLayout queues into afterLayoutActions instead of running.
   */
  private var isInLayout = false
  private val afterLayoutActions = arrayListOf<() -> Unit>()

  // Guards against re-entrant updates between the window and the model
  internal var reenterLock = false

  /**
   * Nested in outerLifetime, so ending the outer lifetime ends this one too; every model
   * subscription, the host registration and the focus listener are scoped to it.
   */
  val lifetime = outerLifetime.createNested()

  /**
   * Non-null only while bound; the termination action registered in bindTo resets it to null.
   */
  private var bindingLifetime: LifetimeDefinition? = null
  /**
   * Disposed when lifetime terminates, for APIs that take a Disposable instead of a Lifetime.
   */
  val disposable: Disposable = lifetime.createNestedDisposable()

  /**
   * Id registered with [LuxHostService].
   */
  val luxId = LuxHostService.getInstance().register(lifetime, this)

  /**
   * Its presence defines isBound and session; bindTo sets it and the end of the binding lifetime
   * disposes it and nulls it.
   */
  private var graphicsAdapter: LuxGraphicsAdapter? = null
  /**
   * Last MOUSE_PRESSED event produced by dispatch, handed to the converter together with later
   * Dragged events so the drag can be related to its press.
   */
  private var lastMousePressedEvent: MouseEvent? = null

  init {
    val key = 2087887532664L.toInt()
    // The lambda, and the decryptString calls inside it, run only when trace logging is enabled.
    logger.trace { decryptString(-533454900 - -(-17065).toChar().code, -533454900 - -(-17130).toChar().code, key) + this }
    if (paranoidLogger.isTraceEnabled) {
      paranoidLogger.trace(Throwable())
    }

    // Makes dispose, and therefore restoreFocus, run when the lifetime is terminated from outside,
    // for example by outerLifetime.
    lifetime.onTermination { dispose() }

    // Client-side position changes are converted to an AWT Point and applied through
    // receivePosition.
    model.position.advise(lifetime) {
      val positionKey = 48927049843247L.toInt()
      logger.trace {
        decryptString(1217509230 + (-2576).toChar().code, 1217509230 + (-12183).toChar().code, positionKey) + it +
        decryptString(1217509230 + (-2572).toChar().code, 1217509230 + (-8632).toChar().code, positionKey) + model.location
      }
      receivePosition(it.fromLxInt())
    }
    // Width and height go to receiveSize, which ignores non-positive values.
    model.size.advise(lifetime) {
      val sizeKey = 76971985061937L.toInt()
      logger.trace {
        decryptString(-1876135980 - 2194, -1876135980 - 22942, sizeKey) + it +
        decryptString(-1876135980 - 2136, -1876135980 - 4140, sizeKey) + model.location
      }
      receiveSize(it.width, it.height)
    }
    // Each incoming input event is converted and dispatched by receiveEvent, which needs a bound
    // session.
    model.events.advise(lifetime) {
      val eventKey = 51046434894758L.toInt()
      logger.trace {
        decryptString(-748540770 - 20426, -748540770 + -(-27994).toChar().code, eventKey) + it +
        decryptString(-748540770 - 20403, -748540770 - 18527, eventKey) + model.location
      }
      receiveEvent(it)
    }
    // Visibility from the model is applied by receiveVisibilityChange unless setVisible is already
    // writing to the model.
    model.visible.advise(lifetime) {
      val visibleKey = 114296491069118L.toInt()
      logger.trace {
        decryptString(1178581440 + (-22509).toChar().code, 1178581440 + (-32608).toChar().code, visibleKey) + it +
        decryptString(1178581440 + (-22477).toChar().code, 1178581440 + (-24729).toChar().code, visibleKey) + model.location
      }
      receiveVisibilityChange(it)
    }
    // The converted configuration is applied only when bound and when it is a
    // LuxGraphicsConfiguration that differs from the window's current one.
    model.graphicsConfiguration.advise(lifetime) { gc -> setGraphicsConfiguration(gc.fromModel()) }
    // The client can ask for a repaint; repaint itself does nothing while unbound or during
    // layout.
    model.requestRepaint.set { _ ->
      val repaintKey = 101542194238948L.toInt()
      logger.trace { decryptString(-577363350 + -(-22558).toChar().code, -577363350 + -(-10179).toChar().code, repaintKey) }
      repaint()
    }

    // Registers the focus listener for this window under lifetime.
    trackInputLocation()
  }

  /** Container inside the window */
  protected val contentPane: Container
    get() = kotlin.run {
      // Swing windows with a root pane give their content pane; a plain AWT window serves as its
      // own container.
      val rootPaneContainer = window as? RootPaneContainer
      rootPaneContainer?.contentPane ?: window
    }

  /**
   * True exactly while a graphics adapter is attached.
   */
  val isBound: Boolean get() = graphicsAdapter != null

  /**
   * Null whenever unbound, which makes receiveEvent drop incoming events.
   */
  val session: ClientAppSession?
    get() = graphicsAdapter?.connection?.session

  /**
   * Runs [action]. A `true` result makes a dispatched key event be reported to [LxPanel.unprocessedKeyEvents].
   */
  protected open fun runWithKeyEventCatching(action: () -> Unit): Boolean {
    // The base version always reports false, so unprocessedKeyEvents fires only in subclasses that
    // override this.
    action()
    return false
  }

  private fun receiveVisibilityChange(v: Boolean) {
    // A set lock means setVisible is currently pushing this value to the model, so the echo is
    // ignored.
    if (reenterLock) return
    reenterLock = true
    try {
      window.isVisible = v
      // A window repaint is only useful when an adapter exists to receive the drawing.
      if (v && isBound) {
        window.repaint()
      }
    }
    finally {
      reenterLock = false
    }
  }

  private fun receiveEvent(event: LxEvent) {
    val key = 2865570865703L.toInt()
    val session = session
    // Without a session there is no client id or target to dispatch to, so the event is logged as
    // an error and dropped.
    if (session == null) {
      logger.error(decryptString(-827707050 - -(-25572).toChar().code, 827707050 - 23089, key) + event +
                   decryptString(-827707050 - -(-25571).toChar().code, -827707050 - -(-26095).toChar().code, key) + this)
      return
    }
    val wasKeyEventProcessed = runWithKeyEventCatching {
      val isDragged = event is LxMouseEvent && event.type == LxMouseEventType.Dragged
      // Dispatch runs under the session's client id so that handlers see the remote client as the
      // current one.
      val resultingAwtEvent = ClientId.withClientId(session.clientId) {
        UnattendedHostEventHelper.convertAndDispatchLxEvent(session, event, window,
                                                            if (isDragged) lastMousePressedEvent else null)
      }

      // Only presses are remembered; releases and other events leave the stored press unchanged.
      if (resultingAwtEvent?.id == MouseEvent.MOUSE_PRESSED) {
        lastMousePressedEvent = resultingAwtEvent as MouseEvent
      }
    }

    // Reported only for key events, and only when the override returned true.
    if (wasKeyEventProcessed && event is LxKeyEvent) {
      // the LxKeyEvent event was dispatched, but no component has consumed the KeyEvent
      model.unprocessedKeyEvents.fire(event)
    }
  }

  private fun receivePosition(p: Point) {
    // A showing window already at p needs nothing; a hidden one is always moved, so the location
    // is correct when it is shown.
    if (window.isShowing && window.location == p) return

    if (reenterLock) return
    reenterLock = true
    try {
      window.location = p

      // For a hidden window only the location is stored; no move event or repaint is issued.
      if (!window.isShowing) return
      // Dispatching COMPONENT_MOVED through the IDE event queue lets move listeners react as if
      // the window had been moved locally.
      val event = ComponentEvent(window, ComponentEvent.COMPONENT_MOVED)
      IdeEventQueue.getInstance().dispatchEvent(event)
      window.repaint()
    }
    finally {
      reenterLock = false
    }
  }

  protected open fun receiveSize(width: Int, height: Int) {
    val dimension = Dimension(width, height)
    // Zero or negative sizes from the model are ignored, so a collapsed client size never shrinks
    // the window to nothing.
    if (width <= 0 || height <= 0) return

    // Compared with the content pane, not the window, because the model size describes the content
    // area.
    if (contentPane.size == dimension) return

    if (reenterLock) return
    reenterLock = true
    try {
      // Preferred sizes are set on both the content pane and the window so that a later pack or
      // layout keeps the size the client asked for; validate then lays out the children.
      contentPane.preferredSize = dimension
      window.preferredSize = dimension
      window.size = dimension
      window.validate()
      window.repaint()
    }
    finally {
      reenterLock = false
    }
  }

  fun sendPositionToClientIfNeeded() {
    val key = 83252978010459L.toInt()
    // Skipped while a model-driven update holds the lock, so a position just received is not sent
    // straight back.
    if (reenterLock) return
    reenterLock = true
    try {
      // This return still runs the finally block, so the lock is always released.
      if (!window.isShowing) return
      val point = window.location.toLx()
      logger.trace {
        decryptString(668063790 + 3551, -668063790 - -11438, key) + model.position.valueOrNull +
        decryptString(668063790 + 3548, 668063790 + 2331, key) + point +
        decryptString(668063790 + 3549, -668063790 - -22266, key) + model.location
      }
      if (paranoidLogger.isTraceEnabled) {
        paranoidLogger.trace(Throwable())
      }
      // Written even if equal; the lock keeps receivePosition from reapplying the same value.
      model.position.set(point)
    }
    finally {
      reenterLock = false
    }
  }

  /**
   * Compares against the model's last size and writes the result to preferredSize; the model's
   * size property is left to the client.
   */
  open fun sendSizeToClientIfNeeded(initialSize: Dimension?) {
    val key = 16751935123745L.toInt()
    if (reenterLock) return
    reenterLock = true

    try {
      val previousSize = model.size.valueOrNull
      // An explicit initialSize wins over the content pane; bindTo passes window.size.
      val actualSize = initialSize ?: contentPane.size
      // With a previous size of 800x600 and an actual size of 800x600 nothing is sent; with
      // 800x601 the height differs and the preferred size is updated.
      val realSizeChanged = previousSize == null || previousSize.width != actualSize.width ||
                            previousSize.height != actualSize.height
      if (!realSizeChanged) return

      // Revalidating a showing window gets its layout up to date before the size is published.
      if (window.isShowing) {
        window.revalidate()
      }

      logger.trace {
        decryptString(-1562616540 - 32434, 1562616540 + (-25506).toChar().code, key) + model.preferredSize.valueOrNull +
        decryptString(-1562616540 - 32433, 1562616540 + 29166, key) + actualSize.toLx() +
        decryptString(-1562616540 - 32440, -1562616540 - 30316, key) + model.location
      }
      if (paranoidLogger.isTraceEnabled) {
        paranoidLogger.trace(Throwable())
      }

      model.preferredSize.set(actualSize.toLx())
    }
    finally {
      reenterLock = false
    }
  }

  fun bindTo(connection: LuxHostConnection) {
    val key = 104113337107200L.toInt()

    logger.trace {
      decryptString(965068410 + 26069, 965068410 + 20448, key) + this +
      decryptString(965068410 + 26068, 965068410 + (-23327).toChar().code, key) + connection
    }
    if (paranoidLogger.isTraceEnabled) {
      paranoidLogger.trace(Throwable())
    }

    // A second bind without an unbind in between is logged as a warning and ignored.
    if (isBound) {
      logger.warn(decryptString(965068410 + 26063, -965068410 + -(-25973).toChar().code, key))
      return
    }

    // The client gets the current geometry of an already showing window before any drawing
    // arrives.
    if (window.isShowing) {
      sendPositionToClientIfNeeded()
      sendSizeToClientIfNeeded(window.size)
    }

    // The binding ends when this adapter's lifetime ends, when the connection's lifetime ends, or
    // when unbind terminates it, whichever comes first.
    val bindingLifetime = LifetimeDefinition(lifetime.intersect(connection.lifetime))
    // bracketIfAlive runs the first action only while the lifetime is alive and runs the second
    // when it terminates, which undoes the binding.
    bindingLifetime.bracketIfAlive(
      {
        graphicsAdapter = connection.bindAdapter(bindingLifetime, this, model)
        LuxBackendLocalBindingManager.bindLocalComponentsIfNeeded(bindingLifetime, this)
      },
      {
        graphicsAdapter?.dispose()
        graphicsAdapter = null
        this.bindingLifetime = null
      }
    )

    this.bindingLifetime = bindingLifetime

    // Must follow the bracket: setGraphicsConfiguration returns early while graphicsAdapter is
    // still null.
    guessInitialGraphicsConfiguration()

    // Sends a first full frame to the freshly bound client.
    repaint()
  }

  fun unbind() {
    val key = 61004729451292L.toInt()
    logger.trace { decryptString(986039610 - (-26394).toChar().code, -986039610 - -23835, key) + this }
    // Unbinding an unbound adapter only logs a warning.
    if (!isBound) {
      logger.warn(decryptString(986039610 - (-26397).toChar().code, -986039610 - -27157, key))
      return
    }
    // Termination runs the cleanup registered in bindTo, disposing the graphics adapter and
    // clearing both fields.
    bindingLifetime?.terminate()
  }

  /**
   * Without an adapter the caller gets a new 1x1 RGB image, so callers never need to handle null.
   */
  fun getImageProxy(): Image = graphicsAdapter?.backBuffer ?: createMockBuffer()

  fun getGraphicsConfiguration() = window.graphicsConfiguration

  fun getColorModel(): ColorModel {
    return window.graphicsConfiguration.colorModel
  }

  /**
   * While unbound each call creates a new 1x1 buffer; drawing on it goes nowhere.
   */
  fun getGraphics(): Graphics2D {
    return graphicsAdapter?.createGraphics() ?: createMockBuffer().createGraphics()
  }

  /**
   * Null while unbound; callers must supply their own metrics then.
   */
  fun getFontMetrics(font: Font): FontMetrics? {
    return graphicsAdapter?.getFontMetrics(font)
  }

  /**
   * setForeground, setBackground and setFont change the adapter's drawing state and do nothing
   * while unbound.
   */
  fun setForeground(c: Color) {
    graphicsAdapter?.setColor(c)
  }

  fun setBackground(c: Color) {
    graphicsAdapter?.setBackground(c)
  }

  fun setFont(f: Font) {
    graphicsAdapter?.setFont(f)
  }

  fun dispose() {
    logger.trace {
      decryptString(-373418430 + -(-5179).toChar().code, -373418430 + -(-7895).toChar().code, 10419964118330L.toInt()) + this
    }
    // Ends the lifetime, which also ends the binding, the model subscriptions and the focus
    // listener.
    lifetime.terminate()
    restoreFocus()
  }

  private fun restoreFocus() {
    val focusManager = IdeFocusManager.getGlobalInstance()
    // Focus moves only if the window itself or one of the focus owner's ancestors is this window.
    if (window.isFocusOwner || focusManager.focusOwner?.pathToRoot()?.any { it == window } == true) {
      focusManager.requestDefaultFocus(false)
    }
  }

  private fun guessInitialGraphicsConfiguration() {
    // bounds gives a copy, so replacing its location leaves the window untouched;
    // getLocationOnScreen is the window location here.
    val boundsOnScreen = window.bounds.apply { location = this@LuxComponentAdapter.getLocationOnScreen() }
    // The configuration is chosen from the screen area the window occupies.
    val gc = IdeGraphicsEnvironment.instance.findGraphicsConfigurationFor(boundsOnScreen)

    setGraphicsConfiguration(gc)
  }

  fun setGraphicsConfiguration(gc: GraphicsConfiguration?): Boolean {
    val key = 63815795525819L.toInt()
    // Each guard returns early: no adapter, a configuration of another type, or one the window
    // already uses.
    val adapter = graphicsAdapter ?: return false
    if (gc !is LuxGraphicsConfiguration) return false
    if (gc == window.graphicsConfiguration) return false

    logger.trace {
      decryptString(-1171372590 + -(-8744).toChar().code, 1171503660 - (-7541).toChar().code, key) + this +
      decryptString(-1171372590 + -(-8745).toChar().code, 1171372590 + (-14864).toChar().code, key) + gc
    }
    if (paranoidLogger.isTraceEnabled) {
      paranoidLogger.trace(Throwable())
    }

    // Sets the window's configuration through AWTAccessor, without the public API, and then passes
    // it to the adapter so its drawing follows suit.
    AWTAccessor.getComponentAccessor().setGraphicsConfiguration(window, gc)
    adapter.setGraphicsConfiguration(gc)

    // The window repaint runs only if the window is visible; the adapter repaint that follows does
    // nothing while unbound or during layout.
    if (window.isVisible) {
      window.repaint()
    }
    repaint()
    return false
  }

  /**
   * Shows or hides the window, binding this adapter first when it becomes visible, and updates the model.
   */
  fun setVisible(v: Boolean) {
    val key = 52399928485017L.toInt()
    // Binding is tried before the window is shown, so the first frame can reach the client.
    if (!isBound && v) {
      LuxHostService.getInstance().bindIfPossible(this)
    }

    // Returns only when both the window and the model already hold v; a visible window whose model
    // still says false goes on and updates the model.
    if (window.isVisible == v && model.visible.valueOrDefault(false) == v) return

    logger.trace {
      decryptString(-1327476960 - 17222, -1327476960 - 6800, key) + model.visible.valueOrNull +
      decryptString(-1327476960 - 17237, 1327476960 + 4242, key) + v +
      decryptString(-1327476960 - 17228, -1327476960 - 7200, key) + model.location
    }
    if (paranoidLogger.isTraceEnabled) {
      paranoidLogger.trace(Throwable())
    }

    window.isVisible = v

    // Holding the lock while writing the model makes receiveVisibilityChange skip the echo; if the
    // lock is already held, the model is left unchanged.
    if (!reenterLock) {
      reenterLock = true
      try {
        model.visible.set(v)
      }
      finally {
        reenterLock = false
      }
    }

    // Showing the window is followed by a full repaint to the client; hiding sends nothing.
    if (v) {
      repaint()
    }
  }

  fun requestFocus(lightweightChild: Component, temporary: Boolean, focusedWindowChangeAllowed: Boolean,
                   time: Long, cause: FocusEvent.Cause): Boolean {
    val current = KeyboardFocusManager.getCurrentKeyboardFocusManager()
    val oppositeComponent = current.focusOwner

    // A child that already owns focus is accepted at once; otherwise focus is moved from the
    // current owner through the focus peer.
    return if (oppositeComponent == lightweightChild) true
    else IdeKeyboardFocusManagerPeer.deliverFocus(oppositeComponent, lightweightChild, window, temporary,
                                                  focusedWindowChangeAllowed, time, cause)
  }

  fun flush() {
    graphicsAdapter?.flush()
  }

  fun repaint() {
    // Skipped during layout, because notifyLayoutFinish repaints afterwards, and while unbound,
    // because there is no target.
    if (isInLayout || !isBound) return

    val g = graphicsAdapter?.createGraphics()
    // The window paints into a fresh adapter graphics and the flush sends the collected drawing.
    paint(g)
    graphicsAdapter?.flush()
  }

  fun updateCursor() {
    val hover = IdeMouseInfoPeer.componentUnderCursor
    // Uses the cursor of the component under the pointer, or the default cursor when nothing is
    // under it.
    model.cursor.set((hover?.cursor ?: Cursor.getDefaultCursor()).toLx())
  }

  fun paint(g: Graphics?) {
    window.paint(g)
  }

  fun print(g: Graphics?) {
    window.print(g)
  }

  //////// GEOMETRY PROPERTIES

  /**
   * The window has no parent, so its location is used as the location on screen.
   */
  fun getLocationOnScreen() = window.location

  /**
   * The current size doubles as the minimum, so layout managers will not shrink the window.
   */
  fun getMinimumSize() = window.size

  fun notifyLayoutStarts() {
    isInLayout = true
  }

  fun notifyLayoutFinish() {
    isInLayout = false

    // Queued actions run in the order they were added and the queue is then emptied; an action
    // added during this loop runs at once, since isInLayout is already false.
    afterLayoutActions.forEach { it.invoke() }
    afterLayoutActions.clear()

    // This is the window's own repaint; repaint on this adapter is not called here.
    if (window.isVisible) {
      window.repaint()
    }
  }

  fun runOrQueueAfterLayout(runnable: () -> Unit) {
    // Outside layout the action runs at once, on the caller's thread.
    if (isInLayout) {
      afterLayoutActions.add(runnable)
    } else {
      runnable.invoke()
    }
  }

  fun addLocalComponent(lifetime: Lifetime, localComponentModel: LxLocalComponent): LxLocalComponentId {
    val key = 91979899280738L.toInt()
    // The counter lives in the companion and is shared by all adapters, so ids keep increasing
    // across every instance in the process.
    val id = LxLocalComponentId(localComponentCounter++)
    // The entry is registered in the model's local component map for the given lifetime.
    model.localComponents.addUnique(lifetime, id, localComponentModel)

    logger.trace {
      decryptString(1120255290 + (-2847).toChar().code, -1120255290 + -(-4029).toChar().code, key) +
      localComponentModel::class.java.name +
      decryptString(1120255290 + (-2848).toChar().code, -1120386360 - -(-7371).toChar().code, key) + id +
      decryptString(1120255290 + (-2840).toChar().code, -1120255290 + -(-4865).toChar().code, key) + this
    }

    return id
  }

  private fun trackInputLocation() {
    // The listener is empty, so the only effect is the focus listener tied to lifetime.
    trackFocusedComponentInWindow(window, lifetime) { }
  }

  private fun trackFocusedComponentInWindow(window: Window, lifetime: Lifetime, listener: Consumer<Component?>) {
    val kfm = KeyboardFocusManager.getCurrentKeyboardFocusManager()
    val kfmListener = object : PropertyChangeListener {
      override fun propertyChange(event: PropertyChangeEvent) {
        // Every focus manager property change reports the focus owner if it sits inside window and
        // null otherwise.
        val focusOwner = kfm.focusOwner
        listener.accept(if (focusOwner != null && SwingUtilities.isDescendingFrom(focusOwner, window)) focusOwner else null)
      }
    }

    // The listener exists exactly as long as the lifetime; on termination it is removed and null
    // is reported once.
    lifetime.bracketIfAlive(
      { kfm.addPropertyChangeListener(kfmListener) },
      {
        kfm.removePropertyChangeListener(kfmListener)
        // Release focus
        listener.accept(null)
      }
    )
  }

  /**
   * Zero while unbound.
   */
  fun drawOperationsCollected(): Int =
    graphicsAdapter?.drawOperationsCollected() ?: 0

  /**
   * Null while unbound, when there is nothing to clear.
   */
  fun clearDrawOperations(): Unit? =
    graphicsAdapter?.clear()

  /**
   * Creates a 1x1 image used when no graphics adapter is bound.
   */
  private fun createMockBuffer() = ImageUtil.createImage(getGraphicsConfiguration(), 1, 1, BufferedImage.TYPE_INT_RGB)

  override fun toString(): String {
    val key = 133389408870057L.toInt()
    // Reports the bound state, the host id and the window class, and reads no adapter data.
    val state = if (isBound) decryptString(-609606570 - -(-29315).toChar().code, -609606570 - -(-18394).toChar().code, key)
    else decryptString(-609606570 - -(-29306).toChar().code, 609606570 - 31654, key)
    return this::class.java.simpleName + state +
           decryptString(-609606570 - -(-29305).toChar().code, -609606570 - -28987, key) + luxId +
           decryptString(-609606570 - -(-29304).toChar().code, 609606570 - (-16293).toChar().code, key) +
           window::class.java.simpleName
  }

  companion object {
    /**
     * Shared by all adapters.
     */
    private var localComponentCounter = 0

    /**
     * Read by position modulo 7 during init.
     */
    private val SEGMENT_MASKS = intArrayOf(22, 83, 114, 51, 78, 98, 50)

    /**
     * Indexed by the low byte of a stored string's first character in decryptString.
     */
    private val SHIFTS = intArrayOf(
      70, 52, 167, 182, 131, 89, 190, 49, 16, 193,
      79, 172, 162, 169, 154, 90, 242, 235, 93, 71,
      116, 135, 102, 188, 18, 183, 134, 2, 115, 130,
      48, 28, 136, 237, 12, 253, 146, 141, 13, 83,
      109, 105, 161, 160, 151, 201, 75, 228, 21, 91,
      97, 133, 248, 17, 189, 156, 85, 159, 231, 137,
      143, 6, 22, 36, 69, 56, 5, 194, 164, 1,
      57, 176, 80, 124, 20, 11, 92, 26, 210, 184,
      213, 55, 217, 250, 121, 65, 72, 95, 198, 158,
      126, 54, 145, 168, 34, 82, 15, 153, 110, 185,
      199, 87, 243, 77, 127, 84, 246, 239, 170, 27,
      100, 45, 220, 7, 78, 142, 175, 247, 163, 214,
      114, 50, 111, 101, 140, 236, 203, 3, 200, 99,
      98, 196, 147, 191, 73, 219, 152, 43, 212, 209,
      59, 224, 33, 240, 195, 23, 38, 225, 113, 19,
      4, 39, 238, 226, 245, 192, 234, 123, 68, 51,
      178, 233, 9, 32, 81, 46, 255, 25, 30, 208,
      40, 35, 197, 180, 119, 139, 206, 227, 108, 42,
      104, 132, 222, 117, 150, 181, 76, 252, 254, 62,
      94, 149, 179, 41, 215, 251, 148, 218, 0, 187,
      241, 63, 173, 165, 171, 31, 202, 120, 10, 122,
      112, 244, 66, 47, 223, 249, 144, 107, 174, 64,
      221, 177, 229, 29, 128, 67, 211, 230, 232, 204,
      155, 138, 118, 58, 103, 207, 37, 125, 205, 74,
      86, 216, 24, 166, 8, 129, 44, 186, 88, 106,
      14, 53, 157, 61, 60, 96
    )

    /**
     * 51 slots filled by init, with decryptedStrings as the lazily filled cache for the same
     * indexes.
     */
    private val encryptedStrings: Array<String?>
    private val decryptedStrings: Array<String?>

    /**
     * Walks the source in segments whose next length is the character right after the previous
     * segment, XORs each character with mask xor SEGMENT_MASKS[i % 7], then repeats once with a
     * second source, start length and mask.
     */
    init {
      val strings = arrayOfNulls<String>(51)
      var count = 0
      var source = ""
      var sourceLength = "".length
      var segmentLength = 13
      var position = -1
      var mask = 118
      var lastSource = false
      while (sourceLength > 0) {
        position++
        val chars = source.substring(position, position + segmentLength).toCharArray()
        for (i in chars.indices) {
          chars[i] = (chars[i].code xor (mask xor SEGMENT_MASKS[i % 7])).toChar()
        }
        strings[count++] = String(chars).intern()
        position += segmentLength
        if (position < sourceLength) {
          segmentLength = source[position].code
          continue
        }
        if (lastSource) break
        source = ""
        sourceLength = "".length
        segmentLength = 15
        position = -1
        mask = 32
        lastSource = true
      }
      encryptedStrings = strings
      decryptedStrings = arrayOfNulls(51)
    }

    private fun decryptString(id: Int, seed: Int, key: Int): String {
      // The slot index comes from id, key and a fixed constant, kept to 16 bits.
      val index = (id xor key xor 0xffffaf5d.toInt()) and 0xffff
      // A missing or empty slot returns an empty string without touching the cache.
      if (encryptedStrings[index].isNullOrEmpty()) return ""
      if (decryptedStrings[index] == null) {
        val chars = encryptedStrings[index]!!.toCharArray()
        val shift = SHIFTS[chars[0].code and 0xff]
        val seedKey = seed xor key
        // Two 8-bit running keys come from the low and high bytes of seed xor key minus the shift,
        // wrapped into 0..255: with a low byte of 10 and a shift of 30, 10 - 30 = -20 becomes 236.
        var evenKey = (seedKey and 0xff) - shift
        if (evenKey < 0) {
          evenKey += 256
        }
        var oddKey = ((seedKey and 0xffff) ushr 8) - shift
        if (oddKey < 0) {
          oddKey += 256
        }
        for (i in chars.indices) {
          // Even and odd positions use separate keys; after each character its key is rotated
          // right by 3 within a byte and mixed with the character just produced.
          if (i % 2 == 0) {
            chars[i] = (chars[i].code xor evenKey).toChar()
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
          }
          else {
            chars[i] = (chars[i].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
          }
        }
        // Cached per index, so each slot is processed at most once.
        decryptedStrings[index] = String(chars).intern()
      }
      return decryptedStrings[index]!!
    }
  }
}
