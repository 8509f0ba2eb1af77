/*
 * Brings the database to the ACTIVE state without user interaction, using root credentials read
 * from environment variables. It first polls determineDatabaseStatus until the database is no
 * longer DOWN. It then loops, mapping each status to one MaintenanceModeDatabaseService step:
 * create database, create schema, upgrade, create user or grant user. After each successful step
 * it reads the status again. The loop ends on ACTIVE or at the first error message, which is
 * logged and makes perform return false.
 */
package com.zalvono.maintenance.db;

import com.google.inject.Injector;
import com.zalvono.configuration.ZalvonoConfiguration;
import com.zalvono.maintenance.MaintenanceModeSilentConfigurationWorkflowTask;
import com.zalvono.maintenance.db.MaintenanceModeDatabaseService.DatabaseStatusResult;

import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Performs silent db/schema configuration by polling the database hoping for it to come up.
 */
public class DatabaseSilentConfigurationWorkflowTask implements MaintenanceModeSilentConfigurationWorkflowTask {
  private final static Logger logger = LoggerFactory.getLogger(DatabaseSilentConfigurationWorkflowTask.class);

  @Override
  public boolean perform(Injector injector) {
    String rootUsername = getDatabaseRootUser();
    String rootPassword = getDatabaseRootPassword();

    // Null means no failure so far; any non-null value ends the loop.
    String errorString = null;
    MaintenanceModeDatabaseService dbService = injector.getInstance(MaintenanceModeDatabaseService.class);
    // Only this first status read is retried while the database is DOWN; the reads after each step
    // are single calls.
    DatabaseStatusResult databaseStatusResult = waitForIt(() -> dbService.determineDatabaseStatus(rootUsername, rootPassword, true));
    // Each successful step must move the status forward; if the status comes back unchanged, the
    // same step runs again on the next pass.
    while (errorString == null && databaseStatusResult.status != DatabaseStatus.ACTIVE) {
      switch (databaseStatusResult.status) {
        case NO_DATABASE:
          errorString = dbService.createDatabase(rootUsername, rootPassword);
          if (errorString == null) {
            databaseStatusResult = dbService.determineDatabaseStatus(rootUsername, rootPassword, true);
          }
          break;
        case NO_SCHEMA:
          errorString = dbService.createSchema();
          if (errorString == null) {
            databaseStatusResult = dbService.determineDatabaseStatus(rootUsername, rootPassword, true);
          }
          break;
        case OLD_VERSION:
          errorString = dbService.upgrade();
          if (errorString == null) {
            databaseStatusResult = dbService.determineDatabaseStatus(rootUsername, rootPassword, true);
          }
          break;
        case ORDINARY_USER_MISSING:
          errorString = dbService.createOrdinaryUser(rootUsername, rootPassword);
          if (errorString == null) {
            databaseStatusResult = dbService.determineDatabaseStatus(rootUsername, rootPassword, true);
          }
          break;
        case ORDINARY_USER_CANNOT_CONNECT:
          errorString = dbService.grantOrdinaryUser(rootUsername, rootPassword);
          if (errorString == null) {
            databaseStatusResult = dbService.determineDatabaseStatus(rootUsername, rootPassword, true);
            // A grant that succeeds but still leaves the ordinary user unable to connect is turned
            // into an error here, so this case ends the loop instead of granting again.
            if (databaseStatusResult.status == DatabaseStatus.ORDINARY_USER_CANNOT_CONNECT) {
              ZalvonoConfiguration configuration = injector.getInstance(ZalvonoConfiguration.class);
              errorString = "Unable to grant access to the configured user [" + configuration.databaseUsername()
                  + "] perhaps the user already exists with other credentials or other database issues exist.";
            }
          }
          break;
        default:
          // Any other status ends the loop as an error, including DOWN when polling ran out or was
          // interrupted.
          errorString = "Silent configuration was unable to complete db configuration. Current state [" + databaseStatusResult.status + "]";
          break;
      }
    }

    if (errorString != null) {
      logger.error(errorString);
      return false;
    }

    return true;
  }

  /**
   * Overridable; returns null when the variable is unset, and that null is passed on to the
   * database service.
   */
  protected String getDatabaseRootPassword() {
    return System.getenv("DATABASE_ROOT_PASSWORD");
  }

  protected String getDatabaseRootUser() {
    return System.getenv("DATABASE_ROOT_USER");
  }

  /**
   * Calls the supplier up to 10 times and sleeps 10 seconds after each DOWN result, so it waits
   * about 100 seconds at most plus call time. It returns the first non-DOWN result, or else the
   * last DOWN one.
   */
  private DatabaseStatusResult waitForIt(Supplier<DatabaseStatusResult> supplier) {
    DatabaseStatusResult result = null;
    int max = 10;
    for (int i = 0; i < max; i++) {
      result = supplier.get();
      if (result.status != DatabaseStatus.DOWN) {
        return result;
      }

      if (result.errorMessage == null) {
        logger.info("Attempt {} of {}. Patiently waiting for database to become available [{}].", i + 1, max, result.status);
      } else {
        logger.info("Attempt {} of {}. Patiently waiting for database to become available [{}]. Error [{}].", i + 1, max, result.status, result.errorMessage);
      }

      // An interrupt stops the polling, and the interrupted flag is set again for the caller.
      try {
        Thread.sleep(10_000);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        return result;
      }
    }

    return result;
  }
}
