package com.zalvono.maintenance.search;

/**
 * Empty search service for maintenance mode bundles that do not use search.
 *
 */
public class NonMaintenanceModeSearchService implements MaintenanceModeSearchService {
  @Override
  public SearchStatusResult determineSearchStatus(boolean logInfoMessages) {
    // Reports ACTIVE so callers treat search as ready and skip its configuration and index creation.
    return new SearchStatusResult(null, SearchStatus.ACTIVE);
  }

  @Override
  public SearchStatusResult initializeIndex() {
    return new SearchStatusResult(null, SearchStatus.ACTIVE);
  }
}
