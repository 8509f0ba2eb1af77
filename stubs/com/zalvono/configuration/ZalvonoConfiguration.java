/*
 * Stand-in for the maker's configuration library, which no registry serves, with only the members that the module
 * calls: the configuration is a real properties file, read afresh at each call. The database settings come from the
 * environment variables DATABASE_URL, DATABASE_USERNAME and DATABASE_PASSWORD when they are set.
 */
package com.zalvono.configuration;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class ZalvonoConfiguration {
  private final Path configurationFile;

  private final Path homeDirectory;

  private final List<String> searchIndexNames;

  public ZalvonoConfiguration(Path configurationFile, Path homeDirectory, List<String> searchIndexNames) {
    this.configurationFile = configurationFile;
    this.homeDirectory = homeDirectory;
    this.searchIndexNames = searchIndexNames;
  }

  public Path configurationFile() {
    return configurationFile;
  }

  public String databasePassword() {
    return setting("DATABASE_PASSWORD", "database.password");
  }

  public String databaseURL() {
    return setting("DATABASE_URL", "database.url");
  }

  public String databaseUsername() {
    return setting("DATABASE_USERNAME", "database.username");
  }

  public Path homeDirectory() {
    return homeDirectory;
  }

  public List<String> searchIndexNames() {
    return searchIndexNames;
  }

  /**
   * Merges the entries into the configuration file, creating it when it is absent.
   *
   * @return false when the file cannot be written.
   */
  public boolean update(Map<String, Object> properties) {
    Properties p = load();
    properties.forEach((key, value) -> p.setProperty(key, String.valueOf(value)));
    try {
      Files.createDirectories(configurationFile.toAbsolutePath().getParent());
      try (OutputStream out = Files.newOutputStream(configurationFile)) {
        p.store(out, null);
      }
      return true;
    } catch (IOException e) {
      return false;
    }
  }

  private Properties load() {
    Properties p = new Properties();
    try (InputStream in = Files.newInputStream(configurationFile)) {
      p.load(in);
    } catch (IOException e) {
      // No file yet: nothing is configured
    }
    return p;
  }

  private String setting(String environmentVariable, String key) {
    String value = System.getenv(environmentVariable);
    return value != null ? value : load().getProperty(key);
  }
}
