/*
 * Checks the ways out of maintenance mode in a running example. These are silent configuration
 * from environment variables, its failure page, the done page, and the background poller once the
 * database and indexes exist. Each test starts an example process on a temporary home folder and
 * asserts main mode by the servlet's text and by the workflow redirecting to the root.
 */
package com.zalvono.example;

import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.zalvono.example.Example.LICENSE_ID;
import static com.zalvono.example.Example.SEARCH_URL;
import static com.zalvono.example.Example.location;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class LeavingMaintenanceModeTest {
  @Test
  void silentConfigurationSetsUpEverythingAndStartUpBootsTheMainModuleWithALicenseId(@TempDir Path home) throws Exception {
    String name = Example.unique("silent");
    String url = Example.jdbcURL("mysql", name);
    // Names and values in turn, as the Example constructor expects. The root login and the
    // ordinary user let the silent configuration create everything itself.
    String[] environment = {"DATABASE_ROOT_USER", Example.root("mysql")[0], "DATABASE_ROOT_PASSWORD", Example.root("mysql")[1],
        "DATABASE_URL", url, "DATABASE_USERNAME", name, "DATABASE_PASSWORD", "secret", "SEARCH_SERVERS", SEARCH_URL};
    Example.configure(home, LICENSE_ID);
    try (Example example = new Example(home, environment)) {
      assertMainMode(example);
      assertEquals("1.1.0", Example.sql(url, name, "secret", "select version from version"));
      // A HEAD on the index answers 200 only when the index exists, so silent configuration
      // created it under this process's prefix.
      assertEquals(200, Example.search("HEAD", example.prefix + "_users"));
    }

    // The schema is set back to 1.0.0 and the configuration file is emptied before the second
    // start.
    Example.sql(url, name, "secret", "update version set version = '1.0.0'");
    Files.writeString(home.resolve("zalvono.properties"), "");
    try (Example example = new Example(home, environment)) {
      // The version is back at 1.1.0, so the second start ran the migration again.
      assertEquals("1.1.0", Example.sql(url, name, "secret", "select version from version"));
      assertEquals("/maintenance-mode-workflow", location(example.get("/")));
      // The emptied file has no license id, so the workflow stops at the license page even though
      // everything else is set up.
      assertEquals("/maintenance-mode-missing-license-id", location(example.get("/maintenance-mode-workflow")));
    }
  }

  @Test
  void aFailedSilentConfigurationSendsEveryRequestToItsPage(@TempDir Path home) throws Exception {
    // The wrong root password makes silent configuration fail.
    try (Example example = new Example(home, "DATABASE_ROOT_USER", Example.root("mysql")[0], "DATABASE_ROOT_PASSWORD", "wrong",
        "DATABASE_URL", Example.jdbcURL("mysql", Example.unique("failed")), "SEARCH_SERVERS", SEARCH_URL)) {
      assertEquals("/maintenance-mode-silent-configuration-failed", location(example.get("/")));
      // Any path, including one the application does not know, goes to the failure page.
      assertEquals("/maintenance-mode-silent-configuration-failed", location(example.get("/orders")));
      assertTrue(example.get("/maintenance-mode-silent-configuration-failed").body().contains("Silent configuration failed"));
    }
  }

  @Test
  void theDonePageBootsTheMainModule(@TempDir Path home) throws Exception {
    Example.configure(home, LICENSE_ID, "search.servers=" + SEARCH_URL);
    Example.createDatabase(home, "mysql");
    try (Example example = new Example(home)) {
      // Posting the search upgrade creates the indexes, leaving only the done stage.
      assertEquals("/maintenance-mode-workflow", location(example.post("/maintenance-mode-search-upgrade")));
      assertEquals("/maintenance-mode-done", location(example.get("/maintenance-mode-workflow")));
      HttpResponse<String> page = example.get("/maintenance-mode-done");
      assertTrue(page.body().contains("http-equiv=\"refresh\""), page.body());
      // The done page answers 200 while it waits. The loop ends at the first response with another
      // status, which must be the redirect to the root.
      while (page.statusCode() == 200) {
        Thread.sleep(200);
        page = example.get("/maintenance-mode-done");
      }
      assertEquals("/", location(page));
      assertMainMode(example);
      // Once in main mode, a maintenance page only redirects to the workflow.
      assertEquals("/maintenance-mode-workflow", location(example.get("/maintenance-mode-database-configuration")));
    }
  }

  @Test
  void thePollerBootsTheMainModuleOnceTheDatabaseAndSearchAreActive(@TempDir Path home) throws Exception {
    Example.configure(home, LICENSE_ID, "search.servers=" + SEARCH_URL);
    Example.createDatabase(home, "mysql");
    try (Example example = new Example(home)) {
      assertEquals("/maintenance-mode-workflow", location(example.get("/")));
      // Both indexes are created directly on the search server, not through the pages, so only the
      // poller can notice them.
      Example.search("PUT", example.prefix + "_users");
      Example.search("PUT", example.prefix + "_events");
      // Waits up to 100 times 200 ms, about 20 seconds, for the root to answer 200.
      for (int i = 0; i < 100 && example.get("/").statusCode() != 200; i++) {
        Thread.sleep(200);
      }
      assertMainMode(example);
    }
  }

  private static void assertMainMode(Example example) throws Exception {
    assertEquals("The main application is running.\n", example.get("/").body());
    assertEquals("/", location(example.get("/maintenance-mode-workflow")));
  }
}
