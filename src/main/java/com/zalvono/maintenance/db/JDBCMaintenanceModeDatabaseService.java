package com.zalvono.maintenance.db;

import com.google.inject.Inject;
import com.zalvono.configuration.ZalvonoConfiguration;
import com.zalvono.db.DatabaseType;
import com.zalvono.jdbc.JDBCTools;
import com.zalvono.jdbc.Select;
import com.zalvono.lang.ClassLoaderTools;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.SortedSet;
import java.util.function.Function;

import org.savantbuild.dep.domain.Version;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JDBC implementation of the Maintenance Database Service. Namely for MySQL and PostgreSQL.
 */
public class JDBCMaintenanceModeDatabaseService implements MaintenanceModeDatabaseService {

  private static final String MySQLConnectorJar = "mysql-connector-java-8.0.12.jar";

  private static final String MySQLConnectorURL = "https://artifacts.example/com/mysql/mysql-connector-java/8.0.12/" + MySQLConnectorJar;

  private static final Logger logger = LoggerFactory.getLogger(JDBCMaintenanceModeDatabaseService.class);

  private final ZalvonoConfiguration configuration;

  private final DatabaseJAR databaseJAR;

  private final String versionSelect;

  @Inject
  public JDBCMaintenanceModeDatabaseService(ZalvonoConfiguration configuration, @VersionSelect String versionSelect) throws IOException {
    this.configuration = configuration;
    this.versionSelect = versionSelect;
    this.databaseJAR = new DatabaseJAR();
  }

  @Inject
  public static void downloadMySQLConnector(ZalvonoConfiguration configuration) {
    Path libDir = configuration.homeDirectory().resolve("apache-tomcat/lib");
    if (!Files.isDirectory(libDir)) {
      logger.error("Unable to locate Tomcat library so we won't try to download the MySQL connector jar. This is unexpected when running in production. [" + libDir + " does not exist.");
      return;
    }

    Path target = libDir.resolve(MySQLConnectorJar);
    if (Files.notExists(target)) {
      try (InputStream in = new URL(MySQLConnectorURL).openStream()) {
        Files.copy(in, target);
      } catch (IOException e) {
        logger.error("An attempt to download the MySQL connect jar failed. " + MySQLConnectorURL, e);
        // A download that broke off leaves a truncated jar, which later runs would take as downloaded.
        target.toFile().delete();
      }

      try {
        ClassLoader tomcatClassLoader = JDBCMaintenanceModeDatabaseService.class.getClassLoader().getParent();
        ClassLoaderTools.addURL(tomcatClassLoader, target.toUri().toURL());
      } catch (MalformedURLException e) {
        logger.error("Unable to add the MySQL jar to the classpath.", e);
      }
    }
  }

  @Override
  public String createDatabase(String rootUsername, String rootPassword) {
    JDBCURL url = JDBCURL.create(configuration.databaseURL());

    // If this is mySQL, we need to create the database with a specific character set and collation
    String create;
    if (url.isMysql()) {
      create = String.format("CREATE DATABASE %s CHARACTER SET = 'utf8mb4' COLLATE = 'utf8mb4_bin'", url.database);
    } else {
      create = String.format("CREATE DATABASE %s ENCODING 'UTF-8' LC_CTYPE 'en_US.UTF-8' LC_COLLATE 'en_US.UTF-8' TEMPLATE template0", url.database);
    }

    String rootURL = url.rootDatabaseURL();
    String errorMessage = SQLExecutor.executeStatementWithError(rootURL, create, rootUsername, rootPassword, null);
    if (errorMessage != null) {
      if (url.isPostgresql()) {
        create = String.format("CREATE DATABASE %s ENCODING 'UTF-8' LC_CTYPE 'English_United States' LC_COLLATE 'English_United States' TEMPLATE template0;", url.database);
        return SQLExecutor.executeStatementWithError(rootURL, create, rootUsername, rootPassword, null);
      }
    }
    return errorMessage;
  }

