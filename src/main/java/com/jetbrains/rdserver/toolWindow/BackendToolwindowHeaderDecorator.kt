package com.jetbrains.rdserver.toolWindow

import com.intellij.openapi.wm.impl.InternalDecorator

/** The frame around a client's tool window: it wraps the content component. */
class BackendToolwindowHeaderDecorator(val toolWindow: BackendToolWindow) : InternalDecorator()
