/*
 * Stand-in for JBoss Seam's annotation org.jboss.seam.annotations.Name (the name of a Seam component,
 * by which pages reach it), which no registry this project reaches serves.
 */
package org.jboss.seam.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Name {
	String value();
}
