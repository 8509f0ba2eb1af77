/*
 * Checks that JDBCURL.create trims the text, lowercases the type, splits out host, port, database
 * and query attributes, and returns null when it cannot parse. rootDatabaseURL swaps the database
 * for mysql or postgres and keeps everything else.
 */
package com.zalvono.maintenance.db;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class JDBCURLTest {
  @Test
  void parsesAndBuildsTheRootDatabaseURLOfEachType() {
    JDBCURL mysql = JDBCURL.create(" jdbc:MySQL://db.example:3307/shop?serverTimezone=UTC&useSSL=false ");
    assertEquals("mysql", mysql.dbType);
    assertEquals("db.example", mysql.host);
    assertEquals(3307, mysql.port);
    assertEquals("shop", mysql.database);
    assertEquals("serverTimezone=UTC&useSSL=false", mysql.attributes);
    assertEquals("jdbc:mysql://db.example:3307/mysql?serverTimezone=UTC&useSSL=false", mysql.rootDatabaseURL());

    JDBCURL postgresql = JDBCURL.create("jdbc:postgresql://localhost/shop");
    assertNull(postgresql.port);
    assertNull(postgresql.attributes);
    assertEquals("jdbc:postgresql://localhost/postgres", postgresql.rootDatabaseURL());
    assertEquals("jdbc:postgresql://localhost/shop", postgresql.toString());

    // An empty host becomes localhost.
    assertEquals("localhost", JDBCURL.create("jdbc:postgresql://:5432/shop").host);
    // A port that is not a number makes the whole URL unparsable, giving null.
    assertNull(JDBCURL.create("jdbc:mysql://db.example:port/shop"));
    assertNull(JDBCURL.create("shop"));
  }
}
