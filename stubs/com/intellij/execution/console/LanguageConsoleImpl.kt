// Stand-in for the host's consoles: a console's output editor, and the input editor of a language console.
package com.intellij.execution.console

import com.intellij.execution.impl.ConsoleViewImpl
import com.intellij.openapi.editor.impl.EditorImpl

class LanguageConsoleImpl(editor: EditorImpl, val consoleEditor: EditorImpl) : ConsoleViewImpl(editor)
