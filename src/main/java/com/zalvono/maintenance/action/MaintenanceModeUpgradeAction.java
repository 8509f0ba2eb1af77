/*
 * Runs the database version upgrade in the background and polls for its outcome. A POST submits
 * the service's upgrade to the shared executor once and keeps the future in the session. Each GET
 * then checks it: a finished run with a null message moves on, a non-null message is shown as an
 * error, and an unfinished run shows the waiting page again.
 */
package com.zalvono.maintenance.action;

import com.google.inject.Inject;
import com.zalvono.configuration.ZalvonoConfiguration;
import com.zalvono.maintenance.MaintenanceModeWorkflow;
import com.zalvono.maintenance.db.MaintenanceModeDatabaseService;

import java.util.concurrent.Future;

import org.primeframework.mvc.action.annotation.Action;
import org.primeframework.mvc.message.MessageStore;
import org.primeframework.mvc.message.l10n.MessageProvider;
import org.primeframework.mvc.scope.annotation.Session;

/**
 * This action deals with the database version upgrades
 */
@Action(overridable = true)
public class MaintenanceModeUpgradeAction extends BaseMaintenanceModeAction {
  private final MaintenanceModeDatabaseService databaseService;

  @Session()
  public Future<String> maintenanceModeDatabaseUpgradeFuture;

  @Inject
  public MaintenanceModeUpgradeAction(ZalvonoConfiguration configuration, MessageProvider messageProvider,
                                      MessageStore messageStore, MaintenanceModeWorkflow workflow,
                                      MaintenanceModeDatabaseService databaseService) {
    super(configuration, messageProvider, messageStore, workflow);

    this.databaseService = databaseService;
  }

  public String get() throws Exception {
    // Ensure we are in the proper workflow stage
    String stage = workflow.stage();
    if (!"/maintenance-mode-upgrade".equals(stage)) {
      // Leaving the stage drops any stored future, so a later visit starts fresh.
      maintenanceModeDatabaseUpgradeFuture = null;
      return "success";
    }

    if (maintenanceModeDatabaseUpgradeFuture != null && maintenanceModeDatabaseUpgradeFuture.isDone()) {
      // The upgrade task reports failure by returning error text, and null means success. An
      // exception thrown by the task would surface here wrapped in ExecutionException, which get()
      // declares.
      String errorMessage = maintenanceModeDatabaseUpgradeFuture.get();
      if (errorMessage == null) {
        // All done! Move to the next step
        maintenanceModeDatabaseUpgradeFuture = null;
        return "success";
      }

      // On error the future stays in the session. Repeated GETs keep reporting this message, and a
      // POST does not start a new upgrade.
      addGeneralError("[error]", errorMessage);
      failure = true;
    }

    return "input";
  }

  public String post() {
    // Ensure we are in the proper workflow stage
    String stage = workflow.stage();
    if (!"/maintenance-mode-upgrade".equals(stage)) {
      maintenanceModeDatabaseUpgradeFuture = null;
      return "success";
    }

    if (maintenanceModeDatabaseUpgradeFuture == null) {
      // Kick off the upgrade in a separate thread
      maintenanceModeDatabaseUpgradeFuture = EXECUTOR_SERVICE.submit(databaseService::upgrade);
    }

    return "input";
  }
}
