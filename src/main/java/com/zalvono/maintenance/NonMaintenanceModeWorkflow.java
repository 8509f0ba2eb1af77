package com.zalvono.maintenance;

/**
 * This class just does nothing, because it is only used when not in maintenance mode.
 *
 */
public class NonMaintenanceModeWorkflow implements MaintenanceModeWorkflow {
  /**
   * Null means there is no maintenance stage. MaintenanceModePoller shuts itself down on null.
   */
  @Override
  public String stage() {
    return null;
  }

  @Override
  public String stage(boolean logInfoMessages) {
    return null;
  }
}
