/*
 * Drives the database pages of a running example over HTTP against real MySQL and PostgreSQL
 * servers. It checks that form errors are shown, that a valid form creates the database, its user
 * and schema before moving on to the search stage, and that the upgrade page runs migrations and
 * reports a failure. Each test starts a separate example process in a new temporary home folder
 * with a unique database name.
 */
package com.zalvono.example;

import com.zalvono.maintenance.db.JDBCURL;

import java.net.http.HttpResponse;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import static com.zalvono.example.Example.LICENSE_ID;
import static com.zalvono.example.Example.location;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DatabasePagesTest {
  /**
   * The ordinary user's password in the form: a quote in it must reach the server as it is.
   */
  private static final String PASSWORD = "it's secret";

  /**
   * Runs once for each database type.
   */
  @ParameterizedTest
  @ValueSource(strings = {"mysql", "postgresql"})
  void theDatabaseConfigurationPageCreatesTheDatabase(String type, @TempDir Path home) throws Exception {
    Example.configure(home, LICENSE_ID);
    // The name is the base plus System.nanoTime() modulo 1e9, so repeated runs against the same
    // server get a new database.
    String name = Example.unique("shop");
    JDBCURL url = JDBCURL.create(Example.jdbcURL(type, name));
    String[] root = Example.root(type);
    try (Example example = new Example(home)) {
      // An empty root username is refused before any connection is tried.
      assertTrue(post(example, url, "", root[1]).contains("Enter the root username."));
      // The host is replaced with one that contains a space, which the page refuses.
      assertTrue(post(example, JDBCURL.create(url.toString().replace(url.host, "db host")), root[0], root[1]).contains("The host may hold only"));
      assertTrue(post(example, url, root[0], "wrong").contains("Unable to connect to the database server with the root username"));

      // The empty string means that the page redirected to the workflow, which is the success
      // case.
      assertEquals("", post(example, url, root[0], root[1]));
      // With the database set up, the workflow moves on to search configuration.
      assertEquals("/maintenance-mode-search-configuration", location(example.get("/maintenance-mode-workflow")));
      assertEquals(url.toString(), example.settings().getProperty("database.url"));
      // Logs in as the new ordinary user, whose name is the database name, with PASSWORD. The
      // schema must be at 1.1.0.
      assertEquals("1.1.0", Example.sql(url.toString(), name, PASSWORD, "select version from version"));
    }
  }

  @Test
  void theDatabaseConfigurationPageGrantsAUserThatExistsWithoutGrants(@TempDir Path home) throws Exception {
    Example.configure(home, LICENSE_ID);
    String name = Example.unique("shop");
    JDBCURL url = JDBCURL.create(Example.jdbcURL("mysql", name));
    String[] root = Example.root("mysql");
    // Creates the database and the user ahead of time without grants. The doubled quote in 'it''s
    // secret' is SQL escaping for the value of PASSWORD.
    Example.sql(url.rootDatabaseURL(), root[0], root[1], "create database " + name, "create user " + name + " identified by 'it''s secret'");
    try (Example example = new Example(home)) {
      assertEquals("", post(example, url, root[0], root[1]));
      assertEquals("1.1.0", Example.sql(url.toString(), name, PASSWORD, "select version from version"));
    }
  }

  /**
   * @return the page, or "" for the redirect to the workflow.
   */
  private static String post(Example example, JDBCURL url, String rootUsername, String rootPassword) throws Exception {
    // The form uses the database name as the ordinary username.
    HttpResponse<String> response = example.post("/maintenance-mode-database-configuration", "database.dbType", url.dbType, "database.host", url.host,
        "database.port", url.port.toString(), "database.database", url.database, "database.username", url.database, "database.password", PASSWORD,
        "rootUsername", rootUsername, "rootPassword", rootPassword);
    // A redirect to the workflow becomes "", and any other response gives its body, such as the
    // form shown again with an error.
    return "/maintenance-mode-workflow".equals(location(response)) ? "" : response.body();
  }

  @Test
  void theUpgradePageRunsTheMigrationsAndShowsAFailure(@TempDir Path home) throws Exception {
    Example.configure(home, LICENSE_ID);
    String user = Example.createDatabase(home, "mysql");
    String url = Example.jdbcURL("mysql", user);
    // Setting the schema back to 1.0.0 makes the workflow send the test to the upgrade stage.
    Example.sql(url, user, "secret", "update version set version = '1.0.0'");
    try (Example example = new Example(home)) {
      assertEquals("/maintenance-mode-upgrade", location(example.get("/maintenance-mode-workflow")));
      // The upgrade runs in the background, and the page first reports that it is running.
      assertTrue(example.post("/maintenance-mode-upgrade").body().contains("The database upgrade is running."));
      assertEquals("/maintenance-mode-workflow", location(upgradeResult(example)));
      assertEquals("1.1.0", Example.sql(url, user, "secret", "select version from version"));

      Example.sql(url, user, "secret", "update version set version = '1.0.0'");
      // Taking UPDATE away from the ordinary user makes the next upgrade fail. The page must then
      // show both the generic failure text and the server's error.
      Example.sql(url, Example.root("mysql")[0], Example.root("mysql")[1], "revoke update on " + user + ".* from '" + user + "'@'%'");
      example.post("/maintenance-mode-upgrade");
      String page = upgradeResult(example).body();
      assertTrue(page.contains("The operation failed.") && page.contains("UPDATE command denied"), page);
    }
  }

  /**
   * Polls the upgrade page every 200 ms until its body no longer says "is running", then returns
   * that page.
   */
  private static HttpResponse<String> upgradeResult(Example example) throws Exception {
    HttpResponse<String> page;
    do {
      Thread.sleep(200);
      page = example.get("/maintenance-mode-upgrade");
    } while (page.body().contains("is running"));
    return page;
  }
}
