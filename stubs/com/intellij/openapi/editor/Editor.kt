// Stand-in for the host's editor.
package com.intellij.openapi.editor

interface Editor
