/*
 * Stand-in for the ECM host's annotation org.renterio.common.xmap.annotation.XObject (a class that the
 * host reads an XML element into, named by value), which no registry serves.
 */
package org.renterio.common.xmap.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface XObject {
	String value();
}
