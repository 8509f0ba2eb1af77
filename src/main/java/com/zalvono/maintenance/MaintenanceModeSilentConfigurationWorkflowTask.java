package com.zalvono.maintenance;

import com.google.inject.Injector;

/**
 * One step of silent configuration. Returning false stops the tasks after it.
 */
public interface MaintenanceModeSilentConfigurationWorkflowTask {
  /**
   * Performs a silent configuration task.
   *
   * @param injector The Guice injector used to create the mainline application.
   * @return true if successful, false otherwise.
   */
  boolean perform(Injector injector);
}
