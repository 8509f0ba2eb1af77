/*
 * Collects database connection settings and superuser credentials, saves the resulting JDBC URL
 * and ordinary-user credentials to the configuration, then drives the database toward a usable
 * state. A GET in this stage pre-fills the form from the current configuration. A POST validates
 * and saves the settings, then walks a fixed ladder of repairs: create the database, create the
 * ordinary user, grant it access, create the schema. After each repair it re-reads the status with
 * root credentials, so the next check sees the new state.
 */
package com.zalvono.maintenance.action;

import com.google.inject.Inject;
import com.zalvono.configuration.ZalvonoConfiguration;
import com.zalvono.maintenance.MaintenanceModeWorkflow;
import com.zalvono.maintenance.db.DatabaseStatus;
import com.zalvono.maintenance.db.JDBCURL;
import com.zalvono.maintenance.db.MaintenanceModeDatabaseService;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.primeframework.mvc.action.annotation.Action;
import org.primeframework.mvc.control.form.annotation.FormPrepareMethod;
import org.primeframework.mvc.message.MessageStore;
import org.primeframework.mvc.message.l10n.MessageProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This action deals with the Database configuration, checks the database and updates the configuration
 * appropriately.
 */
@Action(overridable = true)
public class MaintenanceModeDatabaseConfigurationAction extends BaseMaintenanceModeAction {
  private static final Logger logger = LoggerFactory.getLogger(MaintenanceModeDatabaseConfigurationAction.class);

  private final MaintenanceModeDatabaseService databaseService;

  /**
   * Bound from form fields named database.*, with one property per input.
   */
  public DatabaseConfiguration database = new DatabaseConfiguration();

  public String rootPassword;

  public String rootUsername;

  @Inject
  public MaintenanceModeDatabaseConfigurationAction(ZalvonoConfiguration configuration, MessageProvider messageProvider,
                                                    MessageStore messageStore, MaintenanceModeWorkflow workflow,
                                                    MaintenanceModeDatabaseService databaseService) {
    super(configuration, messageProvider, messageStore, workflow);

    this.databaseService = databaseService;
  }

  public String get() {
    // Ensure we are in the proper workflow stage
    String stage = workflow.stage();
    // Any stage other than this one returns success, which the base redirect sends back to the
    // workflow page.
    if (!"/maintenance-mode-database-configuration".equals(stage)) {
      return "success";
    }

    // Prepare the form
    buildDatabaseConfiguration();
    return "input";
  }

  public String post() {
    // Ensure we are in the proper workflow stage
    String stage = workflow.stage();
    if (!"/maintenance-mode-database-configuration".equals(stage)) {
      return "success";
    }

    // Validate the form
    if (!validate()) {
      return "input";
    }

    // Check the database status
    MaintenanceModeDatabaseService.DatabaseStatusResult result = databaseService.determineDatabaseStatus(rootUsername, rootPassword, true);
    // These three statuses cannot be repaired here. The status name becomes the message code, e.g.
    // [DOWN], with the service's error text as the argument.
    if (result.status == DatabaseStatus.BAD_CONNECTION || result.status == DatabaseStatus.DOWN ||
        result.status == DatabaseStatus.MYSQL_DRIVER_MISSING) {
      addGeneralError("[" + result.status + "]", result.errorMessage);
      return "input";
    }

    // The checks below run in order, and each re-check can move the status to a later rung. For
    // example, a newly created database may next report ORDINARY_USER_MISSING, which the following
    // block handles in the same request.
    if (result.status == DatabaseStatus.NO_DATABASE) {
      String errorMessage = databaseService.createDatabase(rootUsername, rootPassword);
      if (errorMessage != null) {
        addGeneralError("[CREATE_DATABASE_FAILED]", errorMessage);
        return "input";
      }

      logger.info("[1] Request an update to the database status using root credentials.");
      result = databaseService.determineDatabaseStatus(rootUsername, rootPassword, true);
    }

    if (result.status == DatabaseStatus.ORDINARY_USER_MISSING) {
      String errorMessage = databaseService.createOrdinaryUser(rootUsername, rootPassword);
      if (errorMessage != null) {
        addGeneralError("[CREATE_USER_FAILED]", errorMessage);
        return "input";
      }

      logger.info("[2] Request an update to the database status using root credentials.");
      result = databaseService.determineDatabaseStatus(rootUsername, rootPassword, true);
    }

    if (result.status == DatabaseStatus.ORDINARY_USER_CANNOT_CONNECT) {
      String errorMessage = databaseService.grantOrdinaryUser(rootUsername, rootPassword);
      if (errorMessage != null) {
        addGeneralError("[GRANT_USER_FAILED]", errorMessage);
        return "input";
      }

      logger.info("[3] Request an update to the database status using root credentials.");
      result = databaseService.determineDatabaseStatus(rootUsername, rootPassword, true);
    }

    if (result.status == DatabaseStatus.NO_SCHEMA) {
      String errorMessage = databaseService.createSchema();
      if (errorMessage != null) {
        addGeneralError("[CREATE_SCHEMA_FAILED]", errorMessage);
        return "input";

      }

      logger.info("[4] Request an update to the database status using root credentials.");
      result = databaseService.determineDatabaseStatus(rootUsername, rootPassword, true);
    }

    // Only ACTIVE completes the step. Any other status left after the repairs is logged and
    // reported under its own name.
    if (result.status == DatabaseStatus.ACTIVE) {
      return "success";
    }

    logger.error("Unexpected error is " + result.status);
    addGeneralError("[" + result.status + "]", result.errorMessage);
    return "input";
  }

