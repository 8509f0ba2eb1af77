package com.zalvono.maintenance.search;

/**
 * Status of the search servers and their indexes as determined by the maintenance mode search service.
 */
public enum SearchStatus {
  ACTIVE,
  BAD_CONFIGURATION,
  INDEX_CREATE_FAILED,
  MISSING_INDEX,
  NOT_CONFIGURED,
  SERVER_DOWN,
  SERVER_NOT_RUNNING,
  SERVER_RUNNING,
  UNKNOWN
}
