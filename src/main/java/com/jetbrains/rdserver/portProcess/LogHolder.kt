/*
 * Top-level logger, created once and named after the PortProcessUtils class.
 */
package com.jetbrains.rdserver.portProcess

import com.intellij.openapi.diagnostic.Logger

val log: Logger = Logger.getInstance(PortProcessUtils::class.java)
