/*
 * Checks and prepares Elasticsearch, reading the server list through the search delegate and the
 * index names from the configuration. determineSearchStatus runs its checks in order and returns
 * at the first failure: it parses the server URLs, opens a plain socket to each, issues GET /
 * through a REST client, then sends HEAD for each configured index, reporting ACTIVE only when all
 * of these pass. initializeIndex reuses the parsing and the index check, asking the delegate to
 * create each missing index and stopping at the first failure. Both close their REST client when
 * done.
 */
package com.zalvono.maintenance.search;

import com.google.inject.Inject;
import com.zalvono.configuration.ZalvonoConfiguration;
import com.zalvono.domain.Server;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpHost;
import org.elasticsearch.client.Response;
import org.elasticsearch.client.ResponseException;
import org.elasticsearch.client.RestClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ElasticsearchMaintenanceModeSearchService implements MaintenanceModeSearchService {

  private final ZalvonoConfiguration configuration;

  private final MaintenanceModeSearchDelegate searchDelegate;

  @Inject
  public ElasticsearchMaintenanceModeSearchService(ZalvonoConfiguration configuration, MaintenanceModeSearchDelegate searchDelegate) {
    this.configuration = configuration;
    this.searchDelegate = searchDelegate;
  }

  @Override
  public SearchStatusResult determineSearchStatus(boolean logInfoMessages) {
    SearchServersResult result = getSearchServers();

    // Determine if we have any search servers.
    if (result.servers == null || result.servers.length == 0) {
      logger.error("You are missing the search server configuration.");
      String message = "Specify at least one URL to connect to Elasticsearch";
      return new SearchStatusResult(message, SearchStatus.NOT_CONFIGURED);
    } else if (result.errors.length() > 0) {
      String message = "Your search server configuration is invalid, it has one more  malformed strings. [" + result.errors.toString() + "]";
      logger.error(message);
      return new SearchStatusResult(message, SearchStatus.BAD_CONFIGURATION);
    }

    // Try to connect with a socket to each search server
    for (Server server : result.servers) {
      int port = server.url.getPort();
      if (port == -1) {
        port = server.url.toString().startsWith("https:") ? 443 : 80;
      }

      if (!canConnectViaSocket(server.url.getHost(), port)) {
        // The first unreachable server ends the check, and the message holds its URL rather than
        // an error text.
        return new SearchStatusResult(server.url.toString(), SearchStatus.SERVER_DOWN);
      }
    }

    // Determine if the Elastic server(s) are running and they have the correct indexes
    try (RestClient client = buildClient(result.servers, logInfoMessages)) {
      SearchStatusResult connectionResult = testConnection(client);
      // Any status other than SERVER_RUNNING, such as SERVER_NOT_RUNNING or UNKNOWN, is passed
      // back unchanged, so this method itself never returns SERVER_RUNNING.
      if (connectionResult.status != SearchStatus.SERVER_RUNNING) {
        return connectionResult;
      }

      // Check that all of our indexes exist
      List<String> missingIndexes = new ArrayList<>();
      // Every configured index is checked, not just the first missing one, so the result lists all
      // of them joined by commas, e.g. "users, orders".
      for (String indexName : configuration.searchIndexNames()) {
        if (indexMissing(client, indexName)) {
          if (logInfoMessages) {
            logger.info("Missing search index [{}]", indexName);
          }
          missingIndexes.add(indexName);
        }
      }

      if (missingIndexes.size() > 0) {
        return new SearchStatusResult(String.join(", ", missingIndexes), SearchStatus.MISSING_INDEX);
      }
    } catch (IOException e) {
      logger.error("Failed to build a search client. ", e);
      return new SearchStatusResult(e.getMessage(), SearchStatus.UNKNOWN);
    }

    return new SearchStatusResult(null, SearchStatus.ACTIVE);
  }

  @Override
  public SearchStatusResult initializeIndex() {
    SearchServersResult result = getSearchServers();

    // Build the client and check that the indexes exist
    try (RestClient client = buildClient(result.servers, true)) {
      // If any of the indexes are missing, create them
      for (String indexName : configuration.searchIndexNames()) {
        // indexMissing also answers true when the HEAD request fails, so a connection error leads
        // to a create attempt here.
        if (indexMissing(client, indexName)) {
          try {
            Response response = searchDelegate.initializeIndex(client, indexName);
            // Only 200 counts as created. Returning on the first failure leaves indexes created
            // earlier in the loop in place and skips the rest.
            if (response.getStatusLine().getStatusCode() != 200) {
              String message = "Failed to create index [" + indexName + "]. Status code [" + response.getStatusLine().getStatusCode() + "]. Reason + [" + response.getStatusLine().getReasonPhrase() + "]";
              logger.error(message);
              return new SearchStatusResult(message, SearchStatus.INDEX_CREATE_FAILED);
            }
          } catch (ResponseException e) {
            String message = "Failed to create index [" + indexName + "]. Reason + [" + e.getMessage() + "]";
            logger.error(message, e);
            return new SearchStatusResult(message, SearchStatus.INDEX_CREATE_FAILED);
          } catch (Exception e) {
            String message = "Failed to create index [" + indexName + "].";
            logger.error(message, e);
            return new SearchStatusResult(message + " Reason + [" + e.getMessage() + "]", SearchStatus.INDEX_CREATE_FAILED);
          }
        }
      }
    } catch (IOException e) {
      logger.error("Failed to build search client.", e);
      return new SearchStatusResult(e.getMessage(), SearchStatus.UNKNOWN);
    }

    return new SearchStatusResult(null, SearchStatus.ACTIVE);
  }

  /**
   * Builds one HttpHost per server, in the same order, from each server's string form. The caller
   * closes the returned client.
   */
  private RestClient buildClient(Server[] servers, boolean logInfoMessages) {
    HttpHost[] hosts = new HttpHost[servers.length];
    for (int i = 0; i < servers.length; i++) {
      if (logInfoMessages) {
        logger.info("Connecting to Search Engine at [{}]", servers[i].toString());
      }

      hosts[i] = HttpHost.create(servers[i].toString());
    }

    return RestClient.builder(hosts).build();
  }

  /**
   * Only opens and closes a TCP connection, so it shows the port is reachable but not that
   * Elasticsearch answers. Any failure, including an unknown host, yields false.
   */
  private boolean canConnectViaSocket(String host, int port) {
    try (Socket ignored = new Socket(host, port)) {
      logger.debug("Connection established to [{}]", host + ":" + port);
      return true;
    } catch (Exception e) {
      logger.debug("Cannot connect to search engine via URL [" + host + ":" + port + "]", e);
    }

    return false;
  }

  private SearchServersResult getSearchServers() {
    SearchServersResult result = new SearchServersResult();
    String serversString = searchDelegate.getSearchServersString();
    StringBuilder errors = result.errors;
    String[] parts = serversString.split(",\\s*");
    result.servers = new Server[parts.length];

    for (int i = 0; i < parts.length; i++) {
      String part = parts[i];
      try {
        result.servers[i] = new Server(new URL(part));
      } catch (MalformedURLException e) {
        errors.append("  - The URL setting [").append(serversString).append("] contains an invalid URL [").append(part).append("]\n");
      }
    }

    if (errors.length() > 0) {
      logger.error(errors.toString());
    }

    return result;
  }

  private boolean indexMissing(RestClient client, String indexName) {
    try {
      Response response = client.performRequest("HEAD", "/" + indexName);
      // Only 404 counts as missing, and any other returned status counts as present. An
      // IOException also counts as missing, so callers see the index as absent instead of getting
      // an error.
      return response.getStatusLine().getStatusCode() == 404;
    } catch (IOException e) {
      logger.error("Failed to connect to elastic to identify if index [" + indexName + "] exists.", e);
      return true;
    }
  }

  private SearchStatusResult testConnection(RestClient client) {
    try {
      Response response = client.performRequest("GET", "/");
      // 200 means reachable and answering. Another status becomes SERVER_NOT_RUNNING with its code
      // and reason, an IOException also becomes SERVER_NOT_RUNNING, and any other exception
      // becomes UNKNOWN.
      if (response.getStatusLine().getStatusCode() == 200) {
        return new SearchStatusResult(null, SearchStatus.SERVER_RUNNING);
      }

      String message = String.format("Failed to connect to Elasticsearch. HTTP Status code [%s], Reason [%s]",
          response.getStatusLine().getStatusCode(),
          response.getStatusLine().getReasonPhrase() == null ? "No reason provided" : response.getStatusLine().getReasonPhrase());
      logger.error(message);
      return new SearchStatusResult(message, SearchStatus.SERVER_NOT_RUNNING);
    } catch (IOException e) {
      logger.error("Failed to connect to Elasticsearch.", e);
      return new SearchStatusResult("An IOException occurred while trying to test the connection to Elasticsearch. Exception message [" + e.getMessage() + "]", SearchStatus.SERVER_NOT_RUNNING);
    } catch (Exception e) {
      logger.error("Failed to connect to Elasticsearch.", e);
      return new SearchStatusResult("An exception occurred while trying to test the connection to Elasticsearch", SearchStatus.UNKNOWN);
    }
  }

  /**
   * Holds the parse outcome: servers has one slot per comma-separated part, and errors stays empty
   * unless some part failed to parse.
   */
  class SearchServersResult {
    public Server[] servers;

    StringBuilder errors = new StringBuilder();
  }

  private static final Logger logger = LoggerFactory.getLogger(ElasticsearchMaintenanceModeSearchService.class);
}
