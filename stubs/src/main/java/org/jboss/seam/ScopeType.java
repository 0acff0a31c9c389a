/*
 * Stand-in for JBoss Seam's org.jboss.seam.ScopeType (how long a Seam component lives), which no
 * registry this project reaches serves. Only the scope that the plug-in names.
 */
package org.jboss.seam;

public enum ScopeType {
	CONVERSATION;
}
