/*
 * Stand-in for the Prime MVC web framework's Session annotation, which no registry serves: PrimeFilter restores the
 * field from the HTTP session before the action runs and saves it back after.
 */
package org.primeframework.mvc.scope.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Session {
}
