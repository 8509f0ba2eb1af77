/*
 * Checks that MaintenanceModePrimeFilter redirects a request to the maintenance mode workflow
 * page. Once the context attribute silentConfigurationFailed is true, it redirects to the silent
 * configuration failed page instead, and both redirects keep the application's context path. The
 * request and response are JDK proxies, so no servlet container is needed.
 */
package com.zalvono.maintenance.servlet;

import com.zalvono.example.Example;
import com.zalvono.example.ExampleModules;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.primeframework.mvc.guice.GuiceBootstrap;
import org.primeframework.mvc.servlet.ServletObjectsHolder;

import static org.junit.jupiter.api.Assertions.assertEquals;

class MaintenanceModePrimeFilterTest {
  @Test
  void theGateRedirectsWithinTheApplicationsContextPath(@TempDir Path home) throws Exception {
    System.setProperty("example.home", home.toString());
    Map<String, Object> attributes = new HashMap<>();
    ServletContext context = Example.servletContext(attributes);
    ServletObjectsHolder.setServletContext(context);
    attributes.put("guiceInjector", GuiceBootstrap.initialize(new ExampleModules().configurationModule()));
    HttpServletRequest request = proxy(HttpServletRequest.class, (proxy, method, arguments) -> switch (method.getName()) {
      case "getRequestURI" -> "/app/orders/7";
      case "getContextPath" -> "/app";
      // Any other call, getServletContext among them, returns the context.
      default -> context;
    });
    List<String> redirects = new ArrayList<>();
    // Each call on the response records its first argument, so the list shows what sendRedirect
    // received.
    HttpServletResponse response = proxy(HttpServletResponse.class, (proxy, method, arguments) -> redirects.add((String) arguments[0]));

    MaintenanceModePrimeFilter filter = new MaintenanceModePrimeFilter();
    // A null chain is enough because both requests are expected to end in a redirect.
    filter.doFilter(request, response, null);
    attributes.put("silentConfigurationFailed", true);
    filter.doFilter(request, response, null);
    // /orders/7 is dropped, and each target keeps only the /app context path.
    assertEquals(List.of("/app/maintenance-mode-workflow", "/app/maintenance-mode-silent-configuration-failed"), redirects);
  }

  private static <T> T proxy(Class<T> type, InvocationHandler handler) {
    return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, handler));
  }
}
