/*
 * Stand-in for the maker's license library, which no registry serves: a license that cannot be had.
 */
package com.zalvono.license;

public class LicenseException extends Exception {
  public LicenseException(String message) {
    super(message);
  }
}
