/*
 * Checks that DatabaseJAR reads both schema scripts and the migrations, that its latest version,
 * 1.1.0, is the newest PostgreSQL migration, and that the MySQL script inserts that version as a
 * quoted literal.
 */
package com.zalvono.maintenance.db;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DatabaseJARTest {
  @Test
  void readsTheSchemaAndMigrationsFromThePackagedJar() throws Exception {
    DatabaseJAR jar = new DatabaseJAR();
    assertTrue(jar.mysqlScript.contains("CREATE TABLE version"));
    assertTrue(jar.postgresqlScript.contains("CREATE TABLE version"));
    assertEquals("1.1.0", jar.latestVersion().toString());
    assertEquals("1.1.0", jar.postgresqlMigrations.last().version.toString());
    assertTrue(jar.mysqlScript.contains("'" + jar.latestVersion() + "'"));
  }
}
