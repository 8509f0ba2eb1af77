/*
 * Stand-in for the Prime MVC web framework's MessageStore, which no registry serves: holds the messages of the request
 * that the current thread serves, until PrimeFilter clears them at the request's end.
 */
package org.primeframework.mvc.message;

import java.util.ArrayList;
import java.util.List;

import org.primeframework.mvc.message.scope.MessageScope;

public class MessageStore {
  private static final ThreadLocal<List<SimpleMessage>> messages = ThreadLocal.withInitial(ArrayList::new);

  public void add(MessageScope scope, SimpleMessage message) {
    messages.get().add(message);
  }

  public List<SimpleMessage> getCurrentMessages() {
    return messages.get();
  }

  public void clear() {
    messages.remove();
  }
}
