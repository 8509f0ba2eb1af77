/*
 * Stand-in for the maker's JDBC library, which no registry serves: runs a query on a connection.
 */
package com.zalvono.jdbc;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class Select {
  private final Connection connection;

  private final String sql;

  public Select(Connection connection, String sql) {
    this.connection = connection;
    this.sql = sql;
  }

  /**
   * @return the first row mapped, or null when there is none.
   */
  public <T> T singleResult(Mapper<T> mapper) throws SQLException {
    try (Statement statement = connection.createStatement(); ResultSet resultSet = statement.executeQuery(sql)) {
      return resultSet.next() ? mapper.map(resultSet) : null;
    }
  }

  @FunctionalInterface
  public interface Mapper<T> {
    T map(ResultSet resultSet) throws SQLException;
  }
}