  @FormPrepareMethod
  public void prepareForm() {
    try {
      // Shows the configuration file's real path with symlinks resolved. toRealPath throws
      // IOException when the file does not exist, so the absolute path is used instead.
      database.configurationFile = configuration.configurationFile().toRealPath().toString();
    } catch (IOException e) {
      database.configurationFile = configuration.configurationFile().toAbsolutePath().toString();
    }
  }

  public boolean validate() {
    // Every field is checked before returning, so the form shows all missing or malformed fields
    // at once, not only the first.
    boolean error = false;

    // Validate form fields are provided
    if (rootUsername == null || rootUsername.isEmpty()) {
      addFieldError("rootUsername", "[missing]rootUsername");
      error = true;
    }

    if (database.host == null || database.host.isEmpty()) {
      addFieldError("database.host", "[missing]database.host");
      error = true;
    } else if (!database.host.matches("[A-Za-z0-9._\\-:\\[\\]]+")) {
      addFieldError("database.host", "[invalid]database.host");
      error = true;
    }

    // dbType becomes the URL scheme after 'jdbc:', so only letters and digits are accepted.
    if (database.dbType == null || !database.dbType.matches("[A-Za-z0-9]+")) {
      addFieldError("database.dbType", "[invalid]database.dbType");
      error = true;
    }

    if (database.port == null) {
      addFieldError("database.port", "[missing]database.port");
      error = true;
    }

    if (database.database == null) {
      addFieldError("database.database", "[missing]database.database");
      error = true;
    }

    if (database.username == null) {
      addFieldError("database.username", "[missing]database.username");
      error = true;
    }

    if (database.password == null) {
      addFieldError("database.password", "[missing]database.password");
      error = true;
    }

    if (error) {
      return false;
    }

    // Build the JDBC URL
    String url = "jdbc:" + database.dbType + "://" + database.host + ":" + database.port + "/" + encodeDatabaseName(database.database);
    // Only MySQL gets extra query parameters: a UTC server time zone, plus SSL flags chosen by the
    // ssl checkbox.
    if (database.dbType.equals("mysql")) {
      url = url + "?serverTimezone=UTC";
      if (database.ssl) {
        url = url + "&useSSL=true&verifyServerCertificate=false&allowPublicKeyRetrieval=true";
      } else {
        url = url + "&useSSL=false&allowPublicKeyRetrieval=true";
      }
    }

    // Update the configuration
    Map<String, Object> properties = new HashMap<>();
    properties.put("database.url", url);
    properties.put("database.username", database.username);
    properties.put("database.password", database.password);

    // A false return from update stops validation before any connection is attempted.
    if (!configuration.update(properties)) {
      addGeneralError("[configuration-error]");
      return false;
    }

    // Test the root connection
    if (!databaseService.testRootConnection(rootUsername, rootPassword)) {
      addGeneralError("[connection-failed-superuser-credentials]");
      return false;
    }

    return true;
  }

  /**
   * Percent-encodes the name for the URL path. UTF-8 is always available in the JVM, so the catch
   * exists only to satisfy the checked exception.
   */
  private static String encodeDatabaseName(String name) {
    try {
      return URLEncoder.encode(name, "UTF-8");
    } catch (UnsupportedEncodingException e) {
      throw new IllegalStateException(e);
    }
  }

  private void buildDatabaseConfiguration() {
    // Each form load proposes a fresh ordinary-user password. 32 random bytes in URL-safe Base64
    // without padding make a 43-character string.
    SecureRandom random = new SecureRandom();
    byte[] buf = new byte[32];
    random.nextBytes(buf);
    database.password = Base64.getUrlEncoder().withoutPadding().encodeToString(buf);
    database.username = configuration.databaseUsername();

    JDBCURL jdbcUrl = JDBCURL.create(configuration.databaseURL());
    // Host, port, type and database name are copied only when the configured URL parses; otherwise
    // they are left unset.
    if (jdbcUrl != null) {
      database.port = jdbcUrl.port;
      database.host = jdbcUrl.host;
      database.dbType = jdbcUrl.dbType;
      database.database = jdbcUrl.database;
    }
  }

  /**
   * Form model for the database page. validate never reads configurationFile; it is filled only by
   * prepareForm.
   */
  public static class DatabaseConfiguration {
    public String configurationFile;

    public String database;

    public String dbType;

    public String host;

    public String password;

    public Integer port;

    public boolean ssl;

    public String username;
  }
}
