/*
 * Implementation that always reports VALID_LICENSE_ID and accepts every license, reading no file
 * and using no validator.
 */
package com.zalvono.maintenance.config;

import com.zalvono.license.domain.License;

public class NonMaintenanceModeConfigurationService implements MaintenanceModeConfigurationService {
  @Override
  public ConfigurationStatus determineConfigurationStatus() {
    return ConfigurationStatus.VALID_LICENSE_ID;
  }

  @Override
  public boolean validateLicense(License license) {
    return true;
  }
}
