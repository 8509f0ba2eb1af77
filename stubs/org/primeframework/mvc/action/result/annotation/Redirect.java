/*
 * Stand-in for the Prime MVC web framework's Redirect annotation, which no registry serves: the URI that PrimeFilter
 * redirects to when the action returns the code; ${field} is filled from the action.
 */
package org.primeframework.mvc.action.result.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Repeatable(Redirect.List.class)
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Redirect {
  String code() default "success";

  String uri();

  @Retention(RetentionPolicy.RUNTIME)
  @Target(ElementType.TYPE)
  @interface List {
    Redirect[] value();
  }
}
