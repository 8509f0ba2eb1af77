/*
 * Stand-in for the Prime MVC web framework's PrimeServletContextListener, which no registry serves: builds the injector
 * from mainModule() and keeps it in the servlet context attribute "guiceInjector".
 */
package org.primeframework.mvc.servlet;

import com.google.inject.Module;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.primeframework.mvc.guice.GuiceBootstrap;

public abstract class PrimeServletContextListener implements ServletContextListener {
  @Override
  public void contextInitialized(ServletContextEvent event) {
    ServletContext context = event.getServletContext();
    ServletObjectsHolder.setServletContext(context);
    context.setAttribute("guiceInjector", GuiceBootstrap.initialize(mainModule()));
  }

  protected abstract Module mainModule();
}
