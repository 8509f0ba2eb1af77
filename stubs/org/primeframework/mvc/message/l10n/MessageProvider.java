/*
 * Stand-in for the Prime MVC web framework's MessageProvider, which no registry serves: looks the code up in the
 * "messages" bundle and formats the values into it. A code with no message throws MissingResourceException.
 */
package org.primeframework.mvc.message.l10n;

import java.text.MessageFormat;
import java.util.ResourceBundle;

public class MessageProvider {
  public String getMessage(String code, Object... values) {
    return MessageFormat.format(ResourceBundle.getBundle("messages").getString(code), values);
  }
}
