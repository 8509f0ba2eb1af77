/*
 * Guice module base for normal operation. It binds every maintenance-mode service, the workflow
 * and the silent workflow to their non-maintenance counterparts, and still binds the
 * subclass-chosen modules provider and the version query. The non-maintenance workflow's stage()
 * returns null, so a poller that gets its workflow from an injector built with this module stops
 * on its next check.
 */
package com.zalvono.maintenance;

import com.google.inject.AbstractModule;
import com.zalvono.maintenance.config.MaintenanceModeConfigurationService;
import com.zalvono.maintenance.config.NonMaintenanceModeConfigurationService;
import com.zalvono.maintenance.db.MaintenanceModeDatabaseService;
import com.zalvono.maintenance.db.NonMaintenanceModeDatabaseService;
import com.zalvono.maintenance.db.VersionSelect;
import com.zalvono.maintenance.search.MaintenanceModeSearchService;
import com.zalvono.maintenance.search.NonMaintenanceModeSearchService;

/**
 * Module for non-maintenance mode. Binds the maintenance mode services to no-op implementations.
 *
 */
public abstract class BaseNonMaintenanceModeModule extends AbstractModule {
  @Override
  protected void configure() {
    bind(MaintenanceModeModules.class).to(maintenanceModeModulesType());

    // Bind all the services to no-ops
    bind(MaintenanceModeDatabaseService.class).to(NonMaintenanceModeDatabaseService.class);
    bind(MaintenanceModeSearchService.class).to(NonMaintenanceModeSearchService.class);
    bind(MaintenanceModeConfigurationService.class).to(NonMaintenanceModeConfigurationService.class);
    // MaintenanceModePoller reads a null stage as the signal to stop polling.
    bind(MaintenanceModeWorkflow.class).to(NonMaintenanceModeWorkflow.class);
    bind(MaintenanceModeSilentConfigurationWorkflow.class).to(NonMaintenanceModeSilentConfigurationWorkflow.class);
    bindConstant().annotatedWith(VersionSelect.class).to("select version from version");
  }

  protected abstract Class<? extends MaintenanceModeModules> maintenanceModeModulesType();
}
