// Stand-in for a host project: a named service container.
package com.intellij.openapi.project

import com.intellij.openapi.components.ComponentManager

class Project(val name: String) : ComponentManager()
