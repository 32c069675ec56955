// Stand-in for the protocol's action models: data holders, the registry signal and the calls the client makes.
package com.jetbrains.rd.ide.model

import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.framework.impl.RdCall
import com.jetbrains.rd.util.reactive.Signal

data class ActionRegistrationModel(val id: String, val text: String?, val isGroup: Boolean)

data class PresentationModel(val text: String?, val isEnabled: Boolean, val isVisible: Boolean)

data class ActionIdAndPresentationModel(val id: String, val presentation: PresentationModel)

data class GroupIdAndChildrenModel(val id: String, val children: List<ActionRegistrationModel>)

data class AsyncActionGroupExpandResponse(
  val presentations: List<ActionIdAndPresentationModel>,
  val children: List<GroupIdAndChildrenModel>,
  val inlineActions: List<GroupIdAndChildrenModel>,
)

/** A timestamp the client took with a request: what its data context held. */
abstract class ActionTimestampModel

data class ActionTimestampSetModel(val timestamps: List<ActionTimestampModel>)

data class RdFileEditorId(val id: Int)

data class StatusBarTimestampModel(val fileEditorId: RdFileEditorId?) : ActionTimestampModel()

data class AsyncActionUpdateRequest(val actionId: String, val timestamps: ActionTimestampSetModel = ActionTimestampSetModel(emptyList()))

data class AsyncActionRearrangeRequest(
  val groupId: String,
  val actionIds: List<String>,
  val timestamps: ActionTimestampSetModel = ActionTimestampSetModel(emptyList()),
)

/**
 * Each RdCall here runs the handler set on this same object in-process, and registerActions is a
 * local Signal. rd protocol models carry both across a bound protocol.
 */
class AsyncActionsModel {
  val registerActions = Signal<List<ActionRegistrationModel>>()
  val updateAction = RdCall<AsyncActionUpdateRequest, PresentationModel>()
  val getChildren = RdCall<AsyncActionUpdateRequest, List<ActionRegistrationModel>>()
  val expandGroup = RdCall<AsyncActionUpdateRequest, AsyncActionGroupExpandResponse>()
  val rearrangeActions = RdCall<AsyncActionRearrangeRequest, AsyncActionGroupExpandResponse>()
}

val IProtocol.asyncActionsModel: AsyncActionsModel get() = getOrCreateExtension(AsyncActionsModel::class) { AsyncActionsModel() }