  @Override
  public String createOrdinaryUser(String rootUsername, String rootPassword) {
    JDBCURL url = JDBCURL.create(configuration.databaseURL());
    String rootURL = url.rootDatabaseURL();
    String username = configuration.databaseUsername();
    String password = configuration.databasePassword();

    // If this is MySQL, we will use the database root username/password and Strings like CREATE USER database.username IDENTIFIED BY 'password' to create the ordinary user.
    // Neither server takes a parameter for the password there, so it is written as a literal: quotes doubled, and for
    // MySQL backslashes too.
    String create;
    Function<Exception, Boolean> exceptionHandler;
    if (url.isMysql()) {
      create = String.format("CREATE USER %s IDENTIFIED BY '%s'", username, password.replace("\\", "\\\\").replace("'", "''"));
      exceptionHandler = (e) -> {
        if (e.getCause() != null && e.getCause().getMessage().contains("failed")) {
          logger.debug("Role [{}] already exists. Use existing role, password will remain unchanged.", username);
          return true;
        }

        logger.error("Exception caught creating the user [" + username + "]", e);
        return false;
      };
    } else {
      create = String.format("CREATE ROLE %s WITH LOGIN PASSWORD '%s'", username, password.replace("'", "''"));
      exceptionHandler = (e) -> {
        if (e.getCause() != null && e.getCause().getMessage().equals("ERROR: role \"" + username + "\" already exists")) {
          logger.debug("Role [{}] already exists. Use existing role, password will remain unchanged.", username);
          return true;
        }

        logger.error("Exception caught creating the role [" + username + "]", e);
        return false;
      };
    }

    String errorMessage = SQLExecutor.executeStatementWithError(rootURL, create, rootUsername, rootPassword, exceptionHandler);
    // PostgreSQL 15 lets only the database's owner create in schema public, and the new role can connect at once, so
    // the status skips ORDINARY_USER_CANNOT_CONNECT: grant (and hand over the database) here.
    return errorMessage == null && url.isPostgresql() ? grantOrdinaryUser(rootUsername, rootPassword) : errorMessage;
  }

  @Override
  public String createSchema() {
    JDBCURL url = JDBCURL.create(configuration.databaseURL());
    String username = configuration.databaseUsername();
    String password = configuration.databasePassword();

    String errorMessage;
    if (url.isMysql()) {
      errorMessage = SQLExecutor.executeSQLScriptWithError(url.toString(), databaseJAR.mysqlScript, username, password);
    } else {
      errorMessage = SQLExecutor.executeSQLScriptWithError(url.toString(), databaseJAR.postgresqlScript, username, password);
    }

    return errorMessage;
  }

