package com.zalvono.maintenance.db;

/**
 * Status of the database as determined by the maintenance mode database service.
 */
public enum DatabaseStatus {
  ACTIVE,
  BAD_CONNECTION,
  BAD_URL,
  DOWN,
  MYSQL_DRIVER_MISSING,
  NO_DATABASE,
  NO_SCHEMA,
  NOT_CONFIGURED,
  OLD_VERSION,
  ORDINARY_USER_CANNOT_CONNECT,
  ORDINARY_USER_MISSING
}
