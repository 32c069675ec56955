// Stand-in for the host's remoting markers of actions.
package com.intellij.openapi.actionSystem.remoting

enum class ActionRemoteBehavior { FrontendOnly, BackendOnly, Duplicated }

interface ActionRemoteBehaviorSpecification {
  val behavior: ActionRemoteBehavior?
}

/** An action that stands under the id of the action it merges with. */
interface ActionWithMergeId {
  val mergeId: String
}
