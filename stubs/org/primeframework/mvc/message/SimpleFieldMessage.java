/*
 * Stand-in for the Prime MVC web framework's SimpleFieldMessage, which no registry serves: a message about one form
 * field.
 */
package org.primeframework.mvc.message;

public class SimpleFieldMessage extends SimpleMessage {
  public final String field;

  public SimpleFieldMessage(MessageType type, String field, String code, String message) {
    super(type, code, message);
    this.field = field;
  }
}
