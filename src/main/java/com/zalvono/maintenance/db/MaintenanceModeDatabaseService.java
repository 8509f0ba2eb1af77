package com.zalvono.maintenance.db;

/**
 * Database service for Maintenance Mode.
 *
 */
public interface MaintenanceModeDatabaseService {

  /**
   * Create a new database.
   *
   * @param rootUserName the username of the admin user
   * @param rootPassword the password of the admin user
   * @return null if successful or an error message
   */
  String createDatabase(final String rootUserName, final String rootPassword);

  /**
   * Create a non-admin user for use by the application.
   *
   * @param rootUserName the username of the admin user
   * @param rootPassword the password of the admin user
   * @return null if successful or an error message
   */
  String createOrdinaryUser(final String rootUserName, final String rootPassword);

  /**
   * Create the schema
   *
   * @return null if successful or an error message
   */
  String createSchema();

  /**
   * Determine the current status of the database.
   *
   * @param rootUserName   the username of the admin user
   * @param rootPassword   the password of the admin user
   * @param logInfoMessage determines if we should log info messages
   * @return the database status and an optional error message
   */
  DatabaseStatusResult determineDatabaseStatus(final String rootUserName, final String rootPassword, boolean logInfoMessage);

  /**
   * Add grants to the ordinary user
   *
   * @param rootUserName the username of the admin user
   * @param rootPassword the password of the admin user
   * @return null if successful or an error message
   */
  String grantOrdinaryUser(final String rootUserName, final String rootPassword);

  /**
   * Test the root username and password for connection.
   *
   * @param rootUserName the username of the admin user
   * @param rootPassword the password of the admin user
   * @return true successful false it not
   */
  boolean testRootConnection(final String rootUserName, final String rootPassword);

  /**
   * Perform the database upgrade.
   *
   * @return null if successful or an error message
   */
  String upgrade();

  /**
   * Represents the current database status before running in maintenance mode.
   */
  class DatabaseStatusResult {

    /**
     * If this is non-null, give this output to the user on screen because it is important.
     */
    public final String errorMessage;

    /**
     * The DatabaseStatus
     */
    public final DatabaseStatus status;

    /**
     * Both fields are final, so a result cannot be changed after it is built. A null errorMessage
     * means there is nothing to show the user.
     */
    public DatabaseStatusResult(String errorMessage, DatabaseStatus status) {
      this.errorMessage = errorMessage;
      this.status = status;
    }
  }
}
