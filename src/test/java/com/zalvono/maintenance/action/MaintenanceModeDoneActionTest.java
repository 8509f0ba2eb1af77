/*
 * Checks the retry path of the done page. The action gets the NonMaintenanceMode database and
 * search services and modules whose main module always fails. The first get() returns "input" and
 * leaves a start-up attempt running in maintenanceModeDoneFuture. Once that future finishes, the
 * second get() returns "input" again, sets failure, posts the Guice error as a message and clears
 * the future, so that a reload starts a new attempt.
 */
package com.zalvono.maintenance.action;

import com.google.inject.Module;
import com.google.inject.util.Modules;
import com.zalvono.example.Example;
import com.zalvono.example.ExampleModules;
import com.zalvono.maintenance.MaintenanceModeModules;
import com.zalvono.maintenance.db.MaintenanceModeDatabaseService;
import com.zalvono.maintenance.db.NonMaintenanceModeDatabaseService;
import com.zalvono.maintenance.search.MaintenanceModeSearchService;
import com.zalvono.maintenance.search.NonMaintenanceModeSearchService;

import java.nio.file.Path;
import java.util.HashMap;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.primeframework.mvc.guice.GuiceBootstrap;
import org.primeframework.mvc.message.MessageStore;
import org.primeframework.mvc.servlet.ServletObjectsHolder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MaintenanceModeDoneActionTest {
  @Test
  void theDonePageShowsAMainApplicationThatFailsToStartAndTriesAgainOnReload(@TempDir Path home) throws Exception {
    System.setProperty("example.home", home.toString());
    Example.configure(home, Example.LICENSE_ID);
    ServletObjectsHolder.setServletContext(Example.servletContext(new HashMap<>()));
    MaintenanceModeDoneAction action = GuiceBootstrap.initialize(Modules.override(new ExampleModules().configurationModule()).with(binder -> {
      binder.bind(MaintenanceModeDatabaseService.class).to(NonMaintenanceModeDatabaseService.class);
      binder.bind(MaintenanceModeSearchService.class).to(NonMaintenanceModeSearchService.class);
      binder.bind(MaintenanceModeModules.class).toInstance(new ExampleModules() {
        @Override
        public Module mainModule() {
          // Binder.addError makes Guice refuse to create an injector from this module, and this
          // text appears among the reported errors.
          return main -> main.addError("The main module is broken.");
        }
      });
    })).getInstance(MaintenanceModeDoneAction.class);

    // The MessageStore here keeps messages in a static ThreadLocal, so this new instance reads
    // what the action added on this thread. clear() at the end keeps them from leaking into later
    // tests on the same thread.
    MessageStore messageStore = new MessageStore();
    assertEquals("input", action.get());
    while (!action.maintenanceModeDoneFuture.isDone()) {
      Thread.sleep(20);
    }
    assertEquals("input", action.get());
    assertTrue(action.failure);
    assertTrue(messageStore.getCurrentMessages().get(0).message.contains("The main module is broken."));
    assertNull(action.maintenanceModeDoneFuture);
    messageStore.clear();
  }
}
