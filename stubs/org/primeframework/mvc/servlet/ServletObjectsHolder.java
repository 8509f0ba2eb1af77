/*
 * Stand-in for the Prime MVC web framework's ServletObjectsHolder, which no registry serves: holds the servlet context
 * for the injectors.
 */
package org.primeframework.mvc.servlet;

import javax.servlet.ServletContext;

public class ServletObjectsHolder {
  private static ServletContext servletContext;

  public static ServletContext getServletContext() {
    return servletContext;
  }

  public static void setServletContext(ServletContext servletContext) {
    ServletObjectsHolder.servletContext = servletContext;
  }
}
