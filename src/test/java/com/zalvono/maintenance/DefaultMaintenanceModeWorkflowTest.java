/*
 * Builds the maintenance injector in this JVM, with the example's bindings and services that stand
 * for a bundle without a database or search. It checks that the default workflow's stage goes from
 * the license page straight to done once a license id is in the file.
 */
package com.zalvono.maintenance;

import com.google.inject.Injector;
import com.google.inject.util.Modules;
import com.zalvono.example.Example;
import com.zalvono.example.ExampleModules;
import com.zalvono.maintenance.db.MaintenanceModeDatabaseService;
import com.zalvono.maintenance.db.NonMaintenanceModeDatabaseService;
import com.zalvono.maintenance.search.MaintenanceModeSearchService;
import com.zalvono.maintenance.search.NonMaintenanceModeSearchService;

import java.nio.file.Path;
import java.util.HashMap;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.primeframework.mvc.guice.GuiceBootstrap;
import org.primeframework.mvc.servlet.ServletObjectsHolder;

import static org.junit.jupiter.api.Assertions.assertEquals;

class DefaultMaintenanceModeWorkflowTest {
  @Test
  void aBundleWithoutDatabaseAndSearchGoesFromTheLicenseIdToTheDoneStage(@TempDir Path home) throws Exception {
    // bindExample reads this property when the injector is built, so it must be set first. It
    // stays set for the rest of the JVM.
    System.setProperty("example.home", home.toString());
    // A proxy servlet context that only stores and returns attributes in the map.
    ServletObjectsHolder.setServletContext(Example.servletContext(new HashMap<>()));
    // Modules.override replaces the database and search service bindings of the maintenance module
    // with the Non... services.
    Injector injector = GuiceBootstrap.initialize(Modules.override(new ExampleModules().maintenanceModule()).with(binder -> {
      binder.bind(MaintenanceModeDatabaseService.class).to(NonMaintenanceModeDatabaseService.class);
      binder.bind(MaintenanceModeSearchService.class).to(NonMaintenanceModeSearchService.class);
    }));
    // The poller is fetched and closed at once, so only the calls below move the workflow.
    injector.getInstance(MaintenanceModePoller.class).close();

    MaintenanceModeWorkflow workflow = injector.getInstance(MaintenanceModeWorkflow.class);
    assertEquals("/maintenance-mode-missing-license-id", workflow.stage());
    Example.configure(home, Example.LICENSE_ID);
    // The same workflow instance reads the new file. Adding the license id alone is enough to
    // reach the done stage.
    assertEquals("/maintenance-mode-done", workflow.stage());
  }
}
