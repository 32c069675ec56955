// Stand-in for the host's per-document command group id.
package com.intellij.openapi.editor.actionSystem

import com.intellij.openapi.editor.Document

class DocCommandGroupId(val document: Document)
