/*
 * Tests the gate and the first workflow stages against one example process shared by the whole
 * class. A static temporary folder serves as its home and begins with no configuration file. The
 * tests change that file in place, so each one deletes it first and the later ones remove what
 * they wrote.
 */
package com.zalvono.example;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.zalvono.example.Example.LICENSE_ID;
import static com.zalvono.example.Example.location;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class WebApplicationTest {
  /**
   * JUnit fills this static field once for the class, before the example starts in it.
   */
  @TempDir
  static Path home;

  static Example example;

  @BeforeAll
  static void start() throws Exception {
    example = new Example(home);
  }

  @AfterAll
  static void stop() throws Exception {
    example.close();
  }

  @Test
  void theGateSendsEveryRequestButTheAllowedPrefixesToTheWorkflow() throws Exception {
    assertEquals("/maintenance-mode-workflow", location(example.get("/")));
    assertEquals("/maintenance-mode-workflow", location(example.get("/orders/12")));
    // The allowed /static prefix passes the gate. This path gets 200.
    assertEquals(200, example.get("/static/app.css").statusCode());
  }

  @Test
  void theWorkflowRedirectsToTheCurrentStage() throws Exception {
    // Without the file, the first stage is the license id.
    Files.deleteIfExists(home.resolve("zalvono.properties"));
    assertEquals("/maintenance-mode-missing-license-id", location(example.get("/maintenance-mode-workflow")));

    Example.configure(home, LICENSE_ID, "database.username=shop");
    // With a license id but no database settings, the workflow asks for the database.
    assertEquals("/maintenance-mode-database-configuration", location(example.get("/maintenance-mode-workflow")));
    String form = example.get("/maintenance-mode-database-configuration").body();
    // The password field is prefilled with 43 characters from letters, digits, underscore and
    // hyphen.
    assertTrue(form.matches("(?s).*name=\"database.password\" value=\"[A-Za-z0-9_-]{43}\".*"), form);
    // The username already in the file is shown in the form.
    assertTrue(form.contains("name=\"database.username\" value=\"shop\""), form);
    assertTrue(form.contains(home.toRealPath().resolve("zalvono.properties").toString()), form);
    Files.delete(home.resolve("zalvono.properties"));
  }

  @Test
  void theLicenseIdPageRefusesAMissingOrUnlicensedId() throws Exception {
    Files.deleteIfExists(home.resolve("zalvono.properties"));
    assertTrue(example.get("/maintenance-mode-missing-license-id").body().contains("name=\"licenseId\""));
    assertTrue(example.post("/maintenance-mode-missing-license-id", "licenseId", "").body().contains("Enter your license id."));
    // The example's validator refuses every license, so even this well-formed id is reported
    // invalid.
    String page = example.post("/maintenance-mode-missing-license-id", "licenseId", "0f4a5a0e-8f7c-4e57-9c0b-3b53c2a1b111").body();
    assertTrue(page.contains("The license id is invalid."), page);
    // A refused id is not written to the configuration file.
    assertFalse(Files.exists(home.resolve("zalvono.properties")));
  }
}