  @Override
  public DatabaseStatusResult determineDatabaseStatus(String rootUsername, String rootPassword, boolean logInfoMessages) {
    String url = configuration.databaseURL();
    if (url == null) {
      logger.error("Configuration [database.url] is missing.");
      return new DatabaseStatusResult(null, DatabaseStatus.NOT_CONFIGURED);
    }

    JDBCURL jdbcURL = JDBCURL.create(url);
    if (jdbcURL == null) {
      logger.error("Configuration [database.url] is invalid. It must begin with either jdbc:mysql: or jdbc:postgresql:");
      return new DatabaseStatusResult(null, DatabaseStatus.BAD_URL);
    }

    // Attempt to load the driver so that we know it is available on the classpath.
    if (loadDriver(jdbcURL)) return new DatabaseStatusResult(null, DatabaseStatus.MYSQL_DRIVER_MISSING);

    // Attempt an initial socket connection
    if (!canConnectViaSocket(jdbcURL)) return new DatabaseStatusResult(null, DatabaseStatus.DOWN);

    // If we have a rootUsername, given database.url, test to see if rootUsername/rootPassword can connect to it.
    if (rootUsername != null) {
      try (Connection testConnection = DriverManager.getConnection(url, rootUsername, rootPassword)) {
        // ignored
      } catch (SQLException e) {
        logger.debug("Unable to connect to the application database using the root username [" + rootUsername + "] to the URL [" + url + "]", e);
        return new DatabaseStatusResult(e.getMessage(), DatabaseStatus.NO_DATABASE);
      }

      String rootURL = jdbcURL.rootDatabaseURL();
      String userSelect;
      if (jdbcURL.isMysql()) {
        userSelect = "SELECT User FROM user WHERE User = ? AND Host = ?";
      } else {
        userSelect = "SELECT rolname FROM pg_roles WHERE rolname = ?";
      }

      // First check to see if the ordinary user exists, which logs in to the applicationDB
      try (Connection rootConnection = DriverManager.getConnection(rootURL, rootUsername, rootPassword)) {
        try (PreparedStatement userStatement = rootConnection.prepareStatement(userSelect)) {
          userStatement.setString(1, configuration.databaseUsername());
          if (jdbcURL.isMysql()) {
            userStatement.setString(2, "%");
          }
          try (ResultSet userResults = userStatement.executeQuery()) {
            if (!userResults.next()) {
              return new DatabaseStatusResult(null, DatabaseStatus.ORDINARY_USER_MISSING);
            }
          }
        }
      } catch (SQLException e) {
        return new DatabaseStatusResult(e.getMessage(), DatabaseStatus.BAD_CONNECTION);
      }
    }

    // Connect via the ordinary user/password and check the schema version.
    try (Connection conn = DriverManager.getConnection(url, configuration.databaseUsername(), configuration.databasePassword())) {
      Version latestMigrationVersion = databaseJAR.latestVersion();
      Version dbVersion = getDbVersion(conn, versionSelect);

      // Check for no database schema
      if (dbVersion == null) {
        return new DatabaseStatusResult(null, DatabaseStatus.NO_SCHEMA);
      } else if (logInfoMessages) {
        logger.info("Database Version [{}]", dbVersion);
        logger.info("Latest Migration Version [{}]", databaseJAR.mysqlMigrations.isEmpty() ? "N/A" : latestMigrationVersion);
      }

      // Check for outdated database schema
      if (dbVersion.compareTo(latestMigrationVersion) < 0) {
        return new DatabaseStatusResult(null, DatabaseStatus.OLD_VERSION);
      }

      // If we make it this far, the database exists, is up to date, and is functional
      return new DatabaseStatusResult(null, DatabaseStatus.ACTIVE);
    } catch (SQLException e) {
      if (logger.isDebugEnabled()) {
        logger.debug("Unable to connect to [" + url + "] with user [" + configuration.databaseUsername() + "]. " +
            "Either the [" + jdbcURL.database + "] does not exist, or the user does not have user does not have authority.", e);
      }

      return new DatabaseStatusResult(e.getMessage(), DatabaseStatus.ORDINARY_USER_CANNOT_CONNECT);
    }
  }

  @Override
  public String grantOrdinaryUser(String rootUsername, String rootPassword) {
    JDBCURL url = JDBCURL.create(configuration.databaseURL());
    String rootURL = url.rootDatabaseURL();
    String username = configuration.databaseUsername();

    String grant;
    if (url.isMysql()) {
      grant = String.format("GRANT ALL ON %s.* TO '%s'@'%%';", url.database, username);
      String errorMessage = SQLExecutor.executeStatementWithError(rootURL, grant, rootUsername, rootPassword, null);
      if (errorMessage != null) {
        return errorMessage;
      }
    } else {
      grant = String.format("GRANT %s TO %s", username, rootUsername);
      String errorMessage = SQLExecutor.executeStatementWithError(rootURL, grant, rootUsername, rootPassword, null);
      if (errorMessage != null) {
        return errorMessage;
      }

      grant = String.format("GRANT ALL PRIVILEGES ON DATABASE %s TO %s", url.database, username);
      errorMessage = SQLExecutor.executeStatementWithError(rootURL, grant, rootUsername, rootPassword, null);
      if (errorMessage != null) {
        return errorMessage;
      }

      grant = String.format("ALTER DATABASE %s OWNER TO %s", url.database, username);
      errorMessage = SQLExecutor.executeStatementWithError(rootURL, grant, rootUsername, rootPassword, null);
      if (errorMessage != null) {
        return errorMessage;
      }
    }

    return null;
  }

