// Stand-in for the host's embedded browser: its panel.
package com.intellij.ui.jcef

import javax.swing.JPanel

class JBCefBrowser {
  val component = MyPanel()

  class MyPanel : JPanel()
}
