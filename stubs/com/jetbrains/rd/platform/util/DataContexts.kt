// Stand-in for the protocol library's data-context helper.
package com.jetbrains.rd.platform.util

import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.project.Project

fun DataContext.getProject(): Project? = getData("project") as? Project
