/*
 * Stand-in for the Prime MVC web framework's MessageScope, which no registry serves.
 */
package org.primeframework.mvc.message.scope;

public enum MessageScope {
  REQUEST
}
