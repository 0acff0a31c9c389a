/*
 * Stand-in for JBoss Seam's annotation org.jboss.seam.annotations.Scope (how long a Seam component
 * lives), which no registry this project reaches serves.
 */
package org.jboss.seam.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.jboss.seam.ScopeType;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Scope {
	ScopeType value();
}
