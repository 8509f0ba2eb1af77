package com.zalvono.maintenance;

/**
 * This class just does nothing, because it is only used when not in maintenance mode.
 *
 */
public class NonMaintenanceModeSilentConfigurationWorkflow implements MaintenanceModeSilentConfigurationWorkflow {
  /**
   * Always reports success, so callers continue as if configuration had finished.
   */
  @Override
  public boolean perform() {
    return true;
  }
}
