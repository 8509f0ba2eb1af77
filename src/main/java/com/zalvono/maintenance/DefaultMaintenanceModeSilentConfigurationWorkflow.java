/*
 * Runs the injected silent-configuration tasks in list order and hands each one the injector. This
 * happens only when DATABASE_ROOT_USER and DATABASE_URL are both set in the environment. If either
 * is missing, perform() does nothing and reports success.
 */
package com.zalvono.maintenance;

import com.google.inject.Inject;
import com.google.inject.Injector;
import com.zalvono.util.LoggerTool;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs the silent configuration tasks when the DATABASE_ROOT_USER and DATABASE_URL environment variables are set.
 *
 */
public class DefaultMaintenanceModeSilentConfigurationWorkflow implements MaintenanceModeSilentConfigurationWorkflow {
  private static final Logger logger = LoggerFactory.getLogger(DefaultMaintenanceModeSilentConfigurationWorkflow.class);

  private final Injector injector;

  private final List<MaintenanceModeSilentConfigurationWorkflowTask> silentConfigurationTasks;

  @Inject
  public DefaultMaintenanceModeSilentConfigurationWorkflow(Injector injector, List<MaintenanceModeSilentConfigurationWorkflowTask> silentConfigurationTasks) {
    this.injector = injector;
    this.silentConfigurationTasks = silentConfigurationTasks;
  }

  @Override
  public boolean perform() {
    if (silentConfigurationSupported()) {
      LoggerTool.logPrettyInfoMessage(logger, "Entering Silent Configuration Mode");
      for (MaintenanceModeSilentConfigurationWorkflowTask task : silentConfigurationTasks) {
        // The first failing task ends the run with false, and the tasks after it are skipped.
        if (!task.perform(injector)) {
          return false;
        }
      }
    }

    return true;
  }

  /**
   * Protected so subclasses can change the check. Only null is tested, so an empty variable still
   * counts as set.
   */
  protected boolean silentConfigurationSupported() {
    return System.getenv("DATABASE_ROOT_USER") != null && System.getenv("DATABASE_URL") != null;
  }
}
