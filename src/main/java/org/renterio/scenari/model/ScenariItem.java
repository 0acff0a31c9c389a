package org.renterio.scenari.model;

import java.util.List;

import org.renterio.ecm.core.api.Blob;

/**
 * An ScItem is a sub-element of a workspace.
 */
public interface ScenariItem extends ScenariNode {

	/**
	 * Result of getResourceStatus: NONE for anything not stored as a file or a declared folder,
	 * including intermediate folders.
	 */
	public enum ResourceStatus {
		NONE, FILE, FOLDER;
	}

	/**
	 * An empty resource path addresses the single resource of a mono-resource item, so "" is a
	 * valid key and never means "missing".
	 */
	public static final String PATH_MONORESOURCE="";
	
	/**
	 * The available resources paths.
	 * @return available resources paths
	 */
	List<String> getResourcePaths() throws Exception;

	/**
	 * ResourcePath can be of form <br>
	 * - path/to/fic_1.xml <br>
	 * - xxx/yyyy/mano.new <br>
	 * - ""  (can be tested with PATH_MONORESOURCE)<br>
	 *  <br>
	 * This function returns NONE  for all inexistants resource or intermediate folder ( """ or "/this/gives/none.txt") but also for petelu/.. <br>
	 * This fonction returns FOLDER only for "pachtés" folder 
	 * @param resourcePath
	 * @return
	 */
	ResourceStatus getResourceStatus(String resourcePath) throws Exception;
	
	/**
	 * Getter for a given resourcePath
	 * Resource path can be an empty string, to serve mono-resource item
	 * @param resourcePath
	 * @return
	 * 
	 */
	Blob getResource(String resourcePath) throws Exception;

	/**
	 * Return a list of file childs paths for a single folder path. Do not resolve recursive
	 * @param folderPath
	 * @return List of their paths or empty list or folder does not exists
	 * @throws Exception
	 */
	List<String> getChildrenResourcePaths(String folderPath) throws Exception;
	
	/**
	 * Setter (store) for a given resourcePath.
	 * @param resourcePath
	 * @param resource
	 * @throws Exception
	 */
	void setResource(String resourcePath, Blob resource) throws Exception;
	
	/**
	 * delete file or normal folder recursive<br>
	 * does nothing if not exists
	 * @param resourcePath 
	 * @return false if "/default/" try<br>
	 *         true for all other case
	 * @throws Exception
	 */
	boolean deleteResource(String resourcePath) throws Exception;

	/**
	 * Set ScItem main content and child files as those from the given ScItem
	 * @param toCopy
	 * @throws Exception 
	 */
	void copyContentFrom(ScenariItem toCopy) throws Exception;

	/**
	 * Throws exception if doc not exists
	 * @return
	 * @throws Exception 
	 */
	List<ScenariItem> getHistory() throws Exception;

}
