/*
 * Asks for a license id, checks it against the license server, and stores it in the configuration
 * as license.id. Outside this stage both handlers return success, which goes back to the workflow
 * redirect. A POST rejects a missing id, downloads the license for that id from the injected
 * server URL, and asks the configuration service to validate it. Only a license that passes is
 * saved.
 */
package com.zalvono.maintenance.action;

import com.google.inject.Inject;
import com.zalvono.configuration.ZalvonoConfiguration;
import com.zalvono.license.LicenseException;
import com.zalvono.license.domain.License;
import com.zalvono.license.guice.LicenseServerURL;
import com.zalvono.license.network.DefaultNetworkLicenseSystem;
import com.zalvono.license.network.NetworkLicenseSystem;
import com.zalvono.maintenance.MaintenanceModeWorkflow;
import com.zalvono.maintenance.config.ConfigurationStatus;
import com.zalvono.maintenance.config.MaintenanceModeConfigurationService;

import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.primeframework.mvc.action.annotation.Action;
import org.primeframework.mvc.message.MessageStore;
import org.primeframework.mvc.message.l10n.MessageProvider;

/**
 * This action asks for a missing license id and stores it in the configuration.
 */
@Action(overridable = true)
public class MaintenanceModeMissingLicenseIdAction extends BaseMaintenanceModeAction {

  private final MaintenanceModeConfigurationService configurationService;

  private final String licenseServerURL;

  public UUID licenseId;

  @Inject
  public MaintenanceModeMissingLicenseIdAction(ZalvonoConfiguration configuration, MessageProvider messageProvider,
                                               MessageStore messageStore, MaintenanceModeWorkflow workflow,
                                               MaintenanceModeConfigurationService configurationService,
                                               @LicenseServerURL String licenseServerURL) {
    super(configuration, messageProvider, messageStore, workflow);

    this.configurationService = configurationService;
    this.licenseServerURL = licenseServerURL;
  }

  public String get() {
    // Ensure we are in the proper workflow stage
    String stage = workflow.stage();
    if (!"/maintenance-mode-missing-license-id".equals(stage)) {
      return "success";
    }

    return "input";
  }

  public String post() {
    // Ensure we are in the proper workflow stage
    String stage = workflow.stage();
    if (!"/maintenance-mode-missing-license-id".equals(stage)) {
      return "success";
    }

    if (licenseId == null) {
      addFieldError("licenseId", "[missing]licenseId");
      return "input";
    }

    // Ensure the provided license id is valid
    ConfigurationStatus configurationStatus = validateLicense();
    // INVALID_LICENSE_ID and UNKNOWN both lead to the same invalid-id field error, so the user
    // cannot tell a rejected license from a setup problem.
    if (configurationStatus != ConfigurationStatus.VALID_LICENSE_ID) {
      addFieldError("licenseId", "[invalid]licenseId");
      return "input";
    }

    Map<String, Object> properties = new HashMap<>();
    // The UUID object itself goes into the map. update returning false means the value was not
    // stored, and the form is shown again with a general error.
    properties.put("license.id", licenseId);
    if (!configuration.update(properties)) {
      addGeneralError("[error]");
      return "input";
    }

    return "success";
  }

  /**
   * Maps the outcome to a status. A license the service rejects, or a LicenseException while
   * downloading, gives INVALID_LICENSE_ID. A MalformedURLException gives UNKNOWN. A downloaded
   * license that passes gives VALID_LICENSE_ID. Each call builds a new license system bound to the
   * submitted id.
   */
  private ConfigurationStatus validateLicense() {
    try {
      NetworkLicenseSystem licenseSystem = new DefaultNetworkLicenseSystem(licenseId, licenseServerURL);
      License license = licenseSystem.download();
      if (!configurationService.validateLicense(license)) {
        return ConfigurationStatus.INVALID_LICENSE_ID;
      }
    } catch (LicenseException e) {
      return ConfigurationStatus.INVALID_LICENSE_ID;
    } catch (MalformedURLException e) {
      return ConfigurationStatus.UNKNOWN;
    }

    return ConfigurationStatus.VALID_LICENSE_ID;
  }
}
