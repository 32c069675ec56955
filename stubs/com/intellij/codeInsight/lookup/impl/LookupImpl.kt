// Stand-in for the host's completion lookup: its items and the one selected.
package com.intellij.codeInsight.lookup.impl

import com.intellij.codeInsight.lookup.LookupElement

class LookupImpl(val items: List<LookupElement>) {
  var currentItem: LookupElement? = items.firstOrNull()
}
