package com.velvevo.m.bdp.item;

import com.velvevo.m.bdp.itemcontent.IHContentAccess;
import com.velvevo.m.bdp.itemtype.IHItemType;
import com.velvevo.m.co.univers.IWUnivers;

import java.util.List;

/**
 * Repository-level access: the workspaces of the repository, the access to the content of their
 * items and the watch of their updates.
 */
public interface IHRepository {

	public static final String SPACE_ADMIN = "system";

	public static final String CODE_SS_OF_SS = "root.ss.xml";

	public static final String ATTR_REF_NAME_SSPARENT = "parent";

	public static final String ATTR_STRING_NAME_FORMAT = "format";


	/**
	 * Le workspace de ce code, null s'il n'existe pas.
	 * @param pForceToLoad true pour le charger s'il ne l'est pas encore.
	 */
	public IHWorkspace hGetWorkspace(String pCode, boolean pForceToLoad) throws Exception;

	/** Le wsp de ce code (voir eu.velvevo.wsp.repos.IRepository.getWsp). */
	public IHWorkspace getWsp(String pWspCode, boolean pEnableWaitMigration);

	/**
	 * Ajoute à la liste les codes des workspaces du référentiel.
	 * @return le nombre de workspaces ajoutés.
	 */
	public int hListWorkspaces(List pList) throws Exception;

	public IHReqItNet hCreateReqItemNet(Class pClassItem) throws Exception;

	/** Recherche d'items au niveau du référentiel (tous ses workspaces), selon les expressions de pExp. */
	public IHSearchItem hCreateSearch(IHSearchExpLib pExp) throws Exception;

	/** Type d'item du référentiel. */
	public IHItemType hGetItemType(String pUriSs) throws Exception;

	/** Une requête d'items de l'interface pInterface (IHReqItemBySpace...), null si le référentiel ne la sait pas. */
	public IHReqItem hCreateReqItem(Class pInterface) throws Exception;

	public IHContentAccess hGetContentAccess() throws Exception;

	/**
	 * Surveille les mises à jour d'un workspace.
	 */
	public IWspWatcher hCreateWspWatcher(String pCdWsp) throws Exception;

	public String hGetImplementation();

	/**
	 * En mode serveur, les chemins locaux des workspaces ne sont pas communiqués aux clients.
	 */
	public boolean isServerMode();

	/**
	 * Ecouteur des workspaces retirés du référentiel (supprimés ou déchargés).
	 */
	public interface IReposListener {
		/**
		 * @param pWsp le workspace retiré, null s'il n'était pas chargé.
		 */
		public void wspRemoved(String pWspCode, IHWorkspace pWsp);
	}

	public void addReposListener(IReposListener pListener);

	public void removeReposListener(IReposListener pListener);

	public void wUnload() throws Exception;

	/**
	 * L'univers qui porte le référentiel (ses services), null hors d'un univers.
	 */
	public IWUnivers getUniverse();


}
