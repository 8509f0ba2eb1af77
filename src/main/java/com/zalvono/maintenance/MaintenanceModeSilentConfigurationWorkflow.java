package com.zalvono.maintenance;

/**
 * Workflow that executes the configuration using environment variables without requiring user interaction.
 *
 */
public interface MaintenanceModeSilentConfigurationWorkflow {
  /**
   * Performs the silent configuration.
   *
   * @return true if successful, false otherwise.
   */
  boolean perform();
}
