/*
 * Shows an IntelliJ popup on a remote client by turning it into a BeAbstractPopup protocol model
 * instead of a local Swing window. When a reflection handler is given, most overrides pass
 * straight through to AbstractPopup. Configuration calls such as caption, size, focus, listeners
 * and ad text are written into the shared BePopupSettings. Each show variant records at most one
 * BePopupPositionContext there and then calls show(owner). show(owner) builds the model from the
 * settings and the content provider, registers it in the session's activePopups map, and wires its
 * removal and result to cancel, the final runnable and window disposal.
 */
package com.jetbrains.rdserver.ui.popup

import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.PlatformCoreDataKeys
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.openapi.ui.popup.JBPopupListener
import com.intellij.openapi.ui.popup.LightweightWindowEvent
import com.intellij.openapi.ui.popup.PopupShowOptionsBuilder
import com.intellij.openapi.ui.popup.StackingPopupDispatcher
import com.intellij.openapi.wm.WindowManager
import com.intellij.ui.CaptionPanel
import com.intellij.ui.ComponentUtil
import com.intellij.ui.TitlePanel
import com.intellij.ui.awt.RelativePoint
import com.intellij.ui.popup.AbstractPopup
import com.intellij.ui.popup.PopupFactoryImpl
import com.intellij.util.ui.UIUtil
import com.jetbrains.ide.model.uiautomation.BeControlSize
import com.jetbrains.ide.model.uiautomation.BeControlSizeCustom
import com.jetbrains.ide.model.uiautomation.DialogResult
import com.jetbrains.ide.model.uiautomation.UIElementId
import com.jetbrains.rd.ide.model.BeAbstractPopup
import com.jetbrains.rd.ide.model.BeComponentAnchor
import com.jetbrains.rd.ide.model.BeEditorAnchor
import com.jetbrains.rd.ide.model.BePopupPositionActiveWindowContext
import com.jetbrains.rd.ide.model.BePopupPositionComponentContext
import com.jetbrains.rd.ide.model.BePopupPositionContext
import com.jetbrains.rd.ide.model.BePopupPositionDataContextContext
import com.jetbrains.rd.ide.model.BePopupPositionEditorAnchorContext
import com.jetbrains.rd.ide.model.BePopupPositionEditorContext
import com.jetbrains.rd.ide.model.BePopupPositionFocusContext
import com.jetbrains.rd.ide.model.BePopupPositionScreenPointContext
import com.jetbrains.rd.ide.model.BePopupRelativePoint
import com.jetbrains.rd.ide.model.TextControlId
import com.jetbrains.rd.platform.rdProjectId
import com.jetbrains.rd.protocol.PermittedModalityProtocolEntities
import com.jetbrains.rd.ui.bedsl.dsl.getText
import com.jetbrains.rd.ui.bedsl.dsl.util.BeControlSizes
import com.jetbrains.rd.ui.bindable.ConverterStorage
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.fire
import com.jetbrains.rdserver.editors.BackendEditorHost
import com.jetbrains.rdserver.lux.util.isUnderDirectTransfer
import com.jetbrains.rdserver.ui.BeBackendContextProvider
import com.jetbrains.rdserver.ui.feelLuckUi.BackendFeelLuckyUiHelper
import com.jetbrains.rdserver.ui.feelLuckUi.BeControlsFeelLuckyUiMarker
import com.jetbrains.rdserver.ui.popup.settings.BeLuxPopupContentProvider
import com.jetbrains.rdserver.ui.popup.settings.BePopupContentProvider
import com.jetbrains.rdserver.ui.popup.settings.BePopupSettings

import java.awt.Component
import java.awt.Dimension
import java.awt.Point
import java.awt.Window
import java.awt.event.InputEvent
import java.util.concurrent.atomic.AtomicInteger

import javax.swing.JComponent
import javax.swing.JWindow
import javax.swing.SwingUtilities

/**
 * settings is shared mutable state: every setter writes into it, and show passes it to
 * settings.getBeModel, so changes made before show reach the client. With a reflectionHandler the
 * popup behaves as a plain AbstractPopup, and the handler receives the model once show has built
 * it.
 */
