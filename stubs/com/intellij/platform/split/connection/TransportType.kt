// Stand-in for the host's connection layer: the kinds of transport a client connects over.
package com.intellij.platform.split.connection

enum class TransportType { TCP, RELAY }
