/*
 * Runs the search part of silent configuration. It waits for the search servers to become
 * reachable and creates indexes when the servers answer but indexes are missing. It returns true
 * only when search is ACTIVE or index creation reports no error.
 */
package com.zalvono.maintenance.search;

import com.google.inject.Injector;
import com.zalvono.maintenance.MaintenanceModeSilentConfigurationWorkflowTask;

import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ElasticsearchSilentConfigurationWorkflowTask implements MaintenanceModeSilentConfigurationWorkflowTask {
  @Override
  public boolean perform(Injector injector) {
    MaintenanceModeSearchService searchService = injector.getInstance(MaintenanceModeSearchService.class);

    // Retries only while servers are unreachable, and any other status is handled right away.
    MaintenanceModeSearchService.SearchStatusResult searchStatusResult = waitForIt(() -> searchService.determineSearchStatus(true));
    boolean success;
    if (searchStatusResult.status == SearchStatus.ACTIVE) {
      success = true;
    } else {
      // Both states mean the servers answer, so index creation is tried, and its result replaces
      // the status result.
      if (searchStatusResult.status == SearchStatus.MISSING_INDEX || searchStatusResult.status == SearchStatus.SERVER_RUNNING) {
        searchStatusResult = searchService.initializeIndex();
      } else {
        // Every other state, including SERVER_DOWN after the last retry, is turned into a failure
        // by giving it this message.
        searchStatusResult.errorMessage = "Silent configuration was unable to complete search configuration. Entering maintenance mode. State [" + searchStatusResult.status + "]";
      }

      if (searchStatusResult.errorMessage != null) {
        logger.error(searchStatusResult.errorMessage);
        success = false;
      } else {
        success = true;
      }
    }
    return success;
  }

  private MaintenanceModeSearchService.SearchStatusResult waitForIt(Supplier<MaintenanceModeSearchService.SearchStatusResult> supplier) {
    MaintenanceModeSearchService.SearchStatusResult statusResult = null;
    int attempts = 10;
    // At most 10 calls, with a 10 second sleep after each SERVER_DOWN result including the last,
    // so up to about 100 seconds of waiting before the last result is returned.
    for (int i = 0; i < attempts; i++) {
      statusResult = supplier.get();
      if (statusResult.status != SearchStatus.SERVER_DOWN) {
        break;
      }

      if (statusResult.errorMessage == null) {
        logger.info("Attempt {} of {}. Waiting for search to become available [{}].", i + 1, attempts, statusResult.status);
      } else {
        logger.info("Attempt {} of {}. Waiting for search to become available [{}]. Error [{}].", i + 1, attempts, statusResult.status, statusResult.errorMessage);
      }

      try {
        Thread.sleep(10_000L);
      } catch (InterruptedException e) {
        // Restores the interrupt flag and stops waiting, returning the latest result.
        Thread.currentThread().interrupt();
        break;
      }
    }

    return statusResult;
  }

  private static final Logger logger = LoggerFactory.getLogger(ElasticsearchSilentConfigurationWorkflowTask.class);
}
