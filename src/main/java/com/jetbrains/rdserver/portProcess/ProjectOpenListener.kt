/*
 * DefaultProjectListener that starts session setup: when the default project instance is created,
 * it passes that project with the stored remote session and lifetime definition to
 * SessionInitializer.initialize.
 */
package com.jetbrains.rdserver.portProcess

import com.intellij.openapi.project.Project
import com.intellij.openapi.project.impl.DefaultProjectListener
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdserver.core.RemoteAppSessionImpl

class ProjectOpenListener(private val session: RemoteAppSessionImpl, private val lifetimeDefinition: LifetimeDefinition) : DefaultProjectListener {
    override fun defaultProjectImplCreated(defaultProject: Project) {
        SessionInitializer.initialize(session, lifetimeDefinition, defaultProject)
    }
}