  @Override
  public boolean testRootConnection(String rootUsername, String rootPassword) {
    JDBCURL url = JDBCURL.create(configuration.databaseURL());
    if (url == null) {
      return false;
    }

    // Attempt to load the driver so that we know it is available on the classpath.
    loadDriver(url);

    String rootURL = url.rootDatabaseURL();
    try (Connection testConnection = DriverManager.getConnection(rootURL, rootUsername, rootPassword)) {
      return true;
    } catch (SQLException e) {
      logger.debug("Unable to connect using the root username [" + rootUsername + "] to the URL [" + rootURL + "]", e);
      return false;
    }
  }

  @Override
  public String upgrade() {
    String url = configuration.databaseURL();
    String username = configuration.databaseUsername();
    String password = configuration.databasePassword();

    try (Connection connection = DriverManager.getConnection(url, username, password)) {
      Version dbVersion = getDbVersion(connection, versionSelect);
      if (dbVersion == null) {
        throw new RuntimeException("Unable to find the version table");
      }

      SortedSet<DatabaseJAR.Script> scripts = url.startsWith("jdbc:mysql") ? databaseJAR.mysqlMigrations : databaseJAR.postgresqlMigrations;
      for (DatabaseJAR.Script script : scripts) {
        if (script.version.compareTo(dbVersion) <= 0) {
          continue;
        }

        String errorMessage = SQLExecutor.executeSQLScriptWithError(url, script.script, username, password);
        if (errorMessage != null) {
          return errorMessage;
        }
      }
    } catch (SQLException e) {
      logger.error("Unable to reconnect to the database [{}] to perform the upgrade.", url);
      return e.getMessage();
    }

    return null;
  }

  /**
   * Checks to see if a socket connection can be made to the MySQL/PostgreSQL server of the given JDBC database URL.
   *
   * @param jdbcURL The JDBC database URL.
   * @return true if a socket connection to the database server can be made, false otherwise.
   */
  private boolean canConnectViaSocket(JDBCURL jdbcURL) {
    try {
      int port = jdbcURL.port == null ? (jdbcURL.isMysql() ? 3306 : 5432) : jdbcURL.port;
      try (Socket socket = new Socket()) {
        socket.connect(new InetSocketAddress(jdbcURL.host, port), 1000);
        logger.debug("Connection established to [{}]", jdbcURL.host + ":" + port);
      }
      return true;
    } catch (Exception e) {
      logger.debug("Cannot connect to database via URL [" + jdbcURL + "]", e);
      return false;
    }
  }

  /**
   * Executes a SQL Select query against the given database and returns the version.
   *
   * @param conn the database connection
   * @param select the select statement
   * @return the database version, or null if it could not be read.
   */
  private Version getDbVersion(Connection conn, String select) {
    try {
      return new Select(conn, select).singleResult(rs -> new Version(JDBCTools.get(rs, 1).toString()));
    } catch (Exception e) {
      logger.debug("Could not get DB version. Likely that the database_version table does not exist", e);
      return null;
    }
  }

  /**
   * Make sure that we have the MySQL Connector/J or PostgreSQL JAR available on the classpath.
   *
   * @return true if the driver is missing, false otherwise.
   */
  private boolean loadDriver(JDBCURL url) {
    DatabaseType databaseType = url.isMysql() ? DatabaseType.MySQL : DatabaseType.PostgreSQL;
    try {
      if (databaseType == DatabaseType.MySQL) {
        Class.forName("com.mysql.cj.jdbc.Driver");
      } else {
        Class.forName("org.postgresql.Driver");
      }
    } catch (ClassNotFoundException e) {
      logger.error("No [{}] Driver found. The [{}] may be missing or not be accessible.", databaseType, (databaseType == DatabaseType.MySQL ? "Connector/J jar" : "jar"));
      return true;
    }
    return false;
  }
}
