/*
 * Stand-in for the Prime MVC web framework's Classpath, which no registry serves: the entries of java.class.path.
 */
package org.primeframework.mvc.util;

import java.io.File;
import java.util.List;

public class Classpath {
  private final List<String> names;

  private Classpath(List<String> names) {
    this.names = names;
  }

  public static Classpath getCurrentClassPath() {
    return new Classpath(List.of(System.getProperty("java.class.path").split(File.pathSeparator)));
  }

  public List<String> getNames() {
    return names;
  }
}
