/*
 * Stand-in for the Prime MVC web framework's Action annotation, which no registry serves: marks the class that
 * PrimeFilter creates for the URI made of its name.
 */
package org.primeframework.mvc.action.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Action {
  boolean overridable() default false;
}
