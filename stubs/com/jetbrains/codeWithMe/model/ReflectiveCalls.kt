// Stand-in for the hidden method references of the product's code: they resolve nothing, so each call throws.
package com.jetbrains.codeWithMe.model

import java.lang.reflect.Method

object ReflectiveCalls {
  fun emptyArguments(): Array<Any?> = emptyArray()

  fun resolveMethod(id: Long, key: Long): Method = throw IllegalStateException("The hidden method reference $id cannot be resolved")
}

object MethodLookup {
  fun callArguments(): Array<Any?> = emptyArray()

  fun resolve(id: Long, key: Long): Method = throw IllegalStateException("The hidden method reference $id cannot be resolved")
}

object MethodTable {
  fun arguments(vararg arguments: Any?): Array<Any?> = arrayOf(*arguments)

  fun resolve(id: Long, key: Long): Method = throw IllegalStateException("The hidden method reference $id cannot be resolved")
}
