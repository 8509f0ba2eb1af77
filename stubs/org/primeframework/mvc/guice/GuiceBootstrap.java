/*
 * Stand-in for the Prime MVC web framework's GuiceBootstrap, which no registry serves: creates the injector from the
 * given modules and the framework's own bindings.
 */
package org.primeframework.mvc.guice;

import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Module;
import com.google.inject.Provider;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletContext;

import org.primeframework.mvc.message.MessageStore;
import org.primeframework.mvc.message.l10n.MessageProvider;
import org.primeframework.mvc.servlet.ServletObjectsHolder;

public class GuiceBootstrap {
  public static Injector initialize(Module... modules) {
    List<Module> all = new ArrayList<>(List.of(modules));
    all.add(binder -> {
      binder.bind(ServletContext.class).toProvider((Provider<ServletContext>) ServletObjectsHolder::getServletContext);
      binder.bind(MessageStore.class);
      binder.bind(MessageProvider.class);
    });
    return Guice.createInjector(all);
  }
}
