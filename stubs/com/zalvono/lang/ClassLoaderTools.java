/*
 * Stand-in for the maker's language library, which no registry serves: adds a JAR to a URLClassLoader, such as a
 * servlet container's library loader.
 */
package com.zalvono.lang;

import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;

public class ClassLoaderTools {
  public static void addURL(ClassLoader loader, URL url) {
    try {
      Method addURL = URLClassLoader.class.getDeclaredMethod("addURL", URL.class);
      addURL.setAccessible(true);
      addURL.invoke(loader, url);
    } catch (ReflectiveOperationException | RuntimeException e) {
      throw new IllegalStateException("Unable to add [" + url + "] to the class loader [" + loader + "]", e);
    }
  }
}
