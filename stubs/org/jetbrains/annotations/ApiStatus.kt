// Stand-in for the API-status annotations, which the annotations jar the standard library brings lacks (markers only).
package org.jetbrains.annotations

class ApiStatus {
  annotation class Internal
  annotation class Experimental
}
