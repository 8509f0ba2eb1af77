/*
 * Sends the browser to the page for the current workflow stage through the ${uri} redirect, or to
 * / when the workflow reports no stage. uri is set before success is returned so the redirect
 * template can read it.
 */
package com.zalvono.maintenance.action;

import com.google.inject.Inject;
import com.zalvono.maintenance.MaintenanceModeWorkflow;

import org.primeframework.mvc.action.annotation.Action;
import org.primeframework.mvc.action.result.annotation.Redirect;

/**
 * Action that just redirects to the appropriate page in the maintenance mode workflow.
 */
@Action(overridable = true)
@Redirect.List({
    @Redirect(uri = "${uri}"),
    @Redirect(code = "exit", uri = "/")
})
public class MaintenanceModeWorkflowAction {
  private final MaintenanceModeWorkflow workflow;

  public String uri;

  @Inject
  public MaintenanceModeWorkflowAction(MaintenanceModeWorkflow workflow) {
    this.workflow = workflow;
  }

  public String get() {
    uri = workflow.stage();
    if (uri == null) {
      return "exit";
    }

    return "success";
  }
}
