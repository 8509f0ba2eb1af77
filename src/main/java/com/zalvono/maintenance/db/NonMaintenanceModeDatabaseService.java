/*
 * Implements the database service as no-ops that report success. Each String method returns null,
 * which the interface treats as success, and the root connection test always passes.
 */
package com.zalvono.maintenance.db;

/**
 * Empty database service for maintenance mode bundles that do not use the database.
 *
 */
public class NonMaintenanceModeDatabaseService implements MaintenanceModeDatabaseService {
  @Override
  public String createDatabase(String rootUserName, String rootPassword) {
    return null;
  }

  @Override
  public String createOrdinaryUser(String rootUserName, String rootPassword) {
    return null;
  }

  @Override
  public String createSchema() {
    return null;
  }

  @Override
  public DatabaseStatusResult determineDatabaseStatus(String rootUserName, String rootPassword, boolean logInfoMessage) {
    // ACTIVE with no message, so callers see the database as ready.
    return new DatabaseStatusResult(null, DatabaseStatus.ACTIVE);
  }

  @Override
  public String grantOrdinaryUser(String rootUserName, String rootPassword) {
    return null;
  }

  @Override
  public boolean testRootConnection(String rootUserName, String rootPassword) {
    return true;
  }

  @Override
  public String upgrade() {
    return null;
  }
}
