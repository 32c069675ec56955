package com.jetbrains.rdserver.lux.local

import com.jetbrains.rd.ide.model.LxLocalComponent
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.lux.adapter.LuxComponentAdapter
import java.awt.Container
import javax.swing.JComponent

/** Decides which components of a mirrored window the client shows as its own controls, and binds them. */
interface LuxBackendLocalBinder {
  enum class AcceptBehavior { ACCEPT, ACCEPT_SKIP_SUBTREE, DO_NOT_ACCEPT }

  /** The client's model of a bound component, and the component of the window that it stands for. */
  class BindingInfo(val model: LxLocalComponent, val component: JComponent)

  fun accept(comp: JComponent, luxAdapter: LuxComponentAdapter): AcceptBehavior
  fun bind(lifetime: Lifetime, comp: JComponent, luxAdapter: LuxComponentAdapter): BindingInfo?
}

object LuxBackendLocalBindingManager {
  private val binders: List<LuxBackendLocalBinder> = listOf(LuxBackendLocalBeControlBinder())

  /** Walks the adapter's window; what a binder accepts is bound and added to the adapter for [lifetime]. */
  fun bindLocalComponentsIfNeeded(lifetime: Lifetime, adapter: LuxComponentAdapter) = visit(adapter.window, lifetime, adapter)

  private fun visit(container: Container, lifetime: Lifetime, adapter: LuxComponentAdapter) {
    for (child in container.components) {
      val component = child as? JComponent
      var skipSubtree = false
      if (component != null) {
        for (binder in binders) {
          val behavior = binder.accept(component, adapter)
          if (behavior == LuxBackendLocalBinder.AcceptBehavior.DO_NOT_ACCEPT) continue
          binder.bind(lifetime, component, adapter)?.let { adapter.addLocalComponent(lifetime, it.model) }
          skipSubtree = behavior == LuxBackendLocalBinder.AcceptBehavior.ACCEPT_SKIP_SUBTREE
          break
        }
      }
      if (!skipSubtree && child is Container) visit(child, lifetime, adapter)
    }
  }
}
