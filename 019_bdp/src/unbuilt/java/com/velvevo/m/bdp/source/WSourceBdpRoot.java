/*
 * Top-level source for a repository, whose children are the repository's workspaces. The
 * repository is found lazily through a service code in the universe of the HEspaceUnivers stock
 * space, then cached. wGetChild and both listing methods go through wGetRepository, so the service
 * code and the stock space must be set before any of them runs. Each workspace becomes a
 * WSourceBdpSpace sharing this root's parameters and alias resolver.
 */
package com.velvevo.m.bdp.source;

import com.velvevo.m.bdp.item.IHRepository;
import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.m.bdp.service.repos.WServiceRepos;
import com.velvevo.m.co.service.IWService;
import com.velvevo.m.co.univers.HUniversMgr;
import com.velvevo.m.co.univespace.HEspaceUnivers;
import com.velvevo.s.co.source.IHAliasResolver;
import com.velvevo.s.co.source.IHSourceFilterName;
import com.velvevo.s.co.sourcerel.IWSourceRel;
import com.velvevo.s.co.transform.HTransformParams;
import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.s.fw.utils.stream.IHStream;

import java.io.InputStream;
import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class WSourceBdpRoot extends WSourceBdp {
   protected String fCdServiceRepos = null; // Le nom d'un service de type repository qui contiendra les espaces
   protected IHRepository fRepository = null; // Le pointeur sur le repository
   protected String fNameFolder = null; // Pour construire l'URI de ce repository
   
	public WSourceBdpRoot(final String p_nameFolder) {
		super(new XSourceBdpParams());
		// Null and empty names both become "", so wGetName never returns null.
		if (p_nameFolder == null || p_nameFolder.length() == 0) fNameFolder = "";
		else fNameFolder = p_nameFolder;
	}
	
	public WSourceBdpRoot(final String p_nameFolder, final IHAliasResolver p_aliasResolver) {
      super(new XSourceBdpParams(),p_aliasResolver);
	   if (p_nameFolder == null || p_nameFolder.length() == 0) fNameFolder = "";
      else fNameFolder = p_nameFolder;
   }
	

	protected final IHRepository wGetRepository() throws Exception {
		if (fRepository == null) {
		   // Throws a ClassCastException if the stock space is not an HEspaceUnivers, which the
		   // loader checks when it builds the root.
		   final IWService vService = HUniversMgr.hGetUnivers(((HEspaceUnivers) fStockSpace).hGetCodeUnivers()).hGetService(fCdServiceRepos);
		   // Separate errors tell an undeclared service code apart from a service of the wrong
		   // type; on either error fRepository stays null, so the next call tries the lookup
		   // again.
		   if (vService == null) throw HLogMgr.hNewException("Le code du service de repository '"+fCdServiceRepos+"' défini dans l'espace source n'est pas déclaré.");
			else if (vService instanceof WServiceRepos) fRepository = ((WServiceRepos) vService).hGetRepository();
			else throw HLogMgr.hNewException("Le code du service de repository '"+fCdServiceRepos+"' défini dans l'espace source n'est pas du type '"+WServiceRepos.class.getName()+"'.");
		}
		return fRepository;
	}

	protected final IWSourceRel wGetChild(String pName) throws Exception {
		// An unknown workspace name gives IWSourceRel.NULL rather than an error.
		IHWorkspace vWsp = wGetRepository().hGetWorkspace(pName, true);
		if (vWsp != null) return  new WSourceBdpSpace(fParams, vWsp, fAliasResolver).wInit(fStockSpace, this);
		else return IWSourceRel.NULL;
	}
	
	protected final int wGetStatus() throws Exception {
	   return 2;
	}
	
   protected final String wGetName() {
      return fNameFolder;
   }
	
	// liste les sources
	public final int hListSourceChilds(List pSources) throws Exception {
	   // Listed names for which hGetWorkspace returns null are skipped and not counted, so the
	   // result is the number of sources actually added to pSources.
	   final List vNames = new ArrayList();
	   final IHRepository vRepos = wGetRepository();
		vRepos.hListWorkspaces(vNames);
		int vSize = 0;
		IHWorkspace vWsp;
		for (int i = 0; i < vNames.size(); i++) {
		   vWsp=vRepos.hGetWorkspace((String) vNames.get(i), true);
		   if(vWsp!=null) {
		      pSources.add(new WSourceBdpSpace(fParams, vWsp, fAliasResolver).wInit(fStockSpace, this));
		      vSize++;
		   }
		}
		return vSize;
	}
	
	public final InputStream hGetInputStream() throws Exception { return null;}
	
	//Filtre sur le status et complète le nom par le filtre de nom
	public final List hGetNameChilds(int pSourceElemStatusExpected, IHSourceFilterName pNameFilter) throws Exception {
		// Asking for status 1 yields no names at all; for any other status every workspace name is
		// listed.
		if (pSourceElemStatusExpected == 1) return Collections.EMPTY_LIST;
		
		final List vNames = new ArrayList();
		wGetRepository().hListWorkspaces(vNames);
		String vName;
		for (int i = 0; i < vNames.size(); i++) {
			vName = (String) vNames.get(i);
			// Rejected names are removed in place and the index is stepped back so the next name
			// is not skipped; a null filter keeps every name.
			if (pNameFilter == null || pNameFilter.hIsAccepted(this, vName)) {
				vNames.set(i, vName);
			} else {
				vNames.remove(i--);
			}
		}
		return vNames;
	}

	public final long hGetLastModifWithChilds() throws Exception {
		return -1L;
	}
	
	public final int hGetSize() throws Exception {
		return 0;
	}
	
	public final int hGetStatus() throws Exception {
		return 2;
	}

	public final IHStream hTransform(HTransformParams pParams) throws Exception { return null;}


   /**
    * Serialised the same way as the item sources: the stock space builds the replacement from the
    * URI and time stamp.
    */
   protected final Object writeReplace() throws ObjectStreamException {
      if(fStockSpace!=null) return fStockSpace.wWriteReplace(fUri, fTimeStamp);
      else return null;
   }
}
