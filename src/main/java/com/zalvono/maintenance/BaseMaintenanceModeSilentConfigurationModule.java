/*
 * Extends the maintenance module with silent configuration. It binds the workflow that runs
 * configuration tasks without user input and the list of tasks it runs, database first and then
 * search. Its configure() replaces the parent's without calling it, so it repeats the service
 * bindings and does not bind the poller.
 */
package com.zalvono.maintenance;

import com.google.inject.TypeLiteral;
import com.zalvono.maintenance.config.DefaultMaintenanceModeConfigurationService;
import com.zalvono.maintenance.config.MaintenanceModeConfigurationService;
import com.zalvono.maintenance.db.DatabaseSilentConfigurationWorkflowTask;
import com.zalvono.maintenance.db.JDBCMaintenanceModeDatabaseService;
import com.zalvono.maintenance.db.MaintenanceModeDatabaseService;
import com.zalvono.maintenance.db.VersionSelect;
import com.zalvono.maintenance.search.ElasticsearchMaintenanceModeSearchService;
import com.zalvono.maintenance.search.ElasticsearchSilentConfigurationWorkflowTask;
import com.zalvono.maintenance.search.MaintenanceModeSearchService;

import java.util.Arrays;
import java.util.List;

/**
 * Extension of the BaseMaintenanceModeModule to support silent configurations but must be explicitly configured for usage.
 *
 */
public abstract class BaseMaintenanceModeSilentConfigurationModule extends BaseMaintenanceModeModule {
  /**
   * Binds the task list as one fixed instance, and list order is run order. The default workflow
   * stops at the first failure, so the search task is skipped when the database task fails.
   * Subclasses may override this method to supply other tasks.
   */
  protected void bindSilentConfigurationWorkflowTasks() {
    bind(new TypeLiteral<List<MaintenanceModeSilentConfigurationWorkflowTask>>() {
    }).toInstance(Arrays.asList(
        new DatabaseSilentConfigurationWorkflowTask(),
        new ElasticsearchSilentConfigurationWorkflowTask()
        // Add your new tasks here
    ));
  }

  @Override
  protected void configure() {
    bind(MaintenanceModeSearchService.class).to(ElasticsearchMaintenanceModeSearchService.class);
    bind(MaintenanceModeDatabaseService.class).to(JDBCMaintenanceModeDatabaseService.class);
    bind(MaintenanceModeConfigurationService.class).to(DefaultMaintenanceModeConfigurationService.class);
    bind(MaintenanceModeModules.class).to(maintenanceModeModulesType());
    bind(MaintenanceModeWorkflow.class).to(maintenanceModeWorkflowType());
    bindConstant().annotatedWith(VersionSelect.class).to("select version from version");
    requestStaticInjection(JDBCMaintenanceModeDatabaseService.class);
    bind(MaintenanceModeSilentConfigurationWorkflow.class).to(maintenanceModeSilentConfigurationWorkflowType());
    bindSilentConfigurationWorkflowTasks();
  }

  /**
   * Subclasses override this to supply a different silent workflow; configure() binds whatever
   * class it returns.
   */
  protected Class<? extends MaintenanceModeSilentConfigurationWorkflow> maintenanceModeSilentConfigurationWorkflowType() {
    return DefaultMaintenanceModeSilentConfigurationWorkflow.class;
  }
}
