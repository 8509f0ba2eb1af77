package com.zalvono.maintenance;

import com.google.inject.Module;

/**
 * A provider that returns Guice modules used for executing a maintenance mode state. This is override and bound to Guice
 * when integrating the Maintenance Mode Module or the base Configuration Module.
 *
 */
public interface MaintenanceModeModules {
  /**
   * @return The Guice module used for configuration.
   */
  Module configurationModule();

  /**
   * @return the main application Guice module used to create the primary Injector.
   */
  Module mainModule();

  /**
   * @return The maintenance module to use during this cycle (configuration, silent configuration).
   */
  Module maintenanceModule();

  /**
   * @return The Guice module used for silent configuration.
   */
  Module silentConfigurationModule();
}
