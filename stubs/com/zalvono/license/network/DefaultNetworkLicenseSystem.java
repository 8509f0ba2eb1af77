/*
 * Stand-in for the maker's licence server client, which no registry serves. The licence server is not rebuilt: this
 * stand-in always refuses the license.
 */
package com.zalvono.license.network;

import com.zalvono.license.LicenseException;
import com.zalvono.license.domain.License;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.UUID;

public class DefaultNetworkLicenseSystem implements NetworkLicenseSystem {
  private final UUID licenseId;

  private final URL url;

  public DefaultNetworkLicenseSystem(UUID licenseId, String url) throws MalformedURLException {
    this.licenseId = licenseId;
    this.url = new URL(url);
  }

  @Override
  public License download() throws LicenseException {
    throw new LicenseException("The licence server at [" + url + "] refused the license [" + licenseId + "]");
  }
}
