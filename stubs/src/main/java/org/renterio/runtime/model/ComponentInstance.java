/*
 * Stand-in for the ECM host's runtime type org.renterio.runtime.model.ComponentInstance (a component
 * that contributes configuration to another), which no registry serves. The plug-in uses it as a
 * type only.
 */
package org.renterio.runtime.model;

public interface ComponentInstance {
}
