package com.zalvono.example;

import com.zalvono.configuration.ZalvonoConfiguration;
import com.zalvono.maintenance.db.JDBCMaintenanceModeDatabaseService;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.net.CookieManager;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.ServletContext;

import static org.junit.jupiter.api.Assertions.assertNull;

/**
 * Test helper: the example started as its users start it, java -jar target/maintenance-mode.jar, with a home folder
 * and search index prefix of its own, and an HTTP client that keeps the session and follows no redirect; and the
 * servers that the tests use, from the settings that the README names.
 */
public class Example implements AutoCloseable {
  public static final String LICENSE_ID = "license.id=0f4a5a0e-8f7c-4e57-9c0b-3b53c2a1b111";

  public static final String SEARCH_URL = System.getProperty("search.url", "http://localhost:9200");

  public final Path home;

  public final String prefix = "t" + System.nanoTime();

  private final HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();

  private final int port = freePort();

  private final Process process;

  /**
   * @param environment the environment variables' names and values, in turn.
   */
  public Example(Path home, String... environment) throws Exception {
    this.home = home;
    ProcessBuilder builder = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
        "-Dexample.home=" + home, "-Dexample.port=" + port, "-Dexample.productPrefix=" + prefix, "-jar", System.getProperty("example.jar"));
    for (int i = 0; i < environment.length; i += 2) {
      builder.environment().put(environment[i], environment[i + 1]);
    }
    process = builder.redirectErrorStream(true).redirectOutput(home.resolve("example.log").toFile()).start();
    for (int i = 0; i < 900 && process.isAlive(); i++) {
      try {
        get("/static/started");
        return;
      } catch (IOException e) {
        Thread.sleep(100);
      }
    }
    throw new IllegalStateException("The example did not start: " + Files.readString(home.resolve("example.log")));
  }

  public static void configure(Path home, String... lines) throws IOException {
    Files.writeString(home.resolve("zalvono.properties"), String.join("\n", lines) + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
  }

  /**
   * Writes the settings of a new database of the type into the configuration file and creates it with the module's
   * own service, as the database configuration page does.
   *
   * @return the name of the database and of its user.
   */
  public static String createDatabase(Path home, String type) throws IOException {
    String name = unique("mm");
    String url = jdbcURL(type, name);
    configure(home, "database.url=" + url, "database.username=" + name, "database.password=secret");
    var service = new JDBCMaintenanceModeDatabaseService(configuration(home, "unused"), "select version from version");
    String[] root = root(type);
    assertNull(service.createDatabase(root[0], root[1]));
    assertNull(service.createOrdinaryUser(root[0], root[1]));
    assertNull(service.grantOrdinaryUser(root[0], root[1]));
    assertNull(service.createSchema());
    return name;
  }

  public static ZalvonoConfiguration configuration(Path home, String prefix) {
    return new ZalvonoConfiguration(home.resolve("zalvono.properties"), home, List.of(prefix + "_users", prefix + "_events"));
  }

  /**
   * @return a servlet context that holds only attributes, in the map.
   */
  public static ServletContext servletContext(Map<String, Object> attributes) {
    return (ServletContext) Proxy.newProxyInstance(ServletContext.class.getClassLoader(), new Class<?>[]{ServletContext.class},
        (proxy, method, arguments) -> method.getName().equals("setAttribute") ? attributes.put((String) arguments[0], arguments[1]) : attributes.get(arguments[0]));
  }

  public static int freePort() {
    try (ServerSocket socket = new ServerSocket(0)) {
      return socket.getLocalPort();
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
  }

  public static String jdbcURL(String type, String database) {
    String server = System.getProperty(type + ".host", "127.0.0.1") + ":" + System.getProperty(type + ".port", type.equals("mysql") ? "3306" : "5432");
    return "jdbc:" + type + "://" + server + "/" + database + (type.equals("mysql") ? "?serverTimezone=UTC&useSSL=false&allowPublicKeyRetrieval=true" : "");
  }

  /**
   * @return the first column of the first row, or null; or runs the statements when there is more than one.
   */
  public static String sql(String url, String username, String password, String... statements) throws SQLException {
    try (Connection connection = DriverManager.getConnection(url, username, password); Statement statement = connection.createStatement()) {
      for (int i = 0; i < statements.length - 1; i++) {
        statement.execute(statements[i]);
      }
      if (!statement.execute(statements[statements.length - 1])) {
        return null;
      }
      try (ResultSet resultSet = statement.getResultSet()) {
        return resultSet.next() ? resultSet.getString(1) : null;
      }
    }
  }

  /**
   * @return the root login of the database type: username and password.
   */
  public static String[] root(String type) {
    return new String[]{System.getProperty(type + ".rootUser", type.equals("mysql") ? "root" : "postgres"),
        System.getProperty(type + ".rootPassword", type.equals("mysql") ? "root" : "postgres")};
  }

  /**
   * Sends the request for the index to the search server.
   *
   * @return the status code.
   */
  public static int search(String method, String index) throws IOException, InterruptedException {
    HttpRequest request = HttpRequest.newBuilder(URI.create(SEARCH_URL + "/" + index)).method(method, HttpRequest.BodyPublishers.noBody()).build();
    return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.discarding()).statusCode();
  }

  public static String unique(String base) {
    return base + System.nanoTime() % 1_000_000_000L;
  }

  @Override
  public void close() throws InterruptedException {
    process.destroy();
    process.waitFor();
  }

  public HttpResponse<String> get(String path) throws IOException, InterruptedException {
    return client.send(HttpRequest.newBuilder(URI.create("http://localhost:" + port + path)).build(), HttpResponse.BodyHandlers.ofString());
  }

  /**
   * @return the path that the response redirects to, or null when it does not redirect.
   */
  public static String location(HttpResponse<String> response) {
    return response.headers().firstValue("Location").map(location -> URI.create(location).getPath()).orElse(null);
  }

  /**
   * @param form the form fields' names and values, in turn.
   */
  public HttpResponse<String> post(String path, String... form) throws IOException, InterruptedException {
    StringBuilder body = new StringBuilder();
    for (int i = 0; i < form.length; i += 2) {
      body.append(i == 0 ? "" : "&").append(form[i]).append('=').append(URLEncoder.encode(form[i + 1], StandardCharsets.UTF_8));
    }
    return client.send(HttpRequest.newBuilder(URI.create("http://localhost:" + port + path))
        .header("Content-Type", "application/x-www-form-urlencoded")
        .POST(HttpRequest.BodyPublishers.ofString(body.toString())).build(), HttpResponse.BodyHandlers.ofString());
  }

  public Properties settings() throws IOException {
    Properties settings = new Properties();
    try (InputStream in = Files.newInputStream(home.resolve("zalvono.properties"))) {
      settings.load(in);
    }
    return settings;
  }
}
