// Stand-in for the host's disposable-to-lifetime link: a lifetime that ends when the disposable is disposed.
package com.intellij.openapi.rd

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition

fun Disposable.defineNestedLifetime(): LifetimeDefinition =
  Lifetime.Eternal.createNested().also { definition -> Disposer.register(this) { definition.terminate() } }

/** A disposable that is disposed when this lifetime ends. */
fun Lifetime.createNestedDisposable(): Disposable = Disposer.newDisposable().also { disposable -> onTermination { Disposer.dispose(disposable) } }
