/*
 * Picks the maintenance-mode page to show by checking the license configuration, then the
 * database, then search, and returns the path for the first component that needs attention. Each
 * check runs only after the one before it passes, so a missing license ID hides database problems
 * and database problems hide search problems. When every check passes it returns the done path,
 * never null.
 */
package com.zalvono.maintenance;

import com.google.inject.Inject;
import com.zalvono.maintenance.config.ConfigurationStatus;
import com.zalvono.maintenance.config.MaintenanceModeConfigurationService;
import com.zalvono.maintenance.db.MaintenanceModeDatabaseService;
import com.zalvono.maintenance.search.MaintenanceModeSearchService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The default implementation for determining which stage we are in for the web based maintenance mode.
 *
 */
public class DefaultMaintenanceModeWorkflow implements MaintenanceModeWorkflow {
  private static final Logger logger = LoggerFactory.getLogger(DefaultMaintenanceModeWorkflow.class);

  private final MaintenanceModeConfigurationService configurationService;

  private final MaintenanceModeDatabaseService databaseService;

  private final MaintenanceModeSearchService searchService;

  @Inject
  public DefaultMaintenanceModeWorkflow(MaintenanceModeConfigurationService configurationService, MaintenanceModeDatabaseService databaseService, MaintenanceModeSearchService searchService) {
    this.configurationService = configurationService;
    this.databaseService = databaseService;
    this.searchService = searchService;
  }

  @Override
  public String stage() {
    return stage(false);
  }

  @Override
  public String stage(boolean logInfoMessages) {
    ConfigurationStatus configurationStatus = configurationService.determineConfigurationStatus();
    // Every status other than VALID_LICENSE_ID sends the user to the license page before anything
    // else is checked.
    if (configurationStatus != ConfigurationStatus.VALID_LICENSE_ID) {
      return "/maintenance-mode-missing-license-id";
    }

    MaintenanceModeDatabaseService.DatabaseStatusResult result = databaseService.determineDatabaseStatus(null, null, logInfoMessages);
    logger.debug("Determine database status : " + result.status + (result.errorMessage == null ? "" : " [" + result.errorMessage + "]"));
    // Statuses not listed here, such as ACTIVE, fall through to the search check. OLD_VERSION gets
    // the upgrade page instead of the configuration page.
    switch (result.status) {
      case BAD_CONNECTION:
      case BAD_URL:
      case DOWN:
      case MYSQL_DRIVER_MISSING:
      case NO_DATABASE:
      case NO_SCHEMA:
      case NOT_CONFIGURED:
      case ORDINARY_USER_CANNOT_CONNECT:
      case ORDINARY_USER_MISSING:
        return "/maintenance-mode-database-configuration";
      case OLD_VERSION:
        return "/maintenance-mode-upgrade";
    }

    MaintenanceModeSearchService.SearchStatusResult searchResult = searchService.determineSearchStatus(logInfoMessages);
    logger.debug("Determine search status : " + searchResult.status + (searchResult.errorMessage == null ? "" : " [" + searchResult.errorMessage + "]"));
    // SERVER_RUNNING still maps to the configuration page. Only statuses missing from this switch,
    // such as ACTIVE, reach the done page, and MISSING_INDEX alone leads to the search upgrade
    // page.
    switch (searchResult.status) {
      case BAD_CONFIGURATION:
      case SERVER_DOWN:
      case SERVER_NOT_RUNNING:
      case SERVER_RUNNING:
      case INDEX_CREATE_FAILED:
      case NOT_CONFIGURED:
      case UNKNOWN:
        return "/maintenance-mode-search-configuration";
      case MISSING_INDEX:
        return "/maintenance-mode-search-upgrade";
    }

    return "/maintenance-mode-done";
  }
}
