/*
 * Stand-in for the Prime MVC web framework's SimpleMessage, which no registry serves: a message that a view shows.
 */
package org.primeframework.mvc.message;

public class SimpleMessage {
  public final String code;

  public final String message;

  public final MessageType type;

  public SimpleMessage(MessageType type, String code, String message) {
    this.type = type;
    this.code = code;
    this.message = message;
  }

  @Override
  public String toString() {
    return message;
  }
}
