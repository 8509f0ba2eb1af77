/*
 * Lets the maintenance mode find, store and initialize the search servers. The server list comes
 * from the SEARCH_SERVERS environment variable when it is set, or else from the configuration
 * file, which is read again on each call. Updates are written back through the injected
 * configuration.
 */
package com.zalvono.example;

import com.google.inject.Inject;
import com.zalvono.configuration.ZalvonoConfiguration;
import com.zalvono.maintenance.search.MaintenanceModeSearchDelegate;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Map;
import java.util.Properties;

import org.elasticsearch.client.Response;
import org.elasticsearch.client.RestClient;

/**
 * The example's search delegate: the servers come from the environment variable SEARCH_SERVERS when it is set, else
 * from the configuration file's search.servers.
 */
public class ExampleSearchDelegate implements MaintenanceModeSearchDelegate {
  private final ZalvonoConfiguration configuration;

  @Inject
  public ExampleSearchDelegate(ZalvonoConfiguration configuration) {
    this.configuration = configuration;
  }

  @Override
  public String getSearchServersString() {
    // An empty but set SEARCH_SERVERS is not null, so it is returned as the empty string and the
    // file is not read.
    String servers = System.getenv("SEARCH_SERVERS");
    if (servers != null) {
      return servers;
    }

    Properties properties = new Properties();
    // The file is opened on every call, so a change on disk is seen without a restart.
    try (InputStream in = Files.newInputStream(configuration.configurationFile())) {
      properties.load(in);
    } catch (IOException e) {
      // No configuration file yet
    }
    // Without the file or the key, the result is the empty string.
    return properties.getProperty("search.servers", "");
  }

  @Override
  public boolean updateConfiguration(String servers) {
    // Only the search.servers key is passed, and the result of the update is returned unchanged.
    return configuration.update(Map.of("search.servers", servers));
  }

  @Override
  public Response initializeIndex(RestClient client, String indexName) throws IOException {
    // For the index t123_users this sends PUT /t123_users with no body. The response is returned
    // without its status being checked.
    return client.performRequest("PUT", "/" + indexName);
  }
}
