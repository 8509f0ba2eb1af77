/*
 * Leaves maintenance mode. done() runs any registered finalizers, builds the main application's
 * injector from the supplied main module and publishes it under the servlet context attribute
 * guiceInjector, where the poller looks it up. Finalizers are optional, and none run when no Set
 * is bound.
 */
package com.zalvono.maintenance;

import com.google.inject.Inject;
import com.google.inject.Injector;

import java.util.ResourceBundle;
import java.util.Set;

import javax.servlet.ServletContext;

import org.primeframework.mvc.guice.GuiceBootstrap;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class provides the hooks that are used by other modules to inform the Maintenance Module when it is done.
 *
 */
public class MaintenanceModeService {
  private static final Logger logger = LoggerFactory.getLogger(MaintenanceModeService.class);

  private final MaintenanceModeModules maintenanceModeModules;

  private final ServletContext servletContext;

  private Set<MaintenanceModeFinalizer> finalizers;

  @Inject
  public MaintenanceModeService(MaintenanceModeModules maintenanceModeModules, ServletContext servletContext) {
    this.maintenanceModeModules = maintenanceModeModules;
    this.servletContext = servletContext;
  }

  public void done() {
    synchronized (MaintenanceModeService.class) {
      if (finalizers != null) {        // Call all the finalizers
        // Each finalizer's exception is logged and swallowed, so one failure stops neither the
        // remaining finalizers nor the injector switch.
        finalizers.forEach(this::runFinalizer);
      }

      Injector injector = GuiceBootstrap.initialize(maintenanceModeModules.mainModule());
      servletContext.setAttribute("guiceInjector", injector);

      // Clear all ResourceBundles.
      ResourceBundle.clearCache();
    }
  }

  /**
   * Optional, so the service can be built when no finalizer set is bound; finalizers then stays
   * null.
   */
  @Inject(optional = true)
  public void setFinalizers(Set<MaintenanceModeFinalizer> finalizers) {
    this.finalizers = finalizers;
  }

  private void runFinalizer(MaintenanceModeFinalizer finalizer) {
    try {
      finalizer.run();
    } catch (Exception e) {
      logger.error("Finalizer [" + finalizer.getClass().getName() + "] failed.", e);
    }
  }
}
