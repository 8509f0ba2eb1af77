/*
 * Stand-in for the maker's database library, which no registry serves: the supported database types.
 */
package com.zalvono.db;

public enum DatabaseType {
  MySQL,
  PostgreSQL
}
