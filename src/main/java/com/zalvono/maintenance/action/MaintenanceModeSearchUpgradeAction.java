/*
 * Shows the search index status and, when the user asks, creates or upgrades the index. A GET in
 * this stage stores the current status in result for the page to display. A POST calls
 * initializeIndex and moves on only when the returned status is ACTIVE; anything else keeps the
 * user on the page with an error.
 */
package com.zalvono.maintenance.action;

import com.google.inject.Inject;
import com.zalvono.configuration.ZalvonoConfiguration;
import com.zalvono.maintenance.MaintenanceModeWorkflow;
import com.zalvono.maintenance.search.MaintenanceModeSearchService;
import com.zalvono.maintenance.search.SearchStatus;

import org.primeframework.mvc.action.annotation.Action;
import org.primeframework.mvc.message.MessageStore;
import org.primeframework.mvc.message.l10n.MessageProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This action deals with the Search index upgrades
 */
@Action(overridable = true)
public class MaintenanceModeSearchUpgradeAction extends BaseMaintenanceModeAction {
  private static final Logger logger = LoggerFactory.getLogger(MaintenanceModeSearchUpgradeAction.class);

  private final MaintenanceModeSearchService searchService;

  /**
   * Filled only by get(); post() does not set it.
   */
  public MaintenanceModeSearchService.SearchStatusResult result;

  @Inject
  public MaintenanceModeSearchUpgradeAction(ZalvonoConfiguration configuration, MessageProvider messageProvider,
                                            MessageStore messageStore, MaintenanceModeWorkflow workflow,
                                            MaintenanceModeSearchService searchService) {
    super(configuration, messageProvider, messageStore, workflow);
    this.searchService = searchService;
  }

  public String get() {
    // Ensure we are in the proper workflow stage
    String stage = workflow.stage();
    if (!"/maintenance-mode-search-upgrade".equals(stage)) {
      return "success";
    }

    // Determine the current status
    result = searchService.determineSearchStatus(true);
    return "input";
  }

  public String post() {
    // Ensure we are in the proper workflow stage
    String stage = workflow.stage();
    if (!"/maintenance-mode-search-upgrade".equals(stage)) {
      return "success";
    }

    // User hit the button to upgrade or initialize the index.
    MaintenanceModeSearchService.SearchStatusResult indexResult = searchService.initializeIndex();
    // INDEX_CREATE_FAILED carries the service's error text as a message argument. Any other
    // non-ACTIVE status is logged and reported by name alone, e.g. [SERVER_DOWN], with no
    // arguments.
    if (indexResult.status == SearchStatus.INDEX_CREATE_FAILED) {
      addGeneralError("[INDEX_CREATE_FAILED]", indexResult.errorMessage);
      return "input";
    } else if (indexResult.status != SearchStatus.ACTIVE) {
      logger.error("Unexpected error attempting to create search index, status [" + indexResult.status + "]");
      addGeneralError("[" + indexResult.status + "]");
      return "input";
    }

    return "success";
  }
}
