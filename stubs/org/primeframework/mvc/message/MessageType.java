/*
 * Stand-in for the Prime MVC web framework's MessageType, which no registry serves.
 */
package org.primeframework.mvc.message;

public enum MessageType {
  ERROR
}
