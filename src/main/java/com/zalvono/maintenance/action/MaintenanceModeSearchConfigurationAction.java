/*
 * Lets the user enter a comma-separated list of search server URLs, saves it, and checks that the
 * servers respond. A GET in this stage pre-fills the field from the current setting. A POST
 * validates each URL, has the delegate write the list to the configuration, and then asks the
 * search service for a status. The user stays on the form for any status that means the servers
 * cannot be used.
 */
package com.zalvono.maintenance.action;

import com.google.inject.Inject;
import com.zalvono.configuration.ZalvonoConfiguration;
import com.zalvono.domain.Server;
import com.zalvono.maintenance.MaintenanceModeWorkflow;
import com.zalvono.maintenance.search.MaintenanceModeSearchDelegate;
import com.zalvono.maintenance.search.MaintenanceModeSearchService;

import java.net.MalformedURLException;
import java.net.URL;

import org.primeframework.mvc.action.annotation.Action;
import org.primeframework.mvc.message.MessageStore;
import org.primeframework.mvc.message.l10n.MessageProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This action deals with the Search configuration.
 */
@Action(overridable = true)
public class MaintenanceModeSearchConfigurationAction extends BaseMaintenanceModeAction {
  private static final Logger logger = LoggerFactory.getLogger(MaintenanceModeSearchConfigurationAction.class);

  private final MaintenanceModeSearchDelegate searchDelegate;

  private final MaintenanceModeSearchService searchService;

  public SearchConfiguration search = new SearchConfiguration();

  @Inject
  public MaintenanceModeSearchConfigurationAction(ZalvonoConfiguration configuration, MessageProvider messageProvider,
                                                  MessageStore messageStore, MaintenanceModeWorkflow workflow,
                                                  MaintenanceModeSearchDelegate searchDelegate,
                                                  MaintenanceModeSearchService searchService) {
    super(configuration, messageProvider, messageStore, workflow);
    this.searchDelegate = searchDelegate;
    this.searchService = searchService;
  }

  public String get() {
    // Ensure we are in the proper workflow stage
    String stage = workflow.stage();
    if (!"/maintenance-mode-search-configuration".equals(stage)) {
      return "success";
    }

    // Pre-fill the field with the configured search servers
    search.servers = searchDelegate.getSearchServersString();
    return "input";
  }

  public String post() {
    // Ensure we are in the proper workflow stage
    String stage = workflow.stage();
    if (!"/maintenance-mode-search-configuration".equals(stage)) {
      return "success";
    }

    // Validate the form
    if (!validate()) {
      return "input";
    }

    // Test the server so the user knows they provided a valid server.
    MaintenanceModeSearchService.SearchStatusResult statusResult = searchService.determineSearchStatus(true);
    // Only the listed statuses block the step. Any other status returns success and hands the next
    // page to the workflow.
    switch (statusResult.status) {
      case BAD_CONFIGURATION:
      case NOT_CONFIGURED:
      case SERVER_DOWN:
      case SERVER_NOT_RUNNING:
      case UNKNOWN:
        addGeneralError("[" + statusResult.status + "]", statusResult.errorMessage);
        return "input";
    }

    return "success";
  }

  public boolean validate() {
    // Validate form fields are provided
    if (search.servers == null || search.servers.isEmpty()) {
      addFieldError("search.servers", "[missing]search.servers");
      return false;
    }

    // Validate format
    String[] parts = search.servers.split(",\\s*");
    for (String part : parts) {
      try {
        // The Server is built only as a check and then discarded. The first part that fails to
        // parse stops validation.
        new Server(new URL(part));
      } catch (MalformedURLException e) {
        addFieldError("search.servers", "[invalid]search.servers");
        return false;
      }
    }

    // The raw input string, not the parsed parts, is what the delegate stores.
    if (!searchDelegate.updateConfiguration(search.servers)) {
      addGeneralError("[configuration-error]");
      return false;
    }

    return true;
  }

  public static class SearchConfiguration {
    public String servers;
  }
}
