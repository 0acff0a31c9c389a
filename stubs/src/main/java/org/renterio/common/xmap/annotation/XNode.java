/*
 * Stand-in for the ECM host's annotation org.renterio.common.xmap.annotation.XNode (a field that the
 * host fills from the XML child element named by value), which no registry serves.
 */
package org.renterio.common.xmap.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.FIELD, ElementType.METHOD })
public @interface XNode {
	String value();
}
