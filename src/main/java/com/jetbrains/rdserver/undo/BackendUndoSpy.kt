/*
 * Mirrors the command and undo events of one project onto every remote client session as patch
 * items, so clients can rebuild the same command structure. A command start opens an accumulating
 * patch session per client through withStartSession, and each undoable action is pushed into that
 * session's current change scope. commandFinished pushes update and finish descriptors, then
 * withCloseSession closes the session. withSession is the shared loop over remote sessions; except
 * when starting, it skips clients with no open patch session, so their later events are dropped. A
 * companion holds lookup tables and cached text used as prefixes of command and session names.
 */
package com.jetbrains.rdserver.undo

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.application.EDT
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientKind
import com.intellij.openapi.client.ClientSessionsUtil
import com.intellij.openapi.command.CommandProcessor
import com.intellij.openapi.command.UndoConfirmationPolicy
import com.intellij.openapi.command.impl.UndoSpy
import com.intellij.openapi.command.impl.UndoableActionType
import com.intellij.openapi.command.undo.DocumentReference
import com.intellij.openapi.command.undo.UndoManager
import com.intellij.openapi.command.undo.UndoableAction
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.actionSystem.DocCommandGroupId
import com.intellij.openapi.editor.actions.EditorActionUtil
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.project.Project
import com.intellij.util.getApplication
import com.jetbrains.rd.ide.model.ChangeReason
import com.jetbrains.rd.ide.model.RdCmdGroupId
import com.jetbrains.rd.ide.model.RdCmdItem
import com.jetbrains.rd.ide.model.RdDelGroupId
import com.jetbrains.rd.ide.model.RdDocGroupId
import com.jetbrains.rd.ide.model.RdEdtGroupId
import com.jetbrains.rd.ide.model.RdFileId
import com.jetbrains.rd.ide.model.RdIntGroupId
import com.jetbrains.rd.ide.model.RdPatchCmdDescriptorFinish
import com.jetbrains.rd.ide.model.RdPatchCmdDescriptorStart
import com.jetbrains.rd.ide.model.RdPatchCmdDescriptorUpdate
import com.jetbrains.rd.ide.model.RdPatchItem
import com.jetbrains.rd.ide.model.RdPatchUndoableActionUpdate
import com.jetbrains.rd.ide.model.RdStringGroupId
import com.jetbrains.rd.ide.model.RdTrnspGroupId
import com.jetbrains.rd.ide.model.RdUndoGroupId
import com.jetbrains.rd.ide.requests.RdPatchEngine
import com.jetbrains.rd.platform.getOrCreateRdProjectId
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdserver.daemon.BackendMarkupSuppressors
import com.jetbrains.rdserver.editors.getTextControlId
import com.jetbrains.rdserver.requests.BackendPatchEngineHost
import com.jetbrains.rdserver.requests.getEngine
import com.jetbrains.rdserver.vfs.bind
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.jetbrains.annotations.ApiStatus

/**
 * Backend implementation of [UndoSpy] that forwards the undo commands of [project]
 * to the remote clients as patch commands.
 */
