// Stand-in for the host's editor component.
package com.intellij.openapi.editor.impl

import javax.swing.JComponent

open class EditorComponentImpl(val editor: EditorImpl) : JComponent()
