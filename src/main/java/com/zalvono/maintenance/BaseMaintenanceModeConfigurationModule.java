/*
 * Guice module base that binds the maintenance-mode search, database and configuration services to
 * their Elasticsearch, JDBC and default implementations. Subclasses choose the concrete modules
 * provider and workflow through the two abstract methods that configure() calls. Unlike
 * BaseMaintenanceModeModule, it starts no poller and requests no static injection.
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
 * Module wires the configuration.
 *
 */
public abstract class BaseMaintenanceModeConfigurationModule extends AbstractModule {

  @Override
  protected void configure() {
    bind(MaintenanceModeModules.class).to(maintenanceModeModulesType());
    bind(MaintenanceModeWorkflow.class).to(maintenanceModeWorkflowType());
    bind(MaintenanceModeSearchService.class).to(ElasticsearchMaintenanceModeSearchService.class);
    // Default JDBC implementation
    bind(MaintenanceModeDatabaseService.class).to(JDBCMaintenanceModeDatabaseService.class);
    bind(MaintenanceModeConfigurationService.class).to(DefaultMaintenanceModeConfigurationService.class);
    // Guice supplies this query text to any injected String annotated with VersionSelect.
    bindConstant().annotatedWith(VersionSelect.class).to("select version from version");
  }

  protected abstract Class<? extends MaintenanceModeModules> maintenanceModeModulesType();

  protected abstract Class<? extends MaintenanceModeWorkflow> maintenanceModeWorkflowType();
}
