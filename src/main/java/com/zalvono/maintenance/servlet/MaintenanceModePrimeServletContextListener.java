package com.zalvono.maintenance.servlet;

import com.google.inject.Injector;
import com.google.inject.Module;
import com.zalvono.maintenance.MaintenanceModeModules;
import com.zalvono.maintenance.MaintenanceModeSilentConfigurationWorkflow;
import com.zalvono.maintenance.MaintenanceModeWorkflow;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;

import org.primeframework.mvc.guice.GuiceBootstrap;
import org.primeframework.mvc.servlet.PrimeServletContextListener;
import org.primeframework.mvc.servlet.ServletObjectsHolder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Maintenance mode servlet context listener. This replaces the default servlet context listener and should be used as
 * the application execution module during a maintenance mode workflow.
 */
public abstract class MaintenanceModePrimeServletContextListener extends PrimeServletContextListener {
  private static final Logger logger = LoggerFactory.getLogger(MaintenanceModePrimeServletContextListener.class);

  private Module module;

  /**
   * Does the following:
   * <ul>
   *   <li>Perform configuration verification.</li>
   *   <li>Determines which module to return when {@link #mainModule()} is called.</li>
   * </ul>
   * Use the normal Prime servlet context initialization routine.
   *
   * @param event the context initialized event.
   */
  @Override
  public void contextInitialized(ServletContextEvent event) {
    // Fetched once, so the silent configuration and the final bootstrap draw from the same module
    // set.
    MaintenanceModeModules modules = getMaintenanceModeModules();

    // Stash the servlet context so it is available to the rest of the application
    ServletContext context = event.getServletContext();
    // This is set before any injector is built, so modules bootstrapped below can reach the
    // servlet context.
    ServletObjectsHolder.setServletContext(context);

    // Run the silent configuration workflow first.
    Injector injector = GuiceBootstrap.initialize(modules.silentConfigurationModule());
    MaintenanceModeSilentConfigurationWorkflow silentConfigurationWorkflow = injector.getInstance(MaintenanceModeSilentConfigurationWorkflow.class);

    // On failure, the context attribute makes the filter send every request to the failure page.
    // The silent configuration module becomes the main module.
    boolean result = silentConfigurationWorkflow.perform();
    if (!result) {
      context.setAttribute("silentConfigurationFailed", true);
      module = modules.silentConfigurationModule();

      // Fallback to the silent configuration failed module.
      super.contextInitialized(event);
      return;
    }

    // Re-inject against the configuration module in order to evaluate the latest workflow status
    injector = GuiceBootstrap.initialize(modules.configurationModule());

    // We have to get the configuration from the configuration module, but we need to resolve the type of workflow to get the stage.
    MaintenanceModeWorkflow workflow = injector.getInstance(maintenanceModeWorkflowType());

    String stage = workflow.stage(true);

    // Only the exact done stage boots the main application. Every other stage boots the
    // maintenance module.
    if (stage.equals("/maintenance-mode-done")) {
      module = modules.mainModule();
    } else {
      module = modules.maintenanceModule();
    }

    super.contextInitialized(event);
  }

  protected abstract MaintenanceModeModules getMaintenanceModeModules();

  /**
   * Null until contextInitialized assigns it. Both paths assign module before calling
   * super.contextInitialized.
   */
  protected Module mainModule() {
    return module;
  }

  protected abstract Class<? extends MaintenanceModeWorkflow> maintenanceModeWorkflowType();

  private void fail(String message) {
    logger.error(message);
    System.exit(1);
  }
}
