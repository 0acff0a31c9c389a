/*
 * Stand-in for JBoss Seam's annotation org.jboss.seam.annotations.In (a field that Seam fills with the
 * component of the same name, made first when create is true), which no registry this project
 * reaches serves.
 */
package org.jboss.seam.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.FIELD, ElementType.METHOD })
public @interface In {
	// Only create; Seam's @In also has value, required and scope.
	boolean create() default false;
}
