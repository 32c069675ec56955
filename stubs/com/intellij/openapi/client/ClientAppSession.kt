// Stand-in for a connected client's session on the host: a service container with the client's lifetime.
package com.intellij.openapi.client

import com.intellij.openapi.components.ComponentManager
import com.jetbrains.rd.util.lifetime.Lifetime

class ClientAppSession(val lifetime: Lifetime) : ComponentManager()
