package com.jetbrains.rdserver

import java.text.MessageFormat
import java.util.MissingResourceException
import java.util.ResourceBundle

/** The backend's messages, from `messages/SplitBackendBundle.properties`. */
object SplitBackendBundle {
  private val bundle: ResourceBundle = ResourceBundle.getBundle("messages.SplitBackendBundle")

  /** The message under [key], with [params] put in; a key the bundle lacks answers as itself. */
  fun message(key: String, vararg params: Any?): String {
    val pattern = try {
      bundle.getString(key)
    }
    catch (e: MissingResourceException) {
      return key
    }
    return if (params.isEmpty()) pattern else MessageFormat.format(pattern, *params)
  }
}
