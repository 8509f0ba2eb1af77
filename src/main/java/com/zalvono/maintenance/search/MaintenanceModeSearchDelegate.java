package com.zalvono.maintenance.search;

import org.elasticsearch.client.Response;
import org.elasticsearch.client.RestClient;

/**
 * Search delegate for Maintenance Mode.
 *
 */
public interface MaintenanceModeSearchDelegate {
  /**
   * @return the elastic search server configuration
   */
  String getSearchServersString();

  /**
   * Update the configuration for the product's search service.
   *
   * @param servers the search server URLs, separated by commas
   * @return true if successful, false if not
   */
  boolean updateConfiguration(String servers);

  /**
   * Create the given search index.
   *
   * @param client    the search client
   * @param indexName the name of the index to create
   * @return the response of the search server
   */
  Response initializeIndex(RestClient client, String indexName) throws Exception;
}
