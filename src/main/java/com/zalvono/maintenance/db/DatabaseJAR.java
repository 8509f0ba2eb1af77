/*
 * Finds the first classpath JAR that contains db/mysql.sql and loads its database scripts into
 * memory during construction. The full MySQL and PostgreSQL scripts go into string fields. Each
 * migration under db/migrations/<db>/ becomes a Script carrying the version parsed from its file
 * name, and the scripts are kept in version order. latestVersion reads the highest MySQL
 * migration, so it reflects whatever construction loaded.
 */
package com.zalvono.maintenance.db;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.primeframework.mvc.util.Classpath;
import org.savantbuild.dep.domain.Version;

/**
 * The JAR used to configure the database information.
 *
 */
public class DatabaseJAR {
  /**
   * Ordered by Script.compareTo, that is by version; a second script with an equal version is not
   * added, because TreeSet treats it as a duplicate.
   */
  public final SortedSet<Script> mysqlMigrations = new TreeSet<>();

  public final SortedSet<Script> postgresqlMigrations = new TreeSet<>();

  public String mysqlScript;

  /**
   * Stays null when the JAR has no db/postgresql.sql entry.
   */
  public String postgresqlScript;

  public DatabaseJAR() throws IOException {
    File jarFile = locateJARFile();
    // locateJARFile returns null when no classpath JAR holds db/mysql.sql, and construction then
    // fails.
    if (jarFile == null) {
      throw new IOException("\n\n********************************************************************************************************************\n" +
          "    Unable to locate the database configuration JAR. Shutting down.\n" +
          "********************************************************************************************************************\n");
    }

    loadScripts(jarFile);
  }

  /**
   * @return the most recent version of the JAR.
   */
  public Version latestVersion() {
    // Only MySQL migrations are consulted; with none loaded the result is 0.0.0.
    if (mysqlMigrations.isEmpty()) {
      return new Version("0.0.0");
    }

    return mysqlMigrations.last().version;
  }

  private String loadEntry(JarFile file, JarEntry entry) throws IOException {
    var sb = new StringBuilder();
    // Lines are rejoined with \n whatever the original line endings, and every line read gets one,
    // so an entry "a\r\nb" yields "a\nb\n", while an empty entry yields an empty string.
    try (var r = new BufferedReader(new InputStreamReader(file.getInputStream(entry), StandardCharsets.UTF_8))) {
      String line;
      while ((line = r.readLine()) != null) {
        sb.append(line).append("\n");
      }
    }

    return sb.toString();
  }

  private Script loadScript(JarFile file, JarEntry entry, String db) throws IOException {
    String name = entry.getName();
    // The version is the entry path with its directory prefix and .sql removed:
    // db/migrations/mysql/1.2.0.sql gives 1.2.0.
    String version = name.replace("db/migrations/" + db + "/", "").replace(".sql", "");
    return new Script(loadEntry(file, entry), new Version(version));
  }

  private void loadScripts(File file) throws IOException {
    try (JarFile jarFile = new JarFile(file)) {
      Enumeration<JarEntry> entries = jarFile.entries();
      while (entries.hasMoreElements()) {
        JarEntry entry = entries.nextElement();
        String name = entry.getName();
        // Full scripts are matched by exact path, migrations by prefix and .sql suffix; all other
        // entries are ignored.
        if (name.equals("db/mysql.sql")) {
          mysqlScript = loadEntry(jarFile, entry);
        } else if (name.equals("db/postgresql.sql")) {
          postgresqlScript = loadEntry(jarFile, entry);
        } else if (name.startsWith("db/migrations/mysql") && name.endsWith(".sql")) {
          mysqlMigrations.add(loadScript(jarFile, entry, "mysql"));
        } else if (name.startsWith("db/migrations/postgresql") && name.endsWith(".sql")) {
          postgresqlMigrations.add(loadScript(jarFile, entry, "postgresql"));
        }
      }
    }
  }

  private File locateJARFile() throws IOException {
    Classpath classPath = Classpath.getCurrentClassPath();
    List<String> names = classPath.getNames();
    for (String name : names) {
      File fileCandidate = new File(name);
      // Only regular files ending in .jar are opened, so classpath directories are skipped; the
      // first matching JAR in classpath order wins.
      if (fileCandidate.isFile() && name.endsWith(".jar")) {
        try (JarFile jarFile = new JarFile(fileCandidate)) {
          Enumeration<JarEntry> entries = jarFile.entries();
          while (entries.hasMoreElements()) {
            JarEntry entry = entries.nextElement();
            String entryName = entry.getName();
            if (entryName.equals("db/mysql.sql")) {
              return fileCandidate;
            }
          }
        }
      }
    }

    return null;
  }

  /**
   * Pairs a script's text with its version; ordering and equality in the sorted sets compare
   * versions only.
   */
  public static class Script implements Comparable<Script> {
    public String script;
    public Version version;

    public Script(String script, Version version) {
      this.script = script;
      this.version = version;
    }

    @Override
    public int compareTo(Script o) {
      return version.compareTo(o.version);
    }
  }
}
