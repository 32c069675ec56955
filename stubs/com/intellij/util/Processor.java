// Stand-in for the host's processor.
package com.intellij.util;

public interface Processor<T> {
  boolean process(T t);
}
