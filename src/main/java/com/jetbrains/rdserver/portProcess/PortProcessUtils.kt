package com.jetbrains.rdserver.portProcess

/** Names the logger of this package's port and process helpers. */
class PortProcessUtils
