/*
 * Contract for reporting the license configuration status and validating a license.
 */
package com.zalvono.maintenance.config;

import com.zalvono.license.domain.License;

public interface MaintenanceModeConfigurationService {
  ConfigurationStatus determineConfigurationStatus();

  boolean validateLicense(License license);
}
