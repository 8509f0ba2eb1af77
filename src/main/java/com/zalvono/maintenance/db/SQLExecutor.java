package com.zalvono.maintenance.db;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.function.Function;

import org.apache.ibatis.jdbc.RuntimeSqlException;
import org.apache.ibatis.jdbc.ScriptRunner;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility to execute arbitrary SQL with a JDBC connection.
 *
 */
public class SQLExecutor {
  /**
   * Executes a SQL script that is logically one SQL statement, returning a String that represents error or null on success.
   * <p>
   * The purpose of this is to execute a SQL statement like a function declaration. This type of SQL function has multiple
   * statements inside but it is 1 logical entity.
   *
   * @param url      the url of the db to execute the SQL in.
   * @param script   the SQL
   * @param username the username
   * @param password the password
   * @return null on success otherwise the error message.
   */
  public static String executeSQLScriptWithError(String url, String script, String username, String password) {
    // With setSendFullScript the whole script goes to MySQL as one statement. Connector/J rejects
    // several statements in one call unless allowMultiQueries is set. The setting is joined with
    // "&" when the URL already has a query string.
    if (url.startsWith("jdbc:mysql")) {
      if (url.contains("?")) {
        url += "&allowMultiQueries=true";
      } else {
        url += "?allowMultiQueries=true";
      }
    }

    try (Connection c = DriverManager.getConnection(url, username, password)) {
      ScriptRunner runner = new ScriptRunner(c);
      runner.setAutoCommit(true);
      runner.setStopOnError(true);
      // The full script is sent as-is and not split on semicolons. A function body contains inner
      // semicolons that must reach the server intact.
      runner.setSendFullScript(true);
      // Discards ScriptRunner's progress output; failures are still reported through the
      // exception.
      runner.setLogWriter(new PrintWriter(new NoOpOutputStream()));
      runner.runScript(new StringReader(sanitize(script)));
    } catch (SQLException | RuntimeSqlException e) {
      logger.debug("Could not execute SqlScript \n\n" + script + "\n\n", e);
      return e.getMessage();
    }

    return null;
  }

  /**
   * Executes a SQL statement as-is and return a String that represents error or null on success if the optional exception handler returns true for the exception.
   *
   * @param url              the url of the db to execute the SQL in.
   * @param statement        the SQL
   * @param username         the username
   * @param password         the password
   * @param exceptionHandler the optional exception handler that can ignore exceptions
   * @return null on success otherwise the error message.
   */
  public static String executeStatementWithError(String url, String statement, String username, String password, Function<Exception, Boolean> exceptionHandler) {
    try (Connection c = DriverManager.getConnection(url, username, password)) {
      c.setAutoCommit(true);
      try (Statement s = c.createStatement()) {
        s.execute(statement);
      }
    } catch (SQLException e) {
      // With a null handler every SQLException is returned as an error. A handler that returns
      // true suppresses it, and the method then returns null.
      if (exceptionHandler == null || !exceptionHandler.apply(e)) {
        return e.getMessage();
      }
    }

    return null;
  }

  /**
   * Strips the psql meta-command, which is not SQL a JDBC driver accepts. setStopOnError covers
   * the same behaviour.
   */
  private static String sanitize(String script) {
    return script.replace("\\set ON_ERROR_STOP true", "");
  }

  private static class NoOpOutputStream extends OutputStream {
    @Override
    public void write(int b) {
    }
  }

  private static final Logger logger = LoggerFactory.getLogger(SQLExecutor.class);
}
