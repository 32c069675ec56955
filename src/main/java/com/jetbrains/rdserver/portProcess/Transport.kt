package com.jetbrains.rdserver.portProcess

/** The two ends of a client's connection: the client's id and this host's. */
data class Transport(val remoteId: String, val localId: String)
