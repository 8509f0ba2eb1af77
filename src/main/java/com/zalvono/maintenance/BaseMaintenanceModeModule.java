/*
 * Guice module base for running in maintenance mode. It binds the search, database and
 * configuration services to their Elasticsearch, JDBC and default implementations, and binds the
 * modules provider and workflow that the subclass chooses. It also registers the poller as an
 * eager singleton, so creating an injector from this module schedules the status checks at once.
 */
package com.zalvono.maintenance;

import com.google.inject.AbstractModule;
import com.zalvono.maintenance.config.DefaultMaintenanceModeConfigurationService;
import com.zalvono.maintenance.config.MaintenanceModeConfigurationService;
import com.zalvono.maintenance.db.JDBCMaintenanceModeDatabaseService;
import com.zalvono.maintenance.db.MaintenanceModeDatabaseService;
import com.zalvono.maintenance.db.VersionSelect;
import com.zalvono.maintenance.search.ElasticsearchMaintenanceModeSearchService;
import com.zalvono.maintenance.search.MaintenanceModeSearchService;

/**
 * Module for maintenance mode. You can either use this module or use the {@link BaseMaintenanceModeConfigurationModule} and
 * your configuration Servlet.
 *
 * @see BaseMaintenanceModeConfigurationModule
 */
public abstract class BaseMaintenanceModeModule extends AbstractModule {
  @Override
  protected void configure() {
    // Eager, so the poller's constructor, which schedules the polling job, runs while the injector
    // is built rather than on first lookup.
    bind(MaintenanceModePoller.class).asEagerSingleton();

    bind(MaintenanceModeSearchService.class).to(ElasticsearchMaintenanceModeSearchService.class);
    bind(MaintenanceModeDatabaseService.class).to(JDBCMaintenanceModeDatabaseService.class);
    bind(MaintenanceModeConfigurationService.class).to(DefaultMaintenanceModeConfigurationService.class);
    bind(MaintenanceModeModules.class).to(maintenanceModeModulesType());
    bind(MaintenanceModeWorkflow.class).to(maintenanceModeWorkflowType());
    bindConstant().annotatedWith(VersionSelect.class).to("select version from version");
    // Guice fills the static @Inject members of the JDBC service when the injector is created.
    requestStaticInjection(JDBCMaintenanceModeDatabaseService.class);
  }

  protected abstract Class<? extends MaintenanceModeModules> maintenanceModeModulesType();

  protected abstract Class<? extends MaintenanceModeWorkflow> maintenanceModeWorkflowType();
}
