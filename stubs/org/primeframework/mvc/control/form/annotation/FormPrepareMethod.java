/*
 * Stand-in for the Prime MVC web framework's FormPrepareMethod annotation, which no registry serves: PrimeFilter calls
 * these methods before it renders the action's view.
 */
package org.primeframework.mvc.control.form.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface FormPrepareMethod {
}
