// Stand-in for the host's completion item: the text it inserts and the object it stands for.
package com.intellij.codeInsight.lookup

class LookupElement(val lookupString: String, private val obj: Any = lookupString) {
  fun getObject(): Any = obj
}
