/*
 * Starts the example as an embedded Jetty server. The maintenance mode listener and a filter over
 * every path sit in front of a one-servlet main application, which answers GET with a plain-text
 * line. The thread that calls main then blocks until the server stops.
 */
package com.zalvono.example;

import com.zalvono.maintenance.servlet.MaintenanceModePrimeFilter;

import java.io.IOException;
import java.util.EnumSet;

import javax.servlet.DispatcherType;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

/**
 * The example web application: an embedded Jetty on the port of the setting example.port (8080), with the maintenance
 * mode listener and filter in front of the smallest main application.
 */
public class ExampleMain {
  public static void main(String[] args) throws Exception {
    ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
    context.addEventListener(new ExampleListener());
    // The filter runs on REQUEST dispatch only, so forwards and includes inside the application do
    // not pass through it again.
    FilterHolder filter = context.addFilter(MaintenanceModePrimeFilter.class, "/*", EnumSet.of(DispatcherType.REQUEST));
    // Requests under /static are let through. The test helper polls /static/started to learn that
    // the server is up, and that works even while other paths are redirected.
    filter.setInitParameter("allowedRequestPrefixes", "/static");
    context.addServlet(new ServletHolder(new HttpServlet() {
      @Override
      protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        response.setContentType("text/plain");
        response.getWriter().println("The main application is running.");
      }
    }), "/");

    // Integer.getInteger reads the system property example.port and falls back to 8080 when it is
    // missing or not a number.
    Server server = new Server(Integer.getInteger("example.port", 8080));
    server.setHandler(context);
    server.start();
    // Blocks the main thread until the server stops.
    server.join();
  }
}
