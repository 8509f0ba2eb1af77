/*
 * Pluggable license check that DefaultMaintenanceModeConfigurationService delegates to.
 */
package com.zalvono.maintenance.config;

import com.zalvono.license.domain.License;

public interface MaintenanceModeLicenseValidator {
  boolean isValid(License license);
}
