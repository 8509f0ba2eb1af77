/*
 * Parses a JDBC URL into type, host, port, database and attributes, and rebuilds URLs from those
 * parts. create returns null after logging when any parsing step throws. rootDatabaseURL keeps the
 * host, port and attributes but swaps in a fixed database chosen by type.
 */
package com.zalvono.maintenance.db;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JDBCURL {
  public final String attributes;

  public final String database;

  public final String dbType;

  public final String host;

  public final Integer port;

  private JDBCURL(String host, Integer port, String dbType, String database, String attributes) {
    this.host = host;
    this.port = port;
    this.database = database;
    // Lowercased here so the type checks and both rebuilt URLs use a lowercase type.
    this.dbType = dbType.toLowerCase();
    this.attributes = attributes;
  }

  public static JDBCURL create(String jdbcString) {
    try {
      jdbcString = jdbcString.trim();
      String[] parts = jdbcString.split("/");
      String[] hostParts = parts[2].split(":");
      if (hostParts[0] == null || hostParts[0].trim().length() == 0) {
        hostParts[0] = "localhost";
      }
      String attributes = null;
      String database = parts[3];
      if (database.contains("?")) {
        String[] dbAndAttributes = database.split("\\?");
        database = dbAndAttributes[0];
        attributes = dbAndAttributes[1];
      }
      // Port stays null when the host part has no colon. A non-numeric port throws and ends in the
      // catch below.
      return new JDBCURL(hostParts[0], hostParts.length > 1 ? Integer.valueOf(hostParts[1]) : null, parts[0].split(":")[1], database, attributes);
    } catch (Exception e) {
      logger.error("Could not parse jdbcString [" + jdbcString + "]");
    }
    return null;
  }

  public boolean isMysql() {
    return dbType.equals("mysql");
  }

  public boolean isPostgresql() {
    return dbType.equals("postgresql");
  }

  public String rootDatabaseURL() {
    StringBuilder sb = new StringBuilder("jdbc:").append(dbType).append("://").append(host);
    if (port != null) {
      sb.append(":").append(port);
    }
    sb.append("/");

    // Every type other than mysql gets postgres here, not just postgresql.
    if (isMysql()) {
      sb.append("mysql");
    } else {
      sb.append("postgres");
    }

    if (attributes != null) {
      sb.append("?").append(attributes);
    }

    return sb.toString();
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder("jdbc:").append(dbType).append("://").append(host);
    if (port != null) {
      sb.append(":").append(port);
    }
    sb.append("/");
    sb.append(database);

    if (attributes != null) {
      sb.append("?").append(attributes);
    }

    return sb.toString();
  }

  private static final Logger logger = LoggerFactory.getLogger(JDBCURL.class);
}
