/*
 * Outcomes of classifying the configured license id, or UNKNOWN when no file is read.
 */
package com.zalvono.maintenance.config;

public enum ConfigurationStatus {
  MISSING_LICENSE_ID,
  INVALID_LICENSE_ID,
  VALID_LICENSE_ID,
  UNKNOWN
}
