// Stand-in for the host's project-view node: a tree node of a file, directory, module or element.
package com.intellij.ide.projectView

import com.intellij.ide.util.treeView.AbstractTreeNode
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiFileSystemItem

open class ProjectViewNode<T>(project: Project, value: T, val virtualFile: VirtualFile? = (value as? PsiFileSystemItem)?.virtualFile) :
  AbstractTreeNode<T>(project, value)
