// Stand-in for the host's protocol call helper: the handler gets the call's lifetime (the stand-in keeps the caller's client id as it is).
package com.intellij.openapi.rd.util

import com.jetbrains.rd.framework.impl.RdCall
import com.jetbrains.rd.util.lifetime.Lifetime

fun <TReq, TRes> RdCall<TReq, TRes>.setSuspendPreserveClientId(handler: suspend (Lifetime, TReq) -> TRes) = setSuspend(handler)
