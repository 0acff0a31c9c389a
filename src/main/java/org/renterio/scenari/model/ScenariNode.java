package org.renterio.scenari.model;

import java.util.List;
import java.util.Map;

import org.renterio.ecm.core.api.DocumentModel;

/**
 * Common contract of spaces and items stored as Renterio documents; most accessors read the document
 * and so may throw.
 */
public interface ScenariNode{

	/**
	 * Where a version node comes from; live nodes are not described by this value.
	 */
	public enum VersionOrigin{
		master, slave, history;
	}
	
	
	String getId();

	String getPath();

	String getName();

	String getTitle() throws Exception;

	boolean isVisible() throws Exception;

	/**
	 * Modification time as a long; setTimestamp returns a long rather than void.
	 */
	long getTimestamp() throws Exception;

	/**
	 * just like a return user_jdoe || external_jdoe
	 */
	String getModificationUser() throws Exception;

	/**
	 * Renterio specific implementation detail
	 * 
	 * @return
	 */
	DocumentModel getDocumentModel();

	void setTitle(String title) throws Exception;

	long setTimestamp(long timestamp) throws Exception;

	void save() throws Exception;

	void remove() throws Exception;
	
	
	//////////////////////////////////////////
	//VERSIONING LOCAL AND NET
	//////////////////////////////////////////

	boolean isVersion() throws Exception;

	/**
	 * Get ScId
	 * @return
	 * @throws Exception
	 */
	String getLiveId() throws Exception;

	/**
	 * Links stored on this node; setLinks below must be called on the live node.
	 */
	List<ScenariLink> getLinks() throws Exception;
	/**
	 * Must be applied on Live Node
	 * @return
	 * @throws Exception
	 */

	void setLinks(List<ScenariLink> links) throws Exception;

	/**
	 * Version accessors are meaningful only when isVersion returns true.
	 */
	String getVersionLabel() throws Exception;

	String getVersionComment() throws Exception;

	long getVersionTimestamp() throws Exception;

	VersionOrigin getVersionOrigin() throws Exception;

	List<ScenariItem> getNetVersions() throws Exception;

	/**
	 * Creates a network version with the given label; metaData entries are stored alongside it.
	 */
	void createNetVersion(String label, Map<String, Object> metaData) throws Exception;

	/**
	 * Restores this node's content as the current state.
	 */
	void restoreNode() throws Exception;


}
