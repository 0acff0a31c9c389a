/*
 * Represents a workspace, or a space inside it, as a node whose children are sub-spaces and items.
 * findChild turns a name without a dot into a nested space. A dotted name becomes an item source,
 * or a facet node built from the item when it carries ";" parameters. The listing methods combine
 * the sub-spaces with the item versions in the space and drop items whose status is -1. A space's
 * status is looked up once, cached in fStatus, and reset by refresh.
 */
package com.velvevo.m.bdp.source;

import com.velvevo.m.bdp.facet.IFacet;
import com.velvevo.m.bdp.item.HItemDefVers;
import com.velvevo.m.bdp.item.HItemDefVersRes;
import com.velvevo.m.bdp.item.IHItem;
import com.velvevo.m.bdp.item.IHReqItemBySpace;
import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.m.bdp.module.ISgnModule;
import com.velvevo.s.co.source.IHAliasResolver;
import com.velvevo.s.co.transform.HTransformParams;
import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.s.fw.utils.HParamsQueryString;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.helpers.lnk.ISrcNodeLnk;
import com.velvevo.src.helpers.lnk.SrcNodeLnkFrontEnd;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class WSourceBdpSpace extends WSourceBdp {
   /**
    * Marks a status not yet looked up; getContentStatus replaces it on first use.
    */
   protected static final int STATUS_UNKNOWN=-99;
	
	/**
	 * Slash-separated space path inside the workspace; null stands for the workspace root.
	 */
	protected String fSpace = null;
	protected int fStatus = STATUS_UNKNOWN;
	
	// pWspRoot, pName : noeud racine et code du workspace, tels que la racine les donne ; l'espace
	// lit le workspace par fWsp.
	public WSourceBdpSpace(XSourceBdpParams pParams, IHWorkspace pWsp, ISrcNode pWspRoot, String pName) {
      super(pParams);
		fWsp = pWsp;
		fSpace = null;
		// A root node starts at status 2, and refresh leaves it there because fSpace is null.
		fStatus = 2;
	}
	
	public WSourceBdpSpace(XSourceBdpParams pParams, IHWorkspace pWsp, String pSpace, boolean pDestDef, IHAliasResolver p_aliasResolver) {
	   super(pParams);
		fWsp = pWsp;
		fSpace = pSpace;
		// Spaces already known to exist, such as listed ones, start at 2; the others are checked
		// on the first getContentStatus call.
		if (pDestDef) fStatus = 2;
	}
	
	public final boolean refresh() {
		if (fSpace != null) fStatus = STATUS_UNKNOWN;
		return true;
	}

	protected final ISrcNodeLnk findChild(String pName) throws Exception {
	   if (pName.indexOf('.') < 0){
	      // Nested space path: in space "a", the name "b" gives "a/b".
	      if (fSpace != null) return new WSourceBdpSpace(fParams, fWsp, new StringBuffer(fSpace.length()+1+pName.length()).append(fSpace).append('/').append(pName).toString(), false, null).setNodeLnkParent(this);
	      else return new WSourceBdpSpace(fParams, fWsp, pName, false, null).setNodeLnkParent(this);
	   }else {
		   // Items exist only inside a space, so at the workspace root a dotted name resolves to
		   // ISrcNodeLnk.NULL.
		   if (fSpace != null) {
		      // Parameterised names look like "code;query" or "code;query#subitem"; for
		      // "doc.xml;facet=f#s" the item code is "doc.xml", the query is "facet=f" and the
		      // sub-item is "s".
		      int vParams=pName.indexOf(';');
		      if (vParams >= 0){
		         final int vAncre = pName.indexOf('#');
		         final String vCdSubItem;
		         final HParamsQueryString vParamQuery;
		         if (vAncre > 0) {
		            vCdSubItem = pName.substring(vAncre + 1);
		            vParamQuery = new HParamsQueryString(pName.substring(vParams +1,vAncre));
		         } else {
		            vCdSubItem = null;
		            vParamQuery = new HParamsQueryString(pName.substring(vParams +1));
		         }
		         String vNameFacet = vParamQuery.hGetValue("facet");
		         // A parameterised name must name a facet; a missing or empty one raises an error.
		         if(vNameFacet == null || vNameFacet.length() == 0 )   throw HLogMgr.hNewException("Facet is not definded in name : " + pName);
		         
		         String vItemCd = pName.substring(0, vParams);
		         IHItem vItem = fWsp.hGetItem(fSpace, vItemCd, null);
		         // The module is chosen from the item type using the sub-item's signature when an
		         // anchor is given, else the item's own signature.
		         ISgnModule vSgnModule = vItem.hGetItemType().hGetSgnModule(vNameFacet, vCdSubItem != null ? vItem.hGetSubItemSgn(vCdSubItem) : vItem.hGetSignature());
		         // When the module is missing or is not an IFacet, the name falls through to
		         // ISrcNodeLnk.NULL.
		         if(vSgnModule != null && vSgnModule instanceof IFacet) {
      	         ISrcNode vSource = ((IFacet)vSgnModule).getFacet(vItem.getSrcNode(), vCdSubItem, HTransformParams.hNewParamsTransformByQueryString(vParamQuery));
      	         return new SrcNodeLnkFrontEnd(vSource, vSource.hGetUri()).setNodeLnkParent(this);
		         }
		         return ISrcNodeLnk.NULL;
		      } else{
      			return new WSourceBdpItem(fParams, fWsp, fSpace, pName, null).setNodeLnkParent(this);
		      }
		   }
			else return ISrcNodeLnk.NULL;
		}
	}
	
	
   protected final String getOriginalSrcName() {
      if (fSpace == null) return fWsp.hGetCodeWorkspace();
      else {
         int vI = fSpace.lastIndexOf('/');
         // Returns the last segment of the space path, e.g. "a/b" gives "b"; a slash at index 0 is
         // kept, so "/b" stays "/b".
         if (vI > 0) return fSpace.substring(vI+1);
         else return fSpace;
      }
   }

	// Liste les enfants du workspace (espaces, items)
	public final List<ISrcNode> listChildrenNodes(List<ISrcNode> pChilds) throws Exception {
	   if (pChilds == null) pChilds = new ArrayList<ISrcNode>();
	   final List vNames = new ArrayList();
		int vL, vCpt = 0;
		// Sub-spaces come first, and their count seeds vCpt so the empty check at the end includes
		// them.
		vL = fWsp.hListSpaces(vNames, fSpace, null);
		vCpt = vL;
		String vName;
		for (int i = 0; i < vL; i++) {
			vName = (String) vNames.get(i);
			pChilds.add(new WSourceBdpSpace(fParams, fWsp, vName, true, null).setNodeLnkParent(this));
		}
		vNames.clear();
		IHReqItemBySpace vReq = (IHReqItemBySpace) fWsp.hGetRepository().hCreateReqItem(IHReqItemBySpace.class);
		vReq.hSetValues(fSpace, false);
		fWsp.hListItemDefVersRes(vNames, vReq, null);
		HItemDefVers vItem;
		WSourceBdpItem vResSrc;
		for (int i = 0; i < vNames.size(); i++) {
			vItem = (HItemDefVers) vNames.get(i);
			vResSrc = (WSourceBdpItem) new WSourceBdpItem(fParams, fWsp, vItem.hGetSpace(), vItem.hGetCode(), null, (HItemDefVersRes) vItem).setNodeLnkParent(this);
			// Items with status -1 are left out and not counted.
			if (vResSrc.getContentStatus() != -1) {
				pChilds.add(vResSrc);
				vCpt++;
			}
		}
		// An absent space with nothing listed gives null, while an existing empty space gives an
		// empty list.
		if (vCpt == 0 && getContentStatus() == -1) return null;
		return pChilds;
	}
	
	public final InputStream newInputStream(boolean pCache) throws Exception { return null;}
	
	//Filtre sur le status (les noms ne sont pas filtrés : listChildrenNames n'a pas de filtre de nom)
	public final List listChildrenNames(List pChildsNames, int pSourceElemStatusExpected) throws Exception {
		List vChilds = new ArrayList();
		// Sub-space names are included only when status 0 or 2 is asked for.
		if (pSourceElemStatusExpected == 0 || pSourceElemStatusExpected == 2) {
			fWsp.hListSpaces(vChilds, fSpace, null);
			if (fSpace != null && fSpace.length() > 0) {
				// Retire le préfixe de l'espace courant des noms des sous-espaces
				int vL = fSpace.length() + 1;
				// For example, in space "a" the path "a/b" becomes "b"; vL counts the separating
				// slash.
				for (int i = 0; i < vChilds.size(); i++) {
					vChilds.set(i, ((String) vChilds.get(i)).substring(vL));
				}
			}
		}
		
		IHReqItemBySpace vReq = (IHReqItemBySpace) fWsp.hGetRepository().hCreateReqItem(IHReqItemBySpace.class);
		vReq.hSetValues(fSpace, false);
		int vS = fWsp.hListItemDefVersRes(vChilds, vReq, null);
		WSourceBdpItem vResSrc;
		HItemDefVers vItem;
		// hListItemDefVersRes appends vS item versions after the space names, so only this tail is
		// rewritten: each kept version is replaced by its name, and the rest are removed with the
		// index stepped back.
		for (int i = vChilds.size() - vS; i < vChilds.size(); i++) {
			vItem = (HItemDefVers) vChilds.get(i);
			vResSrc = (WSourceBdpItem) new WSourceBdpItem(fParams, fWsp, vItem.hGetSpace(), vItem.hGetCode(), null, (HItemDefVersRes) vItem).setNodeLnkParent(this);
			int vStatus = vResSrc.getContentStatus();
			String vName = vResSrc.getSrcName();
			// An item is kept when its status equals the one asked for, or when 0 is asked for and
			// its status is not -1.
			if (vStatus == pSourceElemStatusExpected || (pSourceElemStatusExpected == 0 && vStatus != -1)) {
				vChilds.set(i, vName);
			} else {
				vChilds.remove(i--);
			}
		}
		// As in listChildrenNodes, null marks an absent space with nothing listed.
		if (vChilds.size() == 0 && getContentStatus() == -1) vChilds = null;
		return vChilds;
	}

	public final long getLastModifWithChildren() throws Exception {
		return -1;
	}
	
	public final int getContentSize() throws Exception {
		return 0;
	}
	
	public final int getContentStatus() throws Exception {
		if (fStatus == STATUS_UNKNOWN) {
			// The declaration check runs once; later calls reuse fStatus until refresh resets it.
			if (fWsp.hIsSpaceDeclared(fSpace, null)) fStatus = 2;
			else fStatus = -1;
		}
		return fStatus;
	}
}
