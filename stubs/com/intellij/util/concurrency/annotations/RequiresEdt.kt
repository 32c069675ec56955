// Stand-in for the host's threading annotation (a marker).
package com.intellij.util.concurrency.annotations

annotation class RequiresEdt
