package org.renterio.scenari.service;

import java.util.List;

import org.renterio.ecm.core.api.CoreSession;
import org.renterio.ecm.core.api.DocumentModel;
import org.renterio.scenari.model.ScenariNode;
import org.renterio.scenari.model.ScenariSpace;
import org.renterio.scenari.model.ScenariWorkspace;

/**
 * Extends Renterio CoreSession with scenari specific operations
 */
public interface ScenariStorageService {
	
	
	/**
	 * @param session
	 * @return
	 * @throws Exception
	 */
	List<ScenariWorkspace> listWorkspaces(CoreSession session) throws Exception;
	
	/**
	 * Get ScNode by id.
	 * 
	 * If returnLive is true :<br>
	 * - the related ScLiveNode is returned
	 * - can throw a ReenterException if id is already opened in live mode for another session
	 * 
	 * If returnLive is false :<br>
	 *   - if id is a Live Node. Then look for a corresponding version. If it is not found. Then undefined behavior<br>
	 *   - if id is not a Live Node. Then will return a VersionScItem
	 * @param id
	 * @param returnLive if true get live version
	 * @return
	 * @throws Exception
	 */
	ScenariNode getNodeById(CoreSession session, String id, Boolean returnLive) throws Exception;
	
	/**
	 * This service method will return an error if  <code>idOfVersion</code>  is not a DublinCoreMetadata with entries :
	 * <ul>
	 * <li>nxscenari:isVersion =true
	 * <li>nxscenari:originId = originId
	 * <li>nxscenari:n-th = n
	 * </ul>
	 * If returned version have the requested <code>label</code> then the requested version is considered has being retrieved.
	 * If not, the service will try to find the requested version in the history from latest to oldest. 
	 * If that fails the service will return an error
	 * 
	 * If <code>label</code> is null or empty string. Then it is equivalent to calling <code>getNodeById(session, idOfVersion, false)</code>
	 * @param session
	 * @param idOfVersion
	 * @param label
	 * @return
	 * @throws Exception
	 */
	ScenariNode getVersionNodeById(CoreSession session, String idOfVersion, String label) throws Exception;
	
	
	/**
	 * Get ScNode from DocumentModel.
	 * @param doc
	 * @return
	 * @throws Exception
	 */
	ScenariNode getNode(DocumentModel doc) throws Exception;
	
	/**
	 * Get path for id.  
	 * @param id
	 * @return
	 * @throws Exception
	 */
	String getPathForId(CoreSession session, String id) throws Exception;
	
	/**
	 * Get id for path and <br>
	 * @param mustBeLive is true throw error if idLive is not full fill
	 * @return
	 * @throws Exception
	 */
	String getIdForPath(CoreSession session, String path, boolean mustBeLive) throws Exception;
	
	/**
	 * Get ScNode for path.
	 * @param path
	 * @return
	 * @throws Exception
	 */
	ScenariNode getNodeByPath(CoreSession session, String path) throws Exception;
	
	/**
	 * Create ScWspRoot with unique title and path based on this title.
	 * @param title
	 * @return
	 * @throws Exception
	 */
	ScenariWorkspace createWorkspace(CoreSession session, String title) throws Exception;

	/**
	 * Create ScWspRoot with unique title and path based on this title and unique code within workspace.
	 * @param title
	 * @param wspCode if null will be uuid.
	 * @return
	 * @throws Exception
	 */
	ScenariWorkspace createWorkspace(CoreSession session, String title, String wspCode) throws Exception;

	/**
	 * Register a call back for notification of Renterio Core Event coming from a specific user.
	 * Can be called conccurently
	 * @param cb
	 */
	void registerCallback(ScenariCallBack cb);
	

	/**
	 * Every session opened here is to be given back through closeRepositorySession.
	 */
	CoreSession openRepositorySession(String repositoryName) throws Exception;
	
	/**
	 * Closes a session obtained from openRepositorySession.
	 */
	void closeRepositorySession(CoreSession session)throws Exception;
	
	/**
	 * Get the root wsp of node. Live if node is live, version if version.
	 * @param node
	 * @return
	 */
	ScenariWorkspace getNodeOwnerWorkspace(CoreSession session, ScenariNode node) throws Exception;
	
	/**
	 * 
	 * @param nodeToMove
	 * @param futureParent
	 * @param newName
	 * @return
	 * @throws Exception
	 */
	ScenariNode move(CoreSession session, ScenariNode nodeToMove, ScenariSpace futureParent, String newName) throws Exception;
	
	/**
	 * Get pointer node direct and indirect on an ScId
	 * @param id
	 * @return
	 */
	List<ScenariNode> getPointerNodes(CoreSession session, String id) throws Exception;
	
}
