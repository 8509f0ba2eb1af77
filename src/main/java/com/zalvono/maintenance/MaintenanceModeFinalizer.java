package com.zalvono.maintenance;

/**
 * Runs when maintenance mode is done, before the main application injector is built. Bind these with a Guice
 * Multibinder.
 */
public interface MaintenanceModeFinalizer {
  /**
   * @throws Exception when the finalizer fails. The failure is logged and does not stop maintenance mode from ending.
   */
  void run() throws Exception;
}
