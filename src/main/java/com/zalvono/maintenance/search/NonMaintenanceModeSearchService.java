package com.zalvono.maintenance.search;

/**
 * Empty search service for maintenance mode bundles that do not use search.
 *
 */
public class NonMaintenanceModeSearchService implements MaintenanceModeSearchService {
  @Override
  public SearchStatusResult determineSearchStatus(boolean logInfoMessages) {
    // Returns null rather than a result, so callers must handle a null status.
    return null;
  }

  @Override
  public SearchStatusResult initializeIndex() {
    return null;
  }
}