open class BackendBeAbstractPopup(val settings: BePopupSettings,
                                  popupContentProvider: BePopupContentProvider,
                                  private val reflectionHandler: BackendBePopupReflectionHandler? = null
) : AbstractPopup() {
    /**
     * Being a var, it is read at call time by init, getContent, setFinalRunnable, show and
     * setSize; setSize pushes resizes only when it is a BeLuxPopupContentProvider.
     */
    var popupContentProvider: BePopupContentProvider = popupContentProvider

    /**
     * State shared by all instances: the id counter, the open-popup lookup and a lazily decoded
     * string table that supplies client property keys and trace messages.
     */
    companion object {
        // Per-position masks applied while unpacking the string table
        private val CHUNK_MASKS = intArrayOf(53, 25, 87, 121, 89, 113, 68)

        // Substitution table selected by the first character of an encoded string
        private val CHAR_SHIFTS = intArrayOf(
            154, 243, 105, 204, 201, 39, 72, 5, 188, 41,
            142, 138, 104, 15, 99, 111, 116, 58, 1, 97,
            156, 147, 16, 81, 87, 209, 184, 56, 217, 235,
            117, 211, 13, 61, 10, 187, 52, 232, 175, 76,
            181, 21, 110, 102, 30, 127, 155, 167, 163, 157,
            6, 20, 136, 89, 128, 231, 54, 242, 73, 195,
            84, 139, 119, 37, 213, 160, 18, 124, 214, 8,
            118, 34, 161, 36, 60, 65, 4, 43, 94, 121,
            67, 134, 83, 153, 74, 24, 223, 249, 212, 148,
            186, 227, 28, 159, 115, 239, 112, 19, 27, 158,
            247, 59, 23, 151, 133, 114, 0, 40, 177, 189,
            98, 228, 144, 224, 202, 197, 31, 82, 150, 234,
            137, 125, 53, 174, 63, 166, 55, 68, 42, 216,
            205, 113, 90, 225, 95, 193, 9, 182, 191, 92,
            88, 240, 132, 2, 108, 145, 46, 236, 238, 3,
            251, 219, 7, 129, 248, 245, 169, 48, 33, 45,
            107, 17, 178, 206, 250, 192, 93, 109, 25, 168,
            75, 126, 85, 35, 220, 100, 103, 237, 171, 173,
            146, 199, 120, 253, 96, 172, 62, 246, 12, 70,
            165, 210, 69, 135, 29, 164, 141, 26, 140, 207,
            66, 101, 22, 64, 194, 80, 47, 50, 162, 38,
            91, 51, 176, 49, 78, 254, 241, 57, 252, 122,
            149, 190, 180, 226, 106, 44, 170, 222, 14, 200,
            86, 179, 123, 32, 196, 208, 233, 183, 152, 229,
            11, 198, 131, 221, 244, 218, 185, 255, 77, 143,
            203, 215, 230, 130, 71, 79
        )

        /**
         * Filled once during class initialization by two unpackChunks passes; the second pass
         * starts at the slot count returned by the first, so its entries are appended after the
         * first pass's entries and do not overwrite them.
         */
        private val encodedStrings: Array<String?> = arrayOfNulls<String>(38).also { table ->
            val count = unpackChunks("", 8, 55, table, 0)
            unpackChunks("", 13, 86, table, count)
        }

        /**
         * Per-index cache parallel to encodedStrings; decodeString writes a slot the first time
         * that entry is decoded and returns the cached value on later calls.
         */
        private val decodedStrings = arrayOfNulls<String>(38)

        /**
         * Shared by all popups, so each instance gets a distinct, increasing popupId starting at
         * 1; that id keys activePopups and serves as the fallback window lookup key.
         */
        private val idCounter = AtomicInteger()

        /**
         * Returns the component ConverterStorage holds for the data id only if it is a Window. For
         * focusable popups on a controller session, show stores a BackendPopupWindow under the
         * model, and its CLOSE handler uses this lookup to dispose that window.
         */
        fun getPopupWindow(popupId: Int, session: ClientAppSession): Window? {
            return ConverterStorage.getInstance(session).tryGetComponentByDataId(popupId) as? Window
        }

        // Each chunk is preceded by its length character; the first chunk length is given by the caller
        private fun unpackChunks(data: String, firstLength: Int, key: Int, target: Array<String?>, start: Int): Int {
            if (data.isEmpty()) return start
            var count = start
            var length = firstLength
            var offset = 0
            while (true) {
                // A chunk is the next length characters from offset; each character is XORed with
                // the key combined with a position mask that cycles every 7 characters, the size
                // of CHUNK_MASKS.
                val chars = data.substring(offset, offset + length).toCharArray()
                for (i in chars.indices) {
                    // For example, at i = 8 the mask index is 8 % 7 = 1, so the character is XORed
                    // with key xor 25.
                    chars[i] = (chars[i].code xor (key xor CHUNK_MASKS[i % 7])).toChar()
                }
                target[count++] = String(chars).intern()
                offset += length
                // After a chunk, the next character, if any, gives the following chunk's length;
                // at the end of the data the next free slot index is returned.
                if (offset >= data.length) return count
                length = data[offset].code
                offset++
            }
        }

        // Decodes and caches an entry of the encoded string table
        private fun decodeString(selector: Int, seed: Int, key: Int): String {
            // The table index is recovered by XORing selector with key and a fixed constant and
            // keeping 16 bits; the result must fall within the 38-entry table.
            val index = (selector xor key xor 0x7ea9) and 0xffff
            // Absent entries yield an empty string and are never cached, so later calls check
            // again.
            if (encodedStrings[index].isNullOrEmpty()) return ""
            decodedStrings[index]?.let { return it }
            val chars = encodedStrings[index]!!.toCharArray()
            // The low byte of the first character selects a shift from CHAR_SHIFTS. Subtracting it
            // from each byte of seed xor key, and wrapping the result into 0..255, gives the two
            // starting keys.
            val shift = CHAR_SHIFTS[chars[0].code and 0xff]
            val mixed = seed xor key
            var evenKey = (mixed and 0xff) - shift
            if (evenKey < 0) {
                evenKey += 256
            }
            var oddKey = ((mixed and 0xffff) ushr 8) - shift
            if (oddKey < 0) {
                oddKey += 256
            }
            // Even and odd positions keep separate running keys. After each character its key is
            // rotated right by 3 within a byte and mixed with the decoded character. For example,
            // evenKey 1 becomes 32 xor the character, so each output depends on every earlier
            // character of the same parity.
            for (i in chars.indices) {
                if (i % 2 == 0) {
                    chars[i] = (chars[i].code xor evenKey).toChar()
                    evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
                } else {
                    chars[i] = (chars[i].code xor oddKey).toChar()
                    oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
                }
            }
            // Interned and cached, so repeat calls for the same index return the identical
            // instance.
            val decoded = String(chars).intern()
            decodedStrings[index] = decoded
            return decoded
        }
    }

    /**
     * True when a reflection handler was supplied; the overrides then defer to AbstractPopup
     * instead of driving the protocol model.
     */
    private val isOriginalWithReflection: Boolean
        get() = reflectionHandler != null

    /**
     * Set only at the end of a completed show and cleared by dispose; isVisible also requires the
     * model to exist and be bound.
     */
    private var isShown = false
    private var isVisible = false

    /**
     * Taken at construction and used as the key in activePopups, in trace messages and as the
     * fallback id for the window lookup.
     */
    private val popupId = idCounter.incrementAndGet()
    /**
     * Guards dispose against re-entry; it is set only after cancel has already run.
     */
    private var isDisposed = false
    /**
     * Created in show and set to null when the client removes the popup from activePopups, so
     * callers outside show use safe calls.
     */
    private var popupModel: BeAbstractPopup? = null

    init {
        // Runs before any setter or show call, so the provider's changes to settings are in place
        // for everything that reads them later.
        this.popupContentProvider.modifySettings(settings)
    }

    override fun cancel(inputEvent: InputEvent?) {
        // Runs before super.cancel. When called from dispose, the CLOSE result has already been
        // set and handled by its listener in show, and this then sets CANCEL. Without a running
        // Application the stacking dispatcher is skipped.
        popupModel?.result?.set(DialogResult.CANCEL)
        if (ApplicationManager.getApplication() != null) {
            StackingPopupDispatcher.getInstance().onPopupHidden(this)
        }

        super.cancel(inputEvent)
    }

    override fun dispose() {
        // Repeat calls return here, so removal from activePopups and super.dispose happen at most
        // once.
        if (isDisposed)
            return

        popupModel?.result?.set(DialogResult.CLOSE)
        cancel(null)

        isDisposed = true
        UIUtil.markAsShowing(this.content, false)
        isShown = false
        isVisible = false
        val session = this.settings.session
        // Removing the entry triggers the adviseRemoveItem handler installed by show, which clears
        // popupModel, terminates the popup lifetime and runs the final runnable.
        if (session.isRemote) {
            val uiModel = BackendPopupModelHost.getInstance(session).uiModel
            uiModel.activePopups.remove(popupId)
        }

        super.dispose()
    }

    /**
     * Without a reflection handler, only this class's own flag is consulted.
     */
    override fun isDisposed(): Boolean = if (!isOriginalWithReflection) {
        isDisposed
    } else super.isDisposed()

    /**
     * No-op hook that subclasses can override.
     */
    open fun setShowHints(show: Boolean) {
    }

    override fun addListener(listener: JBPopupListener) {
        // Listeners are kept both in AbstractPopup and in settings; show calls beforeShown on the
        // settings copy and skips null entries.
        super.addListener(listener)
        settings.popupListeners.add(listener)
    }

    override fun removeListener(listener: JBPopupListener) {
        super.removeListener(listener)
        settings.popupListeners.remove(listener)
    }

    override fun setAdText(s: String, alignment: Int) {
        // On the model path the alignment argument is dropped and only the text is stored in
        // settings.
        if (!isOriginalWithReflection) {
            settings.adText = s
            return
        }
        super.setAdText(s, alignment)
    }

    override fun setCaption(title: String) {
        if (isOriginalWithReflection) {
            super.setCaption(title)
        }
        // The title always goes to settings so the model carries it, whichever path is active; the
        // later setters follow the same pattern.
        settings.setTitle(title)
    }

    override fun getTitle(): CaptionPanel {
        if (!isOriginalWithReflection) {
            // Builds a local caption from settings: a TitlePanel with the regular and inactive
            // title icons when the text is non-empty, otherwise an empty CaptionPanel.
            val title = this.settings.title?.getText()
            return if (title != null && title.isNotEmpty()) {
                TitlePanel(this.settings.titleIcon.regular, this.settings.titleIcon.inactive).apply {
                    text = title
                }
            } else {
                CaptionPanel()
            }
        }
        return super.getTitle()
    }

    override fun isModalContext(): Boolean {
        return if (isOriginalWithReflection) super.isModalContext() else this.settings.isModal
    }

    override fun setFinalRunnable(finalRunnable: Runnable?) {
        if (!isOriginalWithReflection) {
            // Stored on the provider instead of AbstractPopup; the activePopups removal handler in
            // show runs it after cancel.
            popupContentProvider.finalRunnable = finalRunnable
            return
        }
        super.setFinalRunnable(finalRunnable)
    }

    override fun setRequestFocus(requestFocus: Boolean) {
        if (isOriginalWithReflection) {
            super.setRequestFocus(requestFocus)
        }
        settings.requestFocus = requestFocus
    }

    override fun setMinimumSize(size: Dimension?) {
        if (isOriginalWithReflection) {
            super.setMinimumSize(size)
        }
        settings.minimumSize = size
    }

    override fun setSpeedSearchEmptyText(text: String?) {
        if (isOriginalWithReflection) {
            super.setSpeedSearchEmptyText(text)
        }
        settings.speedSearchEmptyText = text
    }

    override fun setSpeedSearchAlwaysShown() {
        if (isOriginalWithReflection) {
            super.setSpeedSearchAlwaysShown()
        }
        this.settings.isSpeedSearchAlwaysShown = true
    }

    override fun canShow(): Boolean {
        // On the model path showing is always allowed, so AbstractPopup's own checks are bypassed.
        if (!isOriginalWithReflection) {
            return true
        }
        return super.canShow()
    }

    override fun getContent(): JComponent {
        // On the model path the provider's initial content is the popup content that show marks as
        // showing and tags with a client property.
        if (!isOriginalWithReflection) return popupContentProvider.getInitialContent()
        return super.getContent()
    }

    override fun isVisible(): Boolean {
        if (isOriginalWithReflection) {
            return super.isVisible()
        }
        // True only after show has completed, while the client has not yet removed the model, and
        // while the model is still bound.
        return popupModel != null && isVisible && popupModel!!.isBound
    }

    override fun isPersistent(): Boolean {
        if (isOriginalWithReflection) {
            return super.isPersistent()
        }
        // Persistent only when neither a click outside nor another window opening cancels the
        // popup.
        return !settings.cancelOnClickOutside && !settings.cancelOnOtherWindowOpen
    }

    override fun isFocused(): Boolean {
        return if (!isOriginalWithReflection) false else super.isFocused()
    }

    override fun show(point: RelativePoint) {
        if (isOriginalWithReflection) {
            super.show(point)
            return
        }
        // Prefers the content's explicitly set preferred size over its current size when asking
        // for a point context. A null context leaves settings untouched, and trySetContext keeps
        // any context that is already set.
        val size = if (content.isPreferredSizeSet) content.preferredSize else content.size
        val context = BeBackendContextProvider.getPointContext(settings.session, point, size)
        if (context != null) {
            trySetContext(context)
        }
        show(point.component)
    }

    override fun showInBestPositionFor(dataContext: DataContext) {
        if (isOriginalWithReflection) {
            super.showInBestPositionFor(dataContext)
            return
        }
        val contextComponent = dataContext.getData(PlatformCoreDataKeys.CONTEXT_COMPONENT)
        // For a context component that is under direct transfer and is not the content itself, the
        // guessed location is shown through show(RelativePoint), which derives a point context.
        // Otherwise the client is asked to position the popup from its own data context.
        if (contextComponent != null && contextComponent != content && contextComponent.isUnderDirectTransfer) {
            val bestLocation =
                JBPopupFactory.getInstance()
                    .guessBestPopupLocation(dataContext)

            show(bestLocation)
            return
        }

        trySetContext(BePopupPositionDataContextContext())

        show(contextComponent)
    }

    override fun getBestPositionFor(dataContext: DataContext): Point {
        return if (isOriginalWithReflection) super.getBestPositionFor(dataContext)
        else Point()
    }

    override fun showInCenterOf(aComponent: Component) {
        if (isOriginalWithReflection) {
            super.showInCenterOf(aComponent)
            return
        }

        val componentId = ConverterStorage.getComponentId(aComponent, settings.session)

        // A component without a protocol id cannot be referenced by the client, so AbstractPopup's
        // own centering is used.
        if (componentId == null) {
            super.showInCenterOf(aComponent)
            return
        }

        // Places the popup's top-left corner at the component's center.
        val point = BePopupRelativePoint(
            UIElementId(componentId.toString()),
            BeComponentAnchor.CENTER,
            BeComponentAnchor.TOP_LEFT
        )

        trySetContext(BePopupPositionComponentContext(point))
        show(aComponent)
    }

    override fun showUnderneathOf(aComponent: Component, useAlignment: Boolean) {
        if (isOriginalWithReflection) {
            super.showUnderneathOf(aComponent)
            return
        }

        val componentId = ConverterStorage.getComponentId(aComponent, settings.session)

        if (componentId == null) {
            super.showUnderneathOf(aComponent, useAlignment)
            return
        }

        // Places the popup's top-left corner at the component's bottom-left corner, directly below
        // it.
        val point = BePopupRelativePoint(
            UIElementId(componentId.toString()),
            BeComponentAnchor.BOTTOM_LEFT,
            BeComponentAnchor.TOP_LEFT
        )

        trySetContext(BePopupPositionComponentContext(point))

        show(aComponent)
    }

    override fun showCenteredInCurrentWindow(project: Project) {
        if (isOriginalWithReflection) {
            super.showCenteredInCurrentWindow(project)
            return
        }

        // The client resolves the active window from the project's rd id.
        trySetContext(BePopupPositionActiveWindowContext(project.rdProjectId))

        show(AbstractPopup.getCurrentWindow(project))
    }

    override fun showInScreenCoordinates(owner: Component, point: Point) {
        if (isOriginalWithReflection) {
            super.showInScreenCoordinates(owner, point)
            return
        }

        // Passes the raw screen coordinates, so the client places the popup at that point.
        trySetContext(BePopupPositionScreenPointContext(point.x, point.y))

        show(owner)
    }

    override fun showInFocusCenter() {
        if (isOriginalWithReflection) {
            super.showInFocusCenter()
            return
        }

        trySetContext(BePopupPositionFocusContext())

        // The focused component of the project is used as the owner; the client chooses the actual
        // position from the focus context.
        show(WindowManager.getInstance().getFocusedComponent(project))
    }

    override fun showInBestPositionFor(editor: Editor) {
        if (this.isOriginalWithReflection) {
            super.showInBestPositionFor(editor)
            return
        }

        // An editor with no text control id for this session shows nothing, because the method
        // returns before any context is set or show is called.
        val id: TextControlId = BackendEditorHost.textControlIdForSession(editor, settings.session) ?: return

        // Without a stored anchor the client positions the popup relative to the editor as a
        // whole. Otherwise the visual anchor is converted to a logical line and column, including
        // leansForward, so the client can resolve it in its own text control.
        val guessedAnchor = editor.getUserData(PopupFactoryImpl.ANCHOR_POPUP_POSITION)
        if (guessedAnchor == null) {
            trySetContext(BePopupPositionEditorContext(id))
            show(editor.contentComponent)
            return
        }

        val logicalAnchor = editor.visualToLogicalPosition(guessedAnchor)
        val anchor = BeEditorAnchor(logicalAnchor.line, logicalAnchor.column, logicalAnchor.leansForward)
        trySetContext(BePopupPositionEditorAnchorContext(anchor, id))
        show(editor.contentComponent)
    }

    override fun showImpl(showOptions: PopupShowOptionsBuilder) {
        if (this.isOriginalWithReflection) {
            super.showImpl(showOptions)
            return
        }

        val options = showOptions.build()
        val componentId = ConverterStorage.getComponentId(options.owner, settings.session)
        val ownerAnchor = options.ownerAnchor

        // Component-relative placement needs both a protocol id for the owner and an owner anchor.
        // When either is missing, the screen coordinates from the options are used instead.
        if (componentId != null && ownerAnchor != null) {
            val point = BePopupRelativePoint(
                UIElementId(componentId.toString()),
                ownerAnchor.toBeComponentAnchor(),
                options.popupAnchor.toBeComponentAnchor()
            )
            trySetContext(BePopupPositionComponentContext(point))
            show(options.owner)
            return
        }

        trySetContext(BePopupPositionScreenPointContext(options.screenX, options.screenY))

        show(options.owner)
    }

    private fun trySetContext(popupContext: BePopupPositionContext) {
        // The first context wins. For example, showInBestPositionFor(DataContext) may go through
        // show(RelativePoint), and the point context set there is the one the client receives; a
        // context set in settings by the caller likewise beats every show variant.
        if (this.settings.context != null) {
            return
        }
        settings.context = popupContext
    }

    open fun show(owner: Component) {
        // The non-null entry point for subclasses; it delegates to the internal overload that also
        // accepts a null owner.
        show(owner as Component?)
    }

    internal fun show(owner: Component?) {
        for (listener in settings.popupListeners) {
            listener ?: continue
            listener.beforeShown(LightweightWindowEvent(this))
        }
        // A nested lifetime that lasts until the activePopups removal handler terminates it; the
        // model, the window registration and the CLOSE subscription are all bound to it.
        val popupLifetime = Lifetime.Eternal.createNested()
        // Stored before getBeModel so the model is built with the owner.
        settings.owner = owner

        this.popupModel = settings.getBeModel(popupLifetime, this, popupContentProvider)

        val stringKey = 82387860866008L.toInt()
        // Tags the content with a boolean client property whose key comes from the string table.
        content.putClientProperty(decodeString(1798149330 + (-22384 and 0xffff), -1798149330 - (-23043 and 0xffff), stringKey), true)

        // The captured modality is used both to permit protocol pumping and to deliver the removal
        // callback.
        val state = ModalityState.current()
        if (!settings.session.isLocal) {
            val session = settings.session
            val uiModel = BackendPopupModelHost.getInstance(session).uiModel
            if (settings.focusable && session.isController) {
                ConverterStorage.getInstance(session)
                    .storeComponent(BackendPopupWindow(ComponentUtil.getWindow(owner)),
                        popupModel!!,
                        popupLifetime)
                popupModel!!.result.advise(popupLifetime) {
                    if (it == DialogResult.CLOSE) {
                        val popupWindow = getPopupWindow(popupModel!!.dataId.valueOrNull ?: popupId, session)
                        popupWindow?.dispose()
                    }
                }
            }
            val localClientId = session.clientId
            Logger.getInstance(BackendBeAbstractPopup::class.java)
                .trace(decodeString(1798149330 + (-22379 and 0xffff), 1798149330 + (-32686 and 0xffff), stringKey) + popupId +
                       decodeString(1798149330 + (-22380 and 0xffff), 1798149330 + (-19138 and 0xffff), stringKey) + localClientId)
            PermittedModalityProtocolEntities.getInstance().setModalityForPumping(popupLifetime, popupModel!!, state)
            // Publishing the model in activePopups is what makes the popup exist on the client
            // side.
            uiModel.activePopups.put(popupId, popupModel!!)

            uiModel.activePopups.adviseRemoveItem(popupLifetime, popupId, state) {
                val removedKey = 43059982278067L.toInt()
                val localClientId = session.clientId
                Logger.getInstance(BackendBeAbstractPopup::class.java)
                    .trace(decodeString(-1359851250 + (-28117 and 0xffff), -1359851250 + 30819, removedKey) + popupId +
                           decodeString(-1359851250 + (-28112 and 0xffff), -1359851250 + (-27724 and 0xffff), removedKey) + localClientId)
                // Passes settings.ok on as the popup's OK state before clearing the model, after
                // which isVisible returns false.
                setOk(this.settings.ok)
                this.popupModel = null
                val uiHelper = BackendFeelLuckyUiHelper.getInstance(session)
                uiHelper.tryExecuteWithUiInteractionMarker(BeControlsFeelLuckyUiMarker()) {
                    val closeKey = 42939004857540L.toInt()
                    Logger.getInstance(BackendBeAbstractPopup::class.java)
                        .trace(decodeString(-2078114850 - (-22122 and 0xffff), 2078114850 + (-17480 and 0xffff), closeKey) + session.clientId)
                    // The lifetime ends first, dropping the CLOSE subscription and window
                    // registration. popupModel is already null, so cancel writes no result; the
                    // final runnable runs last.
                    popupLifetime.terminate()
                    this.cancel()
                    this.popupContentProvider.finalRunnable?.run()
                }
            }
        }

        if (settings.session.isController) {
            // beforeShow runs only on a controller session.
            this.beforeShow()
        }

        if (isOriginalWithReflection) {
            reflectionHandler?.reflectedPopupWasShown(this, popupModel!!)
        }

        // Signals loaded first, then requests the default size, even if setSize stored a custom
        // size earlier.
        popupModel!!.loaded.fire()
        popupModel!!.resize.fire(BeControlSizes.defaultSize)
        UIUtil.markAsShowing(content, true)
        // The owner becomes the content's foster parent, so the content can be resolved against
        // the owner's component hierarchy.
        UIUtil.setFosterParent(content, owner)

        // When the popup component sits in a JWindow, that window's root pane gets a client
        // property that refers back to this popup.
        val windowAncestor = SwingUtilities.getWindowAncestor(component) as? JWindow
        windowAncestor?.rootPane?.putClientProperty(decodeString(1798149330 + (-22377 and 0xffff), 1798149330 + (-14729 and 0xffff), stringKey), this)
        isShown = true
        isVisible = true
    }

    override fun moveToFitScreen() {
        // On the model path the client handles fitting the popup on screen, so nothing is done
        // here.
        if (!this.isOriginalWithReflection) {
            return
        }
        super.moveToFitScreen()
    }

    override fun isNativePopup(): Boolean {
        return if (!isOriginalWithReflection) false else super.isNativePopup()
    }

    /**
     * Converts a Dimension to a custom control size, for example 400×300 to
     * BeControlSizeCustom(400, 300).
     */
    private fun Dimension.toBeControlSize(): BeControlSize {
        return BeControlSizeCustom(this.width, this.height)
    }

    override fun getSize(): Dimension {
        // The order is: a size stored in settings, then AbstractPopup's size, then the provider's
        // initial content preferred size.
        val customSize = this.settings.size
        if (customSize != null) {
            return customSize
        }
        return super.getSize() ?: popupContentProvider.getInitialContent().preferredSize
    }

    override fun setSize(size: Dimension) {
        if (isOriginalWithReflection) {
            super.setSize(size)
        }
        // The size is always stored in settings, but it is pushed to the model only for a
        // BeLuxPopupContentProvider and only while a model exists.
        settings.size = size
        if (popupContentProvider !is BeLuxPopupContentProvider) {
            return
        }
        val resize = popupModel?.resize ?: return
        resize.fire(settings.size?.toBeControlSize() ?: BeControlSizes.defaultSize)
    }

    override fun pack(width: Boolean, height: Boolean) {
        if (this.isOriginalWithReflection) {
            super.pack(width, height)
        }
        // The width and height flags do not matter on the model side: the client is asked for the
        // default size. Nothing happens before show or after the client removes the popup.
        val resize = popupModel?.resize ?: return
        resize.fire(BeControlSizes.defaultSize)
    }
}
