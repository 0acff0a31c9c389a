/*
 * Builds executable search expressions for one workspace and supplies item data columns for search
 * result rows. makeExecutableExp picks an executable form by the expression's class. It builds
 * that form with this executor and initialises it with the make context. getDataProvider hands
 * back one shared static provider for five item keys. That provider fills every requested item
 * column of a row in one pass and returns the value for the key it was asked about.
 */
package com.velvevo.wsp.src.search;

import com.velvevo.m.bdp.item.IHItemDef;
import com.velvevo.m.bdp.item.IWspSrc;
import com.velvevo.m.bdp.item.fs.HWorkspaceFs;
import com.velvevo.m.bdp.itemtype.IHItemType;
import com.velvevo.m.bdp.module.xul.HModuleXul;
import com.velvevo.src.search.ISearchDataProvider;
import com.velvevo.src.search.ISearchExecutableExp;
import com.velvevo.src.search.ISearchExecutor;
import com.velvevo.src.search.ISearchExp;
import com.velvevo.src.search.ISearchRequestCompiled;
import com.velvevo.src.search.ISearchResultRow;
import com.velvevo.src.search.exp.FullText;
import com.velvevo.src.search.exp.LinkAsc;
import com.velvevo.src.search.exp.LinkChildren;
import com.velvevo.src.search.exp.LinkDesc;
import com.velvevo.src.search.exp.LinkParents;
import com.velvevo.src.search.exp.LinkParentsOutOfFolder;
import com.velvevo.wsp.src.search.exp.ItemSrcType;

/**
 * <p>
 * Un exécuteur de requêtes, valable sur un certain contexte d'un workspace.
 * <p>
 * Via cet exécuteur, on peut connaître les-dites expressions capables de gérer
 * un contexte donné de recherche pour cet exécuteur.
 * 
 *
 */
public class SearchExecutorWsp implements ISearchExecutor {

	public static final String DATAKEY_TITLE = "item_title";
	public static final String DATAKEY_ITEMSTATUS = "item_status";
	public static final String DATAKEY_ITEMSGN = "item_sgn";
	public static final String DATAKEY_UIPACK = "item_uiPack";
	public static final String DATAKEY_UIMODEL = "item_uiModel";

	/**
	 * Shared by all instances. For any one key, it writes every item column the compiled request
	 * asks for into the row, then returns only the asked value. For example, if title sits at
	 * index 0 and status at index 2 and status is asked for, it sets data 0 and 2 and returns the
	 * status. It returns null when the row's node has no item-definition aspect or the workspace
	 * finds no item type.
	 */
	protected static ISearchDataProvider sItemDataProvider = new ISearchDataProvider() {

		@Override
		public Object getData(String pKeyData, ISearchResultRow.ISearchResultRowInternal pRow) throws Exception {
			IHItemDef vItemDef = (IHItemDef) pRow.getSrcNode().getAspect(IWspSrc.ITEMDEF_ASPECT_TYPE);
			Object vResult = null;
			if (vItemDef != null) {
				IHItemType vItemType = vItemDef.hGetWorkspace().hGetItemType(vItemDef.getUriSs());
				if (vItemType != null) {
					ISearchRequestCompiled.ISearchRequestCompiledInternal vReq = (ISearchRequestCompiled.ISearchRequestCompiledInternal) pRow.getContext().getRequest();
					int vIdx = vReq.getIndexForKeyData(DATAKEY_TITLE);
					// A negative index means the request has no column for this key, so nothing is
					// stored.
					if (vIdx >= 0) {
						pRow.setData(vIdx, vItemDef.hGetTitle());
						if (pKeyData.equals(DATAKEY_TITLE)) {
							vResult = vItemDef.hGetTitle();
						}
					}
					vIdx = vReq.getIndexForKeyData(DATAKEY_ITEMSTATUS);
					if (vIdx >= 0) {
						Integer vSt = vItemDef.hGetStatus();
						pRow.setData(vIdx, vSt);
						if (pKeyData.equals(DATAKEY_ITEMSTATUS)) {
							vResult = vSt;
						}
					}
					vIdx = vReq.getIndexForKeyData(DATAKEY_ITEMSGN);
					if (vIdx >= 0) {
						pRow.setData(vIdx, vItemDef.hGetSignature());
						if (pKeyData.equals(DATAKEY_ITEMSGN)) {
							vResult = vItemDef.hGetSignature();
						}
					}
					vIdx = vReq.getIndexForKeyData(DATAKEY_UIMODEL);
					int vIdx2 = vReq.getIndexForKeyData(DATAKEY_UIPACK);
					// The UI module is looked up only when at least one of the two UI keys is
					// requested. Without such a module, both UI columns stay unset and the result
					// stays null for those keys.
					if (vIdx >= 0 || vIdx2 >= 0) {
						HModuleXul vModule = vItemType.hGetModuleByClass(HModuleXul.class);
						if (vModule != null) {
							if (vIdx >= 0) {
								pRow.setData(vIdx, vModule.hGetModel(null));
							}
							if (vIdx2 >= 0) {
								pRow.setData(vIdx2, vModule.hGetPackage(null));
							}
							if (pKeyData.equals(DATAKEY_UIMODEL)) {
								vResult = vModule.hGetModel(null);
							}
							if (pKeyData.equals(DATAKEY_UIPACK)) {
								vResult = vModule.hGetPackage(null);
							}
						}
					}

				}
			}
			return vResult;
		}
	};

