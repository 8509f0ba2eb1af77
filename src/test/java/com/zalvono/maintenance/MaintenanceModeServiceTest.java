/*
 * Checks that done() on MaintenanceModeService runs every bound MaintenanceModeFinalizer, keeps
 * going after one of them throws, and only afterwards puts a working main injector into the
 * servlet context attribute guiceInjector. The finalizers report to the test through shared state:
 * the attributes map and the injectorsSeen list.
 */
package com.zalvono.maintenance;

import com.google.inject.Injector;
import com.google.inject.multibindings.Multibinder;
import com.zalvono.example.Example;
import com.zalvono.example.ExampleModules;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.primeframework.mvc.guice.GuiceBootstrap;
import org.primeframework.mvc.servlet.ServletObjectsHolder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class MaintenanceModeServiceTest {
  @Test
  void doneRunsEveryFinalizerThenBuildsTheMainInjector(@TempDir Path home) {
    System.setProperty("example.home", home.toString());
    Map<String, Object> attributes = new HashMap<>();
    // The GuiceBootstrap used here binds ServletContext to ServletObjectsHolder, a static holder,
    // so the holder is set before the injector is built.
    ServletObjectsHolder.setServletContext(Example.servletContext(attributes));
    List<Object> injectorsSeen = new ArrayList<>();
    Injector injector = GuiceBootstrap.initialize(new ExampleModules().configurationModule(), binder -> {
      Multibinder<MaintenanceModeFinalizer> finalizers = Multibinder.newSetBinder(binder, MaintenanceModeFinalizer.class);
      finalizers.addBinding().toInstance(() -> {
        throw new IllegalStateException("A failing finalizer");
      });
      finalizers.addBinding().toInstance(() -> injectorsSeen.add(attributes.get("guiceInjector")));
    });

    injector.getInstance(MaintenanceModeService.class).done();
    assertEquals(1, injectorsSeen.size());
    // Null shows that the recording finalizer ran while guiceInjector was still unset, that is,
    // before done() built the main injector.
    assertNull(injectorsSeen.get(0));
    assertNull(((Injector) attributes.get("guiceInjector")).getInstance(MaintenanceModeWorkflow.class).stage());
  }
}
