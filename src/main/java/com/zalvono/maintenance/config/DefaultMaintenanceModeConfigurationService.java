/*
 * Reads the properties file named by the injected configuration and classifies its license.id
 * value into a ConfigurationStatus, and hands license validation to an injected validator. The
 * checks run in a fixed order: a missing path or unreadable file gives UNKNOWN, then an absent or
 * empty id gives MISSING_LICENSE_ID, then an id that does not parse as a UUID gives
 * INVALID_LICENSE_ID.
 */
package com.zalvono.maintenance.config;

import com.google.inject.Inject;
import com.zalvono.configuration.ZalvonoConfiguration;
import com.zalvono.license.domain.License;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Properties;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultMaintenanceModeConfigurationService implements MaintenanceModeConfigurationService {
  private final static Logger logger = LoggerFactory.getLogger(DefaultMaintenanceModeConfigurationService.class);

  private final ZalvonoConfiguration configuration;

  private final MaintenanceModeLicenseValidator licenseValidator;

  @Inject
  public DefaultMaintenanceModeConfigurationService(ZalvonoConfiguration configuration, MaintenanceModeLicenseValidator licenseValidator) {
    this.configuration = configuration;
    this.licenseValidator = licenseValidator;
  }

  @Override
  public ConfigurationStatus determineConfigurationStatus() {
    Properties p = new Properties();
    Path propertiesFile = configuration.configurationFile();
    // A null path returns before any file access is tried.
    if (propertiesFile == null) {
      logger.error("Properties file [configurationFile] was not defined in the configuration.");
      return ConfigurationStatus.UNKNOWN;
    }

    // Any IOException while opening or loading, not only a missing file, maps to UNKNOWN;
    // try-with-resources closes the stream either way.
    try (var fis = new FileInputStream(propertiesFile.toFile())) {
      p.load(fis);
    } catch (IOException e) {
      logger.error("Properties file [" + propertiesFile + "] was not found.", e);
      return ConfigurationStatus.UNKNOWN;
    }

    String licenseId = p.getProperty("license.id");
    // An empty value counts as missing, so a line "license.id=" gives MISSING_LICENSE_ID rather
    // than INVALID_LICENSE_ID.
    if (licenseId == null || licenseId.isEmpty()) {
      return ConfigurationStatus.MISSING_LICENSE_ID;
    }

    // Parsing serves only as a format check and the UUID is discarded; for example "abc" throws
    // and yields INVALID_LICENSE_ID.
    try {
      //noinspection ResultOfMethodCallIgnored
      UUID.fromString(licenseId);
    } catch (IllegalArgumentException e) {
      return ConfigurationStatus.INVALID_LICENSE_ID;
    }

    return ConfigurationStatus.VALID_LICENSE_ID;
  }

  @Override
  public boolean validateLicense(License license) {
    // With no validator injected, validation throws instead of returning false.
    if (licenseValidator == null) {
      throw new UnsupportedOperationException("A license validator has not been provided. Unable to validate the license.");
    }

    return licenseValidator.isValid(license);
  }
}
