package com.zalvono.maintenance.search;

/**
 * Search service for Maintenance Mode.
 *
 */
public interface MaintenanceModeSearchService {
  /**
   * Determine the current status of the search servers and their indexes.
   *
   * @return the search status and an optional error message
   */
  SearchStatusResult determineSearchStatus(boolean logInfoMessages);

  /**
   * Create any missing search indexes.
   *
   * @return the search status and an optional error message
   */
  SearchStatusResult initializeIndex();

  /**
   * Represents the current search status before running in maintenance mode.
   */
  class SearchStatusResult {

    /**
     * If this is non-null, give this output to the user on screen because it is important.
     */
    public String errorMessage;

    /**
     * The SearchStatus
     */
    public SearchStatus status;

    /**
     * Fields are not final, so callers may replace errorMessage or status after construction.
     */
    public SearchStatusResult(String errorMessage, SearchStatus status) {
      this.errorMessage = errorMessage;
      this.status = status;
    }
  }
}