	protected HWorkspaceFs fWsp = null;

	public SearchExecutorWsp(HWorkspaceFs pWsp) {
		fWsp = pWsp;
	}

	/*******************************************************************
	 * 											
	 * 	Interface ISearchExecutor							
	 * 
	 ******************************************************************/

	@Override
	public boolean isCoalescable(ISearchExecutor pOtherExecutor, ISearchExp pExp, IMakeExecutableExpContext pMakeContext) throws Exception {
		// Always false, whatever the other executor or expression.
		return false;
	}

	@Override
	public boolean isOptimizedForBooleanExp() {
		return false;
	}

	@Override
	public ISearchExecutableExp makeExecutableExp(ISearchExp pExp, IMakeExecutableExpContext pMakeContext) throws Exception {
		//premier cas, l'expression concerne indique explicitement le type d'éléments Wsp à récupérer.
		Class vClass = pExp.getClass();
		// This uses exact class equality, not instanceof, so a subclass of any listed expression
		// type falls through to null.
		if (vClass == ItemSrcType.class) {
			return new ItemSrcTypeExecExp(this).init((ItemSrcType) pExp, pMakeContext);
		} else
			//texte intégral
			if (vClass == FullText.class) {
				return new FullTextExecExp(this).init((FullText) pExp, pMakeContext);
			} else
			//lien desc
			if (vClass == LinkDesc.class) {
				return new LinkDescExecExp(this).init((LinkDesc) pExp, pMakeContext);
			} else
			//lien children
			if (vClass == LinkChildren.class) {
				return new LinkChildrenExecExp(this).init((LinkChildren) pExp, pMakeContext);
			} else
			//lien asc
			if (vClass == LinkAsc.class) {
				return new LinkAscExecExp(this).init((LinkAsc) pExp, pMakeContext);
			} else
			//lien parents
			if (vClass == LinkParents.class) {
				return new LinkParentsExecExp(this).init((LinkParents) pExp, pMakeContext);
			} else
			//lien parents out of folder
			if (vClass == LinkParentsOutOfFolder.class) {
				return new LinkParentsOutOfFolderExecExp(this).init((LinkParentsOutOfFolder) pExp, pMakeContext);
			}
		// Returned for any expression class not matched above.
		return null;
	}

	/**
	 * @see com.velvevo.src.search.ISearchExecutor#getDataProvider(java.lang.String)
	 */
	@Override
	public ISearchDataProvider getDataProvider(String pKeyData) throws Exception {
		// The same provider instance serves all five keys, and other keys get null. A null
		// pKeyData throws NullPointerException here, because equals is called on it.
		return pKeyData.equals(DATAKEY_TITLE) || pKeyData.equals(DATAKEY_ITEMSGN) || pKeyData.equals(DATAKEY_ITEMSTATUS) || pKeyData.equals(DATAKEY_UIMODEL) || pKeyData.equals(DATAKEY_UIPACK) ? sItemDataProvider : null;
	}

}
