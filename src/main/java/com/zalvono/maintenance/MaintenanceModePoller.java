/*
 * Background job that checks whether the database and search both report ACTIVE while the
 * application is in maintenance mode. The first check runs after five seconds and then every ten.
 * Once both are ACTIVE it calls MaintenanceModeService.done() to start the main application. Each
 * check reads the current injector from the servlet context attribute guiceInjector, so after
 * done() replaces it the workflow comes from the new injector. Checks hold the same class lock as
 * done(), so a check and the injector switch never interleave.
 */
package com.zalvono.maintenance;

import com.google.inject.Inject;
import com.google.inject.Injector;
import com.zalvono.maintenance.db.DatabaseStatus;
import com.zalvono.maintenance.db.MaintenanceModeDatabaseService;
import com.zalvono.maintenance.search.MaintenanceModeSearchService;
import com.zalvono.maintenance.search.SearchStatus;

import java.io.Closeable;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.servlet.ServletContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is a scheduled job that is intended to poll the database and search to determine when maintenance mode can be exited. If it can
 * be exited, it calls the <code>done()</code> method and completes the startup process.
 *
 */
public class MaintenanceModePoller implements Closeable {
  private static final Logger logger = LoggerFactory.getLogger(MaintenanceModePoller.class);

  private final MaintenanceModeService maintenanceModeService;

  private final ScheduledExecutorService scheduledService;

  private final ServletContext servletContext;

  @Inject
  public MaintenanceModePoller(MaintenanceModeService maintenanceModeService, ServletContext servletContext) {
    this.maintenanceModeService = maintenanceModeService;
    this.servletContext = servletContext;
    // A daemon thread, so the pending schedule does not keep the JVM alive at shutdown.
    scheduledService = Executors.newSingleThreadScheduledExecutor(r -> {
      Thread t = new Thread(r, "MaintenanceModeService State Poller");
      t.setDaemon(true);
      return t;
    });

    logger.info("Poller started to Wait for configuration to be completed.");
    // Runs at a fixed rate on a single thread. A check that takes longer than ten seconds delays
    // the next one instead of overlapping it.
    scheduledService.scheduleAtFixedRate(() -> pollForComplete(scheduledService), 5, 10, TimeUnit.SECONDS);
  }

  @Override
  public void close() {
    scheduledService.shutdown();
  }

  private void pollForComplete(ScheduledExecutorService scheduledService) {
    logger.debug("Wake up and check status to see if maintenance mode can be exited.");

    synchronized (MaintenanceModeService.class) {
      Injector injector = (Injector) servletContext.getAttribute("guiceInjector");
      MaintenanceModeWorkflow workflow = injector.getInstance(MaintenanceModeWorkflow.class);
      String stage = workflow.stage();
      // NonMaintenanceModeWorkflow returns null, which means the injector is already the
      // non-maintenance one, so polling ends.
      if (stage == null) {
        scheduledService.shutdownNow();
        return;
      }

      MaintenanceModeDatabaseService databaseService = injector.getInstance(MaintenanceModeDatabaseService.class);
      MaintenanceModeDatabaseService.DatabaseStatusResult dbResult = databaseService.determineDatabaseStatus(null, null, false);

      MaintenanceModeSearchService searchService = injector.getInstance(MaintenanceModeSearchService.class);
      MaintenanceModeSearchService.SearchStatusResult searchResult = searchService.determineSearchStatus(false);

      // Scheduling stops before done() so that no further check runs against the injector being
      // replaced.
      if (dbResult.status == DatabaseStatus.ACTIVE && searchResult.status == SearchStatus.ACTIVE) {
        scheduledService.shutdownNow();
        maintenanceModeService.done();
      }
    }
  }
}
