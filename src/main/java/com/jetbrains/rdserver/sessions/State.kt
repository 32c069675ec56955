package com.jetbrains.rdserver.sessions

/** What the host decided about a connecting client. */
enum class State { Password, AccessDenied, LimitationReached, Allowed }
