/*
 * Stand-in for the maker's domain library, which no registry serves: a search server. toString gives
 * scheme://host[:port], the text that HttpHost.create accepts.
 */
package com.zalvono.domain;

import java.net.URL;

public class Server {
  public final URL url;

  public Server(URL url) {
    this.url = url;
  }

  @Override
  public String toString() {
    return url.getProtocol() + "://" + url.getHost() + (url.getPort() == -1 ? "" : ":" + url.getPort());
  }
}
