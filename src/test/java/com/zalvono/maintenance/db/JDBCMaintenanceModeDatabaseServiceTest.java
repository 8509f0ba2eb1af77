/*
 * Runs JDBCMaintenanceModeDatabaseService against a live MySQL server. The first test fixes one
 * problem at a time and expects the status to move one step along NOT_CONFIGURED, BAD_URL, DOWN,
 * NO_DATABASE, ORDINARY_USER_MISSING, ORDINARY_USER_CANNOT_CONNECT, NO_SCHEMA and ACTIVE, with
 * each repair method returning null on success. The second test checks which stored versions
 * upgrade() migrates.
 */
package com.zalvono.maintenance.db;

import com.zalvono.example.Example;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class JDBCMaintenanceModeDatabaseServiceTest {
  @TempDir
  Path home;

  @Test
  void determinesEachStatusOnTheWayToAnActiveDatabase() throws Exception {
    var service = new JDBCMaintenanceModeDatabaseService(Example.configuration(home, "test"), "select version from version");
    String[] root = Example.root("mysql");
    assertEquals(DatabaseStatus.NOT_CONFIGURED, status(service, root));
    // With a single slash after jdbc:mysql: the text cannot be parsed as a JDBC URL, so the status
    // is BAD_URL rather than DOWN.
    Example.configure(home, "database.url=jdbc:mysql:/127.0.0.1");
    assertEquals(DatabaseStatus.BAD_URL, status(service, root));
    // A well-formed URL on a free port, where nothing listens, gives DOWN.
    Example.configure(home, "database.url=jdbc:mysql://127.0.0.1:" + Example.freePort() + "/shop");
    assertEquals(DatabaseStatus.DOWN, status(service, root));

    // The unique name serves as both the database name and the ordinary user, so each run starts
    // from a database and user that do not exist yet.
    String name = Example.unique("mm");
    Example.configure(home, "database.url=" + Example.jdbcURL("mysql", name), "database.username=" + name, "database.password=secret");
    assertEquals(DatabaseStatus.NO_DATABASE, status(service, root));
    assertNull(service.createDatabase(root[0], root[1]));
    assertEquals(DatabaseStatus.ORDINARY_USER_MISSING, status(service, root));
    assertNull(service.createOrdinaryUser(root[0], root[1]));
    assertEquals(DatabaseStatus.ORDINARY_USER_CANNOT_CONNECT, status(service, root));
    assertNull(service.grantOrdinaryUser(root[0], root[1]));
    assertEquals(DatabaseStatus.NO_SCHEMA, status(service, root));
    assertNull(service.createSchema());
    assertEquals(DatabaseStatus.ACTIVE, status(service, root));
    // Once the schema exists, the status is ACTIVE even with null in place of the two values from
    // Example.root.
    assertEquals(DatabaseStatus.ACTIVE, service.determineDatabaseStatus(null, null, false).status);
  }

  @Test
  void upgradeAppliesTheNewerMigrationsAndSkipsTheOthers() throws Exception {
    String name = Example.createDatabase(home, "mysql");
    String url = Example.jdbcURL("mysql", name);
    var service = new JDBCMaintenanceModeDatabaseService(Example.configuration(home, "test"), "select version from version");
    Example.sql(url, name, "secret", "update version set version = '1.0.0'");
    assertEquals(DatabaseStatus.OLD_VERSION, service.determineDatabaseStatus(null, null, false).status);
    assertNull(service.upgrade());
    assertEquals("1.1.0", Example.sql(url, name, "secret", "select version from version"));

    // 1.10.0 is newer than the latest migration, 1.1.0, because minor 10 is greater than 1. So
    // upgrade() applies nothing, the stored version stays, and the database still counts as
    // ACTIVE.
    Example.sql(url, name, "secret", "update version set version = '1.10.0'");
    assertNull(service.upgrade());
    assertEquals("1.10.0", Example.sql(url, name, "secret", "select version from version"));
    assertEquals(DatabaseStatus.ACTIVE, service.determineDatabaseStatus(null, null, false).status);
  }

  private static DatabaseStatus status(MaintenanceModeDatabaseService service, String[] root) {
    return service.determineDatabaseStatus(root[0], root[1], false).status;
  }
}
