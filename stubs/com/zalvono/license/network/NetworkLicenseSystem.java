/*
 * Stand-in for the maker's license library, which no registry serves: downloads a license from the licence server.
 */
package com.zalvono.license.network;

import com.zalvono.license.LicenseException;
import com.zalvono.license.domain.License;

public interface NetworkLicenseSystem {
  License download() throws LicenseException;
}
