/*
 * Moves ElasticsearchMaintenanceModeSearchService through its search statuses by rewriting
 * search.servers between calls. The cases are: no setting or a bad entry, a server that refuses
 * connections, one that answers 503, and finally a running server, where the missing index is
 * created and the status becomes ACTIVE.
 */
package com.zalvono.maintenance.search;

import com.sun.net.httpserver.HttpServer;
import com.zalvono.example.Example;
import com.zalvono.example.ExampleSearchDelegate;

import java.net.InetSocketAddress;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ElasticsearchMaintenanceModeSearchServiceTest {
  @Test
  void determinesTheStatusOfTheServersAndIndexes(@TempDir Path home) throws Exception {
    var configuration = Example.configuration(home, Example.unique("s"));
    var service = new ElasticsearchMaintenanceModeSearchService(configuration, new ExampleSearchDelegate(configuration));
    assertEquals(SearchStatus.BAD_CONFIGURATION, service.determineSearchStatus(false).status);
    Example.configure(home, "search.servers=" + Example.SEARCH_URL + ", search:9200");
    // The first entry is good, but the second, search:9200, is not an http URL, so the whole list
    // is still BAD_CONFIGURATION.
    assertEquals(SearchStatus.BAD_CONFIGURATION, service.determineSearchStatus(false).status);

    String down = "http://localhost:" + Example.freePort();
    Example.configure(home, "search.servers=" + Example.SEARCH_URL + ", " + down);
    MaintenanceModeSearchService.SearchStatusResult result = service.determineSearchStatus(false);
    assertEquals(SearchStatus.SERVER_DOWN, result.status);
    // With several servers listed, SERVER_DOWN names the unreachable one in errorMessage.
    assertEquals(down, result.errorMessage);
    Example.configure(home, "search.servers=" + down);
    result = service.initializeIndex();
    assertEquals(SearchStatus.INDEX_CREATE_FAILED, result.status);
    // initializeIndex puts the underlying connection failure, with its Connection refused text,
    // into errorMessage.
    assertTrue(result.errorMessage.contains("Connection refused"), result.errorMessage);

    // Port 0 lets the system pick a free port. Every request gets 503 with no body, which counts
    // as SERVER_NOT_RUNNING rather than SERVER_DOWN.
    HttpServer unavailable = HttpServer.create(new InetSocketAddress(0), 0);
    unavailable.createContext("/", exchange -> exchange.sendResponseHeaders(503, -1));
    unavailable.start();
    Example.configure(home, "search.servers=http://localhost:" + unavailable.getAddress().getPort());
    assertEquals(SearchStatus.SERVER_NOT_RUNNING, service.determineSearchStatus(false).status);
    unavailable.stop(0);

    Example.configure(home, "search.servers=" + Example.SEARCH_URL);
    assertEquals(SearchStatus.MISSING_INDEX, service.determineSearchStatus(false).status);
    assertEquals(SearchStatus.ACTIVE, service.initializeIndex().status);
    assertEquals(SearchStatus.ACTIVE, service.determineSearchStatus(false).status);
  }
}
