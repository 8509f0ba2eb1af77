/*
 * Stand-in for the maker's JDBC library, which no registry serves.
 */
package com.zalvono.jdbc;

import java.sql.ResultSet;
import java.sql.SQLException;

public class JDBCTools {
  /**
   * @return the value of the column in the current row, or null for SQL NULL.
   */
  public static Object get(ResultSet resultSet, int column) throws SQLException {
    return resultSet.getObject(column);
  }
}
