package com.jetbrains.rdserver.portProcess

/** Marks a holder of an int value. */
interface IntValueHolder

/** A holder whose int value can be read. */
interface ReadableIntValueHolder : IntValueHolder {
  val value: Int
}
