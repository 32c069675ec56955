// Stand-in for the host's function (Java, for its method named "fun").
package com.intellij.util;

public interface Function<Param, Result> {
  Result fun(Param param);
}
