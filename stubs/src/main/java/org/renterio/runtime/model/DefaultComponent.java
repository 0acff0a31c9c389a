/*
 * Stand-in for the ECM host's runtime class org.renterio.runtime.model.DefaultComponent (the base of
 * a component to which the host hands the contributions of its extension points), which no registry
 * serves.
 */
package org.renterio.runtime.model;

public abstract class DefaultComponent {

	/** pContribution: the object that the contributed XML was read into. */
	public abstract void registerContribution(Object pContribution, String pExtensionPoint, ComponentInstance pContributor);

	public abstract void unregisterContribution(Object pContribution, String pExtensionPoint, ComponentInstance pContributor);
}
