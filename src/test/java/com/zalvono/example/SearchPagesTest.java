/*
 * Drives the search pages of a running example whose database is already set up. It checks that
 * the configuration page shows the stored servers, refuses empty, malformed and unreachable
 * values, and saves a reachable one. It also checks that the index page lists the missing indexes
 * and creates them.
 */
package com.zalvono.example;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.zalvono.example.Example.LICENSE_ID;
import static com.zalvono.example.Example.SEARCH_URL;
import static com.zalvono.example.Example.location;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SearchPagesTest {
  @Test
  void theSearchConfigurationPageStoresTheServers(@TempDir Path home) throws Exception {
    // The port was free when the socket closed, so nothing listens there and the URL stands for a
    // server that is down.
    String down = "http://localhost:" + Example.freePort();
    Example.configure(home, LICENSE_ID, "search.servers=" + down);
    Example.createDatabase(home, "mysql");
    try (Example example = new Example(home)) {
      assertEquals("/maintenance-mode-search-configuration", location(example.get("/maintenance-mode-workflow")));
      assertTrue(example.get("/maintenance-mode-search-configuration").body().contains("value=\"" + down + "\""));
      assertTrue(example.post("/maintenance-mode-search-configuration", "search.servers", "").body().contains("Enter the search server URLs."));
      // A host and port without a scheme is refused as not being a URL.
      assertTrue(example.post("/maintenance-mode-search-configuration", "search.servers", "search:9200").body().contains("as URLs separated by commas"));
      assertTrue(example.post("/maintenance-mode-search-configuration", "search.servers", down).body().contains("Unable to reach the search server at " + down));

      assertEquals("/maintenance-mode-workflow", location(example.post("/maintenance-mode-search-configuration", "search.servers", SEARCH_URL)));
      // The reachable server is written to the configuration file.
      assertEquals(SEARCH_URL, example.settings().getProperty("search.servers"));
      assertEquals("/maintenance-mode-search-upgrade", location(example.get("/maintenance-mode-workflow")));
    }
  }

  @Test
  void theSearchIndexPageCreatesTheMissingIndexes(@TempDir Path home) throws Exception {
    Example.configure(home, LICENSE_ID, "search.servers=" + SEARCH_URL);
    Example.createDatabase(home, "mysql");
    try (Example example = new Example(home)) {
      String page = example.get("/maintenance-mode-search-upgrade").body();
      // Both prefixed index names are listed under MISSING_INDEX, in this order.
      assertTrue(page.contains("MISSING_INDEX (" + example.prefix + "_users, " + example.prefix + "_events)"), page);

      assertEquals("/maintenance-mode-workflow", location(example.post("/maintenance-mode-search-upgrade")));
      assertEquals("/maintenance-mode-done", location(example.get("/maintenance-mode-workflow")));
      // Checking the events index shows that the upgrade created the second index too.
      assertEquals(200, Example.search("HEAD", example.prefix + "_events"));
    }
  }
}
