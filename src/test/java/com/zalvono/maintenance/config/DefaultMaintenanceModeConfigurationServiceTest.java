/*
 * Rewrites one properties file between calls and checks the ConfigurationStatus that each content
 * gives. The ZalvonoConfiguration used here reads the file afresh on every call, and
 * Files.writeString replaces the whole file each time.
 */
package com.zalvono.maintenance.config;

import com.zalvono.configuration.ZalvonoConfiguration;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;

class DefaultMaintenanceModeConfigurationServiceTest {
  @Test
  void determinesTheStatusOfTheLicenseId(@TempDir Path home) throws Exception {
    Path file = home.resolve("zalvono.properties");
    var service = new DefaultMaintenanceModeConfigurationService(new ZalvonoConfiguration(file, home, List.of()), license -> false);
    // No file at all gives UNKNOWN, unlike a file that exists but has no license.id.
    assertEquals(ConfigurationStatus.UNKNOWN, service.determineConfigurationStatus());

    Files.writeString(file, "database.username=shop\n");
    assertEquals(ConfigurationStatus.MISSING_LICENSE_ID, service.determineConfigurationStatus());

    // An empty value counts as missing, the same as having no key.
    Files.writeString(file, "license.id=\n");
    assertEquals(ConfigurationStatus.MISSING_LICENSE_ID, service.determineConfigurationStatus());

    // A value that is not a UUID gives INVALID_LICENSE_ID rather than MISSING_LICENSE_ID.
    Files.writeString(file, "license.id=not-a-uuid\n");
    assertEquals(ConfigurationStatus.INVALID_LICENSE_ID, service.determineConfigurationStatus());

    Files.writeString(file, "license.id=0f4a5a0e-8f7c-4e57-9c0b-3b53c2a1b111\n");
    assertEquals(ConfigurationStatus.VALID_LICENSE_ID, service.determineConfigurationStatus());
  }
}