@ApiStatus.Experimental
class BackendUndoSpy(private val project: Project) : UndoSpy {
    companion object {
        private val CHUNK_KEYS = intArrayOf(98, 113, 120, 81, 11, 21, 98)

        private val STRING_KEYS = intArrayOf(
            130, 56, 17, 37, 91, 142, 245, 193, 135, 211,
            2, 108, 44, 113, 187, 128, 94, 117, 100, 122,
            236, 221, 97, 244, 95, 116, 105, 177, 69, 184,
            192, 140, 82, 149, 48, 70, 231, 73, 120, 252,
            28, 179, 0, 208, 139, 134, 254, 58, 29, 126,
            195, 89, 255, 99, 98, 188, 15, 222, 8, 148,
            246, 78, 159, 124, 7, 46, 104, 239, 4, 215,
            110, 216, 106, 6, 77, 243, 9, 34, 3, 22,
            66, 201, 253, 72, 219, 118, 206, 229, 119, 20,
            227, 101, 75, 30, 47, 156, 131, 114, 71, 241,
            12, 102, 109, 31, 141, 88, 160, 32, 42, 218,
            214, 202, 172, 83, 228, 166, 170, 132, 43, 62,
            23, 86, 1, 137, 115, 18, 162, 209, 237, 173,
            186, 85, 223, 200, 151, 225, 248, 196, 96, 103,
            144, 182, 181, 154, 220, 168, 233, 60, 210, 133,
            74, 207, 27, 50, 146, 136, 204, 164, 251, 55,
            51, 226, 249, 176, 21, 178, 171, 84, 45, 63,
            145, 33, 53, 90, 19, 199, 174, 14, 107, 224,
            25, 247, 232, 155, 87, 40, 213, 49, 68, 64,
            123, 13, 189, 65, 175, 112, 38, 129, 165, 158,
            54, 183, 35, 250, 150, 198, 143, 163, 81, 127,
            180, 242, 36, 26, 190, 194, 59, 212, 153, 234,
            167, 157, 217, 235, 41, 205, 138, 61, 52, 24,
            57, 197, 238, 147, 111, 92, 169, 80, 11, 152,
            230, 203, 10, 161, 16, 79, 39, 76, 240, 67,
            125, 93, 5, 191, 185, 121
        )

        /**
         * ENCODED_STRINGS is filled once at class initialisation by unpackStrings. DECODED_STRINGS
         * caches results per slot, so a slot already decoded is returned without recomputation.
         * Both hold 20 entries.
         */
        private val ENCODED_STRINGS: Array<String?> = unpackStrings()
        private val DECODED_STRINGS = arrayOfNulls<String>(20)

        /**
         * Declared after both arrays because companion initialisers run in textual order and
         * decodeString reads both of them.
         */
        private val BACKEND_COMMAND_PREFIX: String = decodeString(1390239195, -1390243704, 8720173844729L.toInt())

        /**
         * Splits the encoded blobs into length-prefixed chunks and unmasks each chunk with its blob key.
         */
        private fun unpackStrings(): Array<String?> {
            // Results are stored in order of extraction across all blobs, so a string's index
            // depends on every chunk before it.
            val strings = arrayOfNulls<String>(20)
            var count = 0
            val blobs = arrayOf(Triple("", 7, 40), Triple("", 'P'.code, 111))
            // Each triple gives a blob, the length of its first chunk and the key applied to that
            // blob's characters.
            for ((blob, firstLength, key) in blobs) {
                var pos = -1
                var length = firstLength
                while (blob.isNotEmpty()) {
                    // pos starts at -1 so the first increment lands on 0; later increments step
                    // over the character that held the next chunk's length.
                    pos++
                    val chars = blob.substring(pos, pos + length).toCharArray()
                    for (j in chars.indices) {
                        // Each character is xor-ed with the blob key combined with CHUNK_KEYS,
                        // cycling through its seven entries by position within the chunk.
                        chars[j] = (chars[j].code xor (key xor CHUNK_KEYS[j % 7])).toChar()
                    }
                    strings[count++] = String(chars).intern()
                    pos += length
                    // Stops once the position reaches the end of the blob; otherwise the character
                    // at pos gives the next chunk length.
                    if (pos >= blob.length) break
                    length = blob[pos].code
                }
            }
            return strings
        }

        /**
         * Decodes the stored string selected by [index] and [seed], caching the result.
         */
        private fun decodeString(index: Int, mask: Int, seed: Int): String {
            // The slot is derived from index, seed and a fixed constant, keeping only the low 16
            // bits.
            val slot = (index xor seed xor 0x1531) and 0xffff
            // Null or empty entries decode to an empty string and are not cached.
            if (ENCODED_STRINGS[slot].isNullOrEmpty()) return ""
            DECODED_STRINGS[slot]?.let { return it }
            val chars = ENCODED_STRINGS[slot]!!.toCharArray()
            // STRING_KEYS has 256 entries, so any low byte of the first character is a valid
            // index.
            val shift = STRING_KEYS[chars[0].code and 0xff]
            val mixed = mask xor seed
            // The even key comes from the low byte of mask xor seed, the odd key from the second
            // byte, each reduced by shift and wrapped into 0..255; for example a low byte of 10
            // with shift 30 gives -20, then 236.
            var evenKey = (mixed and 0xff) - shift
            if (evenKey < 0) evenKey += 256
            var oddKey = ((mixed and 0xffff) ushr 8) - shift
            if (oddKey < 0) oddKey += 256
            for (j in chars.indices) {
                if (j % 2 == 0) {
                    chars[j] = (chars[j].code xor evenKey).toChar()
                    // After each character the key is rotated right by three bits within a byte
                    // and mixed with the decoded character, so every output character depends on
                    // all earlier ones of the same parity.
                    evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[j].code) and 0xff
                } else {
                    chars[j] = (chars[j].code xor oddKey).toChar()
                    oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[j].code) and 0xff
                }
            }
            val decoded = String(chars).intern()
            DECODED_STRINGS[slot] = decoded
            return decoded
        }
    }

    override fun commandStarted(project: Project?, undoConfirmationPolicy: UndoConfirmationPolicy) {
        // Events for other projects are ignored; each instance serves only its own project.
        if (project != this.project) return
        if (isUndoRedoBackendFirstInProgress()) return // Do not send undo and redo commands in backend mode.

        // A missing command name becomes empty so the concatenated session name never contains
        // "null".
        val name = CommandProcessor.getInstance().currentCommandName ?: ""
        withStartSession(decodeString(809141790, -809158069, 34888828490541L.toInt()) + name) { session ->
            val rdProjectId = project.getOrCreateRdProjectId()
            // Marks the start as transparent only when a transparent action is running; otherwise
            // the group stays null here and is resolved at finish by getGroupId.
            val commandGroupId = if (CommandProcessor.getInstance().isUndoTransparentActionInProgress) RdTrnspGroupId() else null
            val descriptorStart = RdPatchCmdDescriptorStart(
                decodeString(-2031138296, -2031130333, 46031428345651L.toInt()) + name,
                commandGroupId,
                rdProjectId
            )
            // Runs inside the session just opened by withStartSession, so the start descriptor is
            // the first item of that session.
            session.pushChange(RdCmdItem(descriptorStart))
        }
    }

    override fun undoableActionAdded(project: Project?, action: UndoableAction, type: UndoableActionType) {
        if (project != this.project) return
        if (isUndoRedoBackendFirstInProgress()) return // Do not send undo and redo commands in backend mode.

        // fileIds is null when the action reports no affected documents, and the action is then
        // forwarded with a null list. It is empty when documents exist but none maps to a file id
        // for this client, and then only this client is skipped.
        withSession { session ->
            var fileIds = action.affectedDocuments?.mapNotNull { getFileId(session, it!!) }
            // Documents are affected, but none of them is known to the client.
            if (fileIds != null && fileIds.isEmpty()) return@withSession

            val rdProjectId = project.getOrCreateRdProjectId()
            // The action type is sent as its string form.
            val actionUpdate = RdPatchUndoableActionUpdate(type.toString(), fileIds, action.isGlobal, rdProjectId)
            session.pushChange(RdCmdItem(actionUpdate))
        }
    }

    override fun commandFinished(project: Project?, commandName: String?, commandGroupId: Any?, isTransparent: Boolean) {
        if (project != this.project) return
        if (isUndoRedoBackendFirstInProgress()) return // Do not send undo and redo commands in backend mode.

        // The session is named after the current command, while the descriptor below uses the
        // commandName parameter.
        val currentCommandName = CommandProcessor.getInstance().currentCommandName
        withCloseSession(decodeString(1881475764, -1881484369, 38970119757696L.toInt()) + currentCommandName) { session ->
            val rdCmdGroupId = getGroupId(session, commandGroupId, isTransparent)
            val rdProjectId = project.getOrCreateRdProjectId()
            val descriptorUpdate = RdPatchCmdDescriptorUpdate(
                decodeString(-890727737, -890726557, 95716750428154L.toInt()) + commandName,
                rdCmdGroupId,
                rdProjectId
            )
            // The update must precede the finish descriptor so the client knows the command's
            // final name and group before it is closed.
            session.pushChange(RdCmdItem(descriptorUpdate))
            val descriptorFinish = RdPatchCmdDescriptorFinish(project.getOrCreateRdProjectId())
            session.pushChange(RdCmdItem(descriptorFinish))
        }
    }

    override fun undoRedoPerformed(project: Project?, editor: FileEditor?, isUndo: Boolean) {
        if (project != this.project) return
        if (!isBackendFirstUndoSupported()) return
        if (undoManager().isFrontendRequestProcessing()) return

        // With no editor the control id stays null and synchronisation proceeds; an editor without
        // a text control id stops it.
        val textEditor = editor as? TextEditor
        val textControlId = textEditor?.editor?.getTextControlId()
        if (editor != null && textControlId == null) return // Cannot synchronize undo state
        val rdProjectId = project.getOrCreateRdProjectId()
        // Start and finish are pushed together, and the session is closed right after, so the undo
        // or redo forms one self-contained patch command per client.
        withStartSession(decodeString(-354999958, 354992772, 19992717767773L.toInt())) { session ->
            val undoDescriptorStart = RdPatchCmdDescriptorStart("", RdUndoGroupId(textControlId, isUndo), rdProjectId)
            session.pushChange(RdCmdItem(undoDescriptorStart))
            val descriptorFinish = RdPatchCmdDescriptorFinish(rdProjectId)
            session.pushChange(RdCmdItem(descriptorFinish))
        }
        withCloseSession(decodeString(-354999957, 354991817, 19992717767773L.toInt())) {}
    }

    override fun commandMergerFlushed(project: Project?) {
    }

    private fun getFileId(session: ClientAppSession, docRef: DocumentReference): RdFileId? {
        return undoManager().getFileId(session, docRef)
    }

    private fun getGroupId(session: ClientAppSession, commandGroupId: Any?, isTransparent: Boolean): RdCmdGroupId? {
        // Order matters: transparency overrides any group, the two editor marker objects are
        // compared by identity before the type checks, and a DocCommandGroupId yields null before
        // the Document check. For example, a String group "x" becomes RdStringGroupId("x").
        return when {
            isTransparent -> RdTrnspGroupId()
            commandGroupId === EditorActionUtil.EDIT_COMMAND_GROUP -> RdEdtGroupId()
            commandGroupId === EditorActionUtil.DELETE_COMMAND_GROUP -> RdDelGroupId()
            commandGroupId is DocCommandGroupId -> null
            commandGroupId is String -> RdStringGroupId(commandGroupId)
            commandGroupId is Int -> RdIntGroupId(commandGroupId)
            commandGroupId is Document -> getDocumentGroupId(session, commandGroupId)
            else -> null
        }
    }

    private fun getDocumentGroupId(session: ClientAppSession, document: Document): RdDocGroupId? {
        // Null when the document is not backed by a file or the file cannot be bound for this
        // client session.
        val virtualFile = FileDocumentManager.getInstance().getFile(document) ?: return null
        val fileId = virtualFile.bind(session) ?: return null
        return RdDocGroupId(fileId)
    }

    /**
     * Opens an accumulating patch session on every remote client, runs [block] in it
     * and suppresses backend markup until the session is completed.
     */
    private fun withStartSession(name: String, block: (ClientAppSession) -> Unit) {
        // Passing true skips the open-session check, because this call is what opens the session.
        withSession(true) { session ->
            val unqualifiedName = decodeString(257776140, -257755353, 46506163654451L.toInt()) + name +
                                  decodeString(257776141, -257753352, 46506163654451L.toInt()) + session.clientId
            // Runs in the client's patch engine scope on the EDT with the client id in context.
            // CoroutineStart.UNDISPATCHED makes it run in the caller immediately until its first
            // suspension.
            BackendPatchEngineHost.getInstance(session).scope.launch(
                Dispatchers.EDT + ClientId.coroutineContext(),
                CoroutineStart.UNDISPATCHED
            ) {
                val patchEngine = session.getEngine()
                val token = patchEngine.openAccumulatingSession(
                    true,
                    unqualifiedName,
                    ChangeReason.UNDO_SPY_COMMAND,
                    CommandProcessor.getInstance().currentCommand?.javaClass,
                    session
                )
                // block runs after the accumulating session is open, so its pushes go into that
                // session's change scope.
                block(session)
                // The lifetime keeps backend markup suppressed until the session completes.
                // Terminating it in finally ends suppression even if the wait is cancelled or
                // fails.
                val lifetimeDef = LifetimeDefinition()
                try {
                    val lifetime = lifetimeDef.lifetime
                    BackendMarkupSuppressors.getInstance(session).globalSuppressor.suppress(lifetime, unqualifiedName)
                    token.session.awaitCompleted()
                } finally {
                    lifetimeDef.terminate()
                }
            }
        }
    }

    /**
     * Runs [block] on every remote client with an open patch session and closes that session.
     */
    private fun withCloseSession(name: String, block: (ClientAppSession) -> Unit) {
        withSession { session ->
            block(session)
            // block runs before the close, so anything it pushes still belongs to the session
            // being closed.
            val engine = session.getEngine()
            val unqualifiedName = decodeString(-587569369, 587583633, 108447336657414L.toInt()) + name +
                                  decodeString(-587569370, 587582174, 108447336657414L.toInt()) + session.clientId
            engine.closeCurrentSession(unqualifiedName)
        }
    }

    private fun withSession(isStart: Boolean = false, block: (ClientAppSession) -> Unit) {
        // Only remote clients are visited; each gets block independently.
        ClientSessionsUtil.forEachSession(getApplication(), ClientKind.REMOTE) { session ->
            if (!isStart) {
                // Relies on every remote session's engine being an RdPatchEngine; any other engine
                // fails the cast.
                val patchEngine = session.getEngine() as RdPatchEngine
                // A client with no open patch session is skipped, so it never receives updates or
                // close requests for a command it did not start.
                if (patchEngine.getCurrentSession() == null) return@forEachSession
            }
            block(session)
        }
    }

    private fun ClientAppSession.pushChange(step: RdPatchItem) {
        // Always targets the change scope of the engine's current session, so it must run while
        // that session is open.
        getEngine().getCurrentChangeScope().pushChange(step)
    }

    private fun isBackendFirstUndoSupported(): Boolean {
        return false
    }

    private fun undoManager(): BackendUndoManager {
        // Requires the project's undo manager to be a BackendUndoManager; any other implementation
        // fails the cast.
        return UndoManager.getInstance(project) as BackendUndoManager
    }

    /**
     * True only when backend-first undo is supported and an undo or redo is currently running.
     */
    private fun isUndoRedoBackendFirstInProgress(): Boolean {
        return isBackendFirstUndoSupported() && (undoManager().isUndoInProgress() || undoManager().isRedoInProgress())
    }
}
