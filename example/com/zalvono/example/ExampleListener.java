/*
 * Hands the maintenance mode listener it extends the example's settings: a new ExampleModules as
 * the source of the injector modules, and DefaultMaintenanceModeWorkflow as the workflow class.
 */
package com.zalvono.example;

import com.zalvono.maintenance.DefaultMaintenanceModeWorkflow;
import com.zalvono.maintenance.MaintenanceModeModules;
import com.zalvono.maintenance.MaintenanceModeWorkflow;
import com.zalvono.maintenance.servlet.MaintenanceModePrimeServletContextListener;

/**
 * The example's servlet context listener.
 */
public class ExampleListener extends MaintenanceModePrimeServletContextListener {
  @Override
  protected MaintenanceModeModules getMaintenanceModeModules() {
    // ExampleModules has no fields, so a new instance on each call binds the same settings as any
    // other.
    return new ExampleModules();
  }

  @Override
  protected Class<? extends MaintenanceModeWorkflow> maintenanceModeWorkflowType() {
    return DefaultMaintenanceModeWorkflow.class;
  }
}
