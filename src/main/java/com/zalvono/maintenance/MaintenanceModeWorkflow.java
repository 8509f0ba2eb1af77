package com.zalvono.maintenance;

/**
 * This determines the state of the required components and directed the UI as necessary to the correct stage.
 *
 */
public interface MaintenanceModeWorkflow {
  /**
   * @return The path to the stage that is used to complete the current stage in the workflow.
   */
  String stage();

  /**
   * @param logInfoMessages Whether INFO level log messages should be logged for status determination
   * @return The path to the stage that is used to complete the current stage in the workflow.
   */
  String stage(boolean logInfoMessages);
}
