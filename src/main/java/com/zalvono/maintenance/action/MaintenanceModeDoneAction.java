/*
 * Runs the final maintenance task in the background and reports when it has finished. The first
 * GET in the done stage submits the task to the shared executor and keeps its future in the
 * session. Later GETs either find it still running and show the waiting page again, or find it
 * finished. A finished future is cleared and turned into the done redirect or an error.
 */
package com.zalvono.maintenance.action;

import com.google.inject.Inject;
import com.zalvono.configuration.ZalvonoConfiguration;
import com.zalvono.maintenance.MaintenanceModeService;
import com.zalvono.maintenance.MaintenanceModeWorkflow;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.primeframework.mvc.action.annotation.Action;
import org.primeframework.mvc.action.result.annotation.Redirect;
import org.primeframework.mvc.message.MessageStore;
import org.primeframework.mvc.message.l10n.MessageProvider;
import org.primeframework.mvc.scope.annotation.Session;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Final step of the maintenance mode workflow.
 */
@Action(overridable = true)
@Redirect(code = "done", uri = "/")
public class MaintenanceModeDoneAction extends BaseMaintenanceModeAction {
  private static final Logger logger = LoggerFactory.getLogger(MaintenanceModeDoneAction.class);

  private final MaintenanceModeService maintenanceModeService;

  @Session()
  public Future<Boolean> maintenanceModeDoneFuture;

  @Inject
  public MaintenanceModeDoneAction(ZalvonoConfiguration configuration, MessageProvider messageProvider,
                                   MessageStore messageStore, MaintenanceModeWorkflow workflow,
                                   MaintenanceModeService maintenanceModeService) {
    super(configuration, messageProvider, messageStore, workflow);
    this.maintenanceModeService = maintenanceModeService;
  }

  public String get() throws InterruptedException {
    // Ensure we are in the proper workflow stage
    String stage = workflow.stage();
    // A null stage means the workflow has no step left, so any leftover future is dropped and the
    // done redirect sends the user to /.
    if (stage == null) {
      maintenanceModeDoneFuture = null;
      return "done";
    } else if (!"/maintenance-mode-done".equals(stage)) {
      return "success";
    }

    if (maintenanceModeDoneFuture == null) {
      maintenanceModeDoneFuture = EXECUTOR_SERVICE.submit(() -> {
        maintenanceModeService.done();
        return true;
      });
    } else if (maintenanceModeDoneFuture.isDone()) {
      Future<Boolean> future = maintenanceModeDoneFuture;
      maintenanceModeDoneFuture = null;
      try {
        // get() cannot block here because isDone() was checked first. It only rethrows the task's
        // exception, wrapped in ExecutionException.
        future.get();
      } catch (ExecutionException e) {
        // The page shows the failure; a reload tries again.
        addGeneralError("[error]", e.getCause().getMessage());
        failure = true;
        return "input";
      }
      return "done";
    }

    return "input";
  }
}
