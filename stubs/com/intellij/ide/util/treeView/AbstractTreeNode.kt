// Stand-in for the host's tree nodes and project-view nodes.
package com.intellij.ide.util.treeView

import com.intellij.openapi.project.Project

open class AbstractTreeNode<T>(val project: Project, val value: T) {
  override fun toString() = "Node($value)"
}
