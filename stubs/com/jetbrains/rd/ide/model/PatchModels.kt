// Stand-in for the protocol's patch and command models: plain data holders.
package com.jetbrains.rd.ide.model

enum class ChangeReason { INITIAL_STATE, UNDO_SPY_COMMAND, OTHER }

data class RdProjectId(val name: String)
data class RdFileId(val id: Int)
data class RdDocumentId(val id: Int)
data class TextControlId(val documentId: RdDocumentId, val editorId: Int)

abstract class RdPatchItem
data class RdDocumentTextItem(val documentId: RdDocumentId, val text: String) : RdPatchItem()
data class RdCaretItem(val textControlId: TextControlId, val offset: Int) : RdPatchItem()
data class RdCmdItem(val descriptor: RdPatchCmdDescriptor) : RdPatchItem()

data class RdPatch(val name: String, val items: List<RdPatchItem>)

abstract class RdPatchCmdDescriptor
data class RdPatchCmdDescriptorStart(val name: String, val groupId: RdCmdGroupId?, val projectId: RdProjectId) : RdPatchCmdDescriptor()
data class RdPatchCmdDescriptorUpdate(val name: String, val groupId: RdCmdGroupId?, val projectId: RdProjectId) : RdPatchCmdDescriptor()
data class RdPatchCmdDescriptorFinish(val projectId: RdProjectId) : RdPatchCmdDescriptor()
data class RdPatchUndoableActionUpdate(val type: String, val fileIds: List<RdFileId>?, val isGlobal: Boolean, val projectId: RdProjectId) : RdPatchCmdDescriptor()

abstract class RdCmdGroupId {
  override fun equals(other: Any?) = other != null && other.javaClass == javaClass && other.toString() == toString()
  override fun hashCode() = toString().hashCode()
  override fun toString() = javaClass.simpleName
}
class RdTrnspGroupId : RdCmdGroupId()
class RdEdtGroupId : RdCmdGroupId()
class RdDelGroupId : RdCmdGroupId()
data class RdStringGroupId(val id: String) : RdCmdGroupId()
data class RdIntGroupId(val id: Int) : RdCmdGroupId()
data class RdDocGroupId(val fileId: RdFileId) : RdCmdGroupId()
data class RdUndoGroupId(val textControlId: TextControlId?, val isUndo: Boolean) : RdCmdGroupId()
