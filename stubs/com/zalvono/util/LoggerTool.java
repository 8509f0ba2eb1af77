/*
 * Stand-in for the maker's utility library, which no registry serves.
 */
package com.zalvono.util;

import org.slf4j.Logger;

public class LoggerTool {
  /**
   * Logs the message at INFO, framed in a box of stars so that it stands out.
   */
  public static void logPrettyInfoMessage(Logger logger, String message) {
    String border = "*".repeat(message.length() + 8);
    logger.info("\n\n" + border + "\n*   " + message + "   *\n" + border + "\n");
  }
}
