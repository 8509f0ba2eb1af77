/*
 * Supplies the four injector modules that the maintenance mode asks for. Each one combines an
 * anonymous subclass of a base module with the same example bindings from bindExample, so every
 * injector sees one configuration file, one license server URL, one license validator and one
 * search delegate. Settings are read from system properties each time a module is configured, not
 * once per class. Each call returns new Module objects.
 */
package com.zalvono.example;

import com.google.inject.Binder;
import com.google.inject.Module;
import com.google.inject.util.Modules;
import com.zalvono.configuration.ZalvonoConfiguration;
import com.zalvono.license.guice.LicenseServerURL;
import com.zalvono.maintenance.BaseMaintenanceModeConfigurationModule;
import com.zalvono.maintenance.BaseMaintenanceModeModule;
import com.zalvono.maintenance.BaseMaintenanceModeSilentConfigurationModule;
import com.zalvono.maintenance.BaseNonMaintenanceModeModule;
import com.zalvono.maintenance.DefaultMaintenanceModeWorkflow;
import com.zalvono.maintenance.MaintenanceModeModules;
import com.zalvono.maintenance.MaintenanceModeWorkflow;
import com.zalvono.maintenance.config.MaintenanceModeLicenseValidator;
import com.zalvono.maintenance.search.MaintenanceModeSearchDelegate;

import java.nio.file.Path;
import java.util.List;

/**
 * The example's four modules: the maintenance mode's base modules with the example's own bindings. The settings are
 * system properties: example.home (the folder of the configuration file zalvono.properties), example.productPrefix
 * (the prefix of the two search index names) and example.licenseServerURL.
 */
public class ExampleModules implements MaintenanceModeModules {
  /**
   * Reads its three system properties when Guice runs it, so a property set before the injector is
   * built takes effect.
   */
  private static void bindExample(Binder binder) {
    // A relative path, including the default example-home, is resolved against the process's
    // working directory.
    Path home = Path.of(System.getProperty("example.home", "example-home")).toAbsolutePath();
    String prefix = System.getProperty("example.productPrefix", "example");
    // The index names come from the prefix: with example.productPrefix=t123 they are t123_users
    // and t123_events, which are the names the tests check on the search server.
    binder.bind(ZalvonoConfiguration.class).toInstance(new ZalvonoConfiguration(home.resolve("zalvono.properties"), home,
        List.of(prefix + "_users", prefix + "_events")));
    binder.bindConstant().annotatedWith(LicenseServerURL.class).to(System.getProperty("example.licenseServerURL", "http://localhost:9011"));
    // The example has no licence authority, so it accepts no license.
    binder.bind(MaintenanceModeLicenseValidator.class).toInstance(license -> false);
    // Bound to the class rather than an instance, so Guice builds the delegate and injects the
    // ZalvonoConfiguration bound above.
    binder.bind(MaintenanceModeSearchDelegate.class).to(ExampleSearchDelegate.class);
  }

  @Override
  public Module configurationModule() {
    // Modules.combine merges the base module's bindings with the example's bindings into one
    // module.
    return Modules.combine(new BaseMaintenanceModeConfigurationModule() {
      @Override
      protected Class<? extends MaintenanceModeModules> maintenanceModeModulesType() {
        // Each base module is told this class as the modules type, so all four name the same set
        // of modules.
        return ExampleModules.class;
      }

      @Override
      protected Class<? extends MaintenanceModeWorkflow> maintenanceModeWorkflowType() {
        return DefaultMaintenanceModeWorkflow.class;
      }
    }, ExampleModules::bindExample);
  }

  @Override
  public Module mainModule() {
    // Unlike the other three, this base module is given no workflow type.
    return Modules.combine(new BaseNonMaintenanceModeModule() {
      @Override
      protected Class<? extends MaintenanceModeModules> maintenanceModeModulesType() {
        return ExampleModules.class;
      }
    }, ExampleModules::bindExample);
  }

  @Override
  public Module maintenanceModule() {
    return Modules.combine(new BaseMaintenanceModeModule() {
      @Override
      protected Class<? extends MaintenanceModeModules> maintenanceModeModulesType() {
        return ExampleModules.class;
      }

      @Override
      protected Class<? extends MaintenanceModeWorkflow> maintenanceModeWorkflowType() {
        return DefaultMaintenanceModeWorkflow.class;
      }
    }, ExampleModules::bindExample);
  }

  @Override
  public Module silentConfigurationModule() {
    return Modules.combine(new BaseMaintenanceModeSilentConfigurationModule() {
      @Override
      protected Class<? extends MaintenanceModeModules> maintenanceModeModulesType() {
        return ExampleModules.class;
      }

      @Override
      protected Class<? extends MaintenanceModeWorkflow> maintenanceModeWorkflowType() {
        return DefaultMaintenanceModeWorkflow.class;
      }
    }, ExampleModules::bindExample);
  }
}
