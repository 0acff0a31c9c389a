package org.renterio.scenari.model;

import java.util.List;

/**
 * Container node; children may be sub-spaces or items, and trashed children are listed apart from
 * live ones.
 */
public interface ScenariSpace extends ScenariNode{
	
	/**
	 * Get children nodes
	 * @return
	 * @throws Exception
	 */
	List<ScenariNode> getChildren() throws Exception;

	/**
	 * Get children names
	 * @return
	 * @throws Exception
	 */
	List<String> getChildrenNames() throws Exception;
	
	/**
	 * Get trashed children nodes
	 * @return
	 * @throws Exception
	 */
	List<ScenariNode> getTrashedChildren() throws Exception;

	/**
	 * Create child space
	 * @param name
	 * @return
	 * @throws Exception
	 */
	ScenariSpace createSubSpace(String name) throws Exception;

	/**
	 * Create child item
	 * @param name
	 * @return
	 * @throws Exception
	 */
	ScenariItem createItem(String name) throws Exception;

}
