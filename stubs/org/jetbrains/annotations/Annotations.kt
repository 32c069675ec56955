// Stand-in for the annotations the code uses (markers only).
package org.jetbrains.annotations

annotation class TestOnly

annotation class Nls

class ApiStatus {
  annotation class Internal
  annotation class Experimental
}
