/*
 * Tracks whether a cached facet file is still valid and rebuilds its definition when it is not.
 * isUpToDate reads the shared definition's status under its lock and either confirms the listed
 * dependencies or claims the definition for a rebuild. After a false return, the caller records
 * each dependency through addDependance and then ends with saveCache or cancelCache. The
 * definition is tab-separated text: a header, five fields per dependency, then the file name.
 */
package com.velvevo.m.bdp.item.fs;

import com.velvevo.m.bdp.facet.IFacet;
import com.velvevo.m.bdp.facet.IFacetCache;
import com.velvevo.m.bdp.item.IHItem;
import com.velvevo.m.bdp.item.IHItemDef;
import com.velvevo.m.bdp.item.IHItemDefVers;
import com.velvevo.m.bdp.module.ISgnModule;
import com.velvevo.s.co.source.IHSource;
import com.velvevo.s.fw.utils.HParamsQueryString;

import java.io.File;

public class FacetCache implements IFacetCache {
	protected CacheMgr              fCacheMgr;
	protected XItemCache            fItem;
	protected CacheMgr.CacheDef     fCachDef;
	protected File                  fFileCache;
	protected StringBuffer          fNewDef;
	/**
	 * Holds the previous cache file while a stale definition is rebuilt; null means the definition
	 * had no file yet, which decides how saveCache stores it and how cancelCache resets the
	 * status.
	 */
	protected File                  fOldFile = null;
	
	public FacetCache(CacheMgr pCacheMgr, XItemCache pItem, CacheMgr.CacheDef pCachDef){
		this.fCacheMgr=pCacheMgr;
		this.fItem=pItem;
		this.fCachDef=pCachDef;
	}
	
	
	@Override
	public File getFileCache() throws Exception {
		return fFileCache;
	}

	@Override
	public boolean isUpToDate() throws Exception {
		// Status 0 means no cache yet, 1 a stored definition to check, and any other value a
		// rebuild in progress; the lock keeps two callers from claiming the same definition.
		synchronized(fCachDef){
			for(;;){
				switch(fCachDef.fStatus){
					case 0:
						try{
							fFileCache = File.createTempFile("fac", "", fCacheMgr);
						}catch(Exception e){
							fCacheMgr.mkdirs();
							fFileCache = File.createTempFile("fac", "", fCacheMgr);
						}
						fCachDef.fStatus = 2;
						fNewDef = new StringBuffer(fCachDef.fDef.length()+128);
						fNewDef.append(fCachDef.fDef);
						return false;
					case 1:
						// fDef : entête, puis des dépendances (espace, code, sous-item, params, date) séparées par des tabulations, et enfin le nom du fichier
						int vStartName = fCachDef.fDef.lastIndexOf('\t');
						fFileCache = new File(fCacheMgr, fCachDef.fDef.substring(vStartName+1));
						boolean vOk = true;
						int vPrevTab = 0;
						int vNextTab = fCachDef.fDef.indexOf('\t');
						// Each pass reads one five-field dependency, so "\tsp\tc\t\t\t42" gives
						// space sp, code c, no sub-item, no params and time 42.
						do{
							vPrevTab = vNextTab+1;
							vNextTab = fCachDef.fDef.indexOf('\t', vPrevTab);
							if(vNextTab<0 || fCachDef.fDef.indexOf('\t', vNextTab)<0)break;
							String vSpace = fCachDef.fDef.substring(vPrevTab, vNextTab);
							vPrevTab = vNextTab+1;
							vNextTab = fCachDef.fDef.indexOf('\t', vPrevTab);
							String vCode = fCachDef.fDef.substring(vPrevTab, vNextTab);
							vPrevTab = vNextTab+1;
							vNextTab = fCachDef.fDef.indexOf('\t', vPrevTab);
							String vIdSubItem = fCachDef.fDef.substring(vPrevTab, vNextTab);
							vPrevTab = vNextTab+1;
							vNextTab = fCachDef.fDef.indexOf('\t', vPrevTab);
							String vFacetParams = fCachDef.fDef.substring(vPrevTab, vNextTab);
							vPrevTab = vNextTab+1;
							vNextTab = fCachDef.fDef.indexOf('\t', vPrevTab);
							String vTime = fCachDef.fDef.substring(vPrevTab, vNextTab);
							// Empty params mean a plain item dependency, checked against its
							// version's modification time; otherwise the facet is fetched by name
							// and signature and its source's modification time, children included,
							// is compared.
							if(vFacetParams.length()==0){
								IHItemDefVers vItem = fItem.fWsp.hGetItemDefVers(vSpace, vCode, null);
								if(vItem.hGetModifDt().getTime()!=Long.parseLong(vTime)){
									vOk=false;
									break;
								}
							}else{
								IHItem vItem = fItem.fWsp.hGetItem(vSpace, vCode, null);
								if(vItem==null){
									vOk = false;
									break;
								}
								String vSgn = vIdSubItem.length()>0 ? vItem.hGetSubItemSgn(vIdSubItem) : vItem.hGetSignature();
								HParamsQueryString vQs = new HParamsQueryString(vFacetParams);
								String vFacetName = vQs.hGetValue("facet");
								ISgnModule module = vItem.hGetItemType().hGetSgnModule(vFacetName, vSgn);
								if(module==null || !(module instanceof IFacet)){
									vOk = false;
									break;
								}else{
									IHSource vSrc = ((IFacet)module).getFacet(vItem, vIdSubItem.length()>0?vIdSubItem:null, vQs);
									if(vSrc==null || vSrc.hGetLastModifWithChilds()!=Long.parseLong(vTime)){
										vOk = false;
										break;
									}
								}
							}
						}while(true);
						// A stale cache keeps the old file for deletion on save and restarts the
						// definition from its header, the text before the first tab.
						if(!vOk){
							fOldFile = fFileCache;
							fFileCache = File.createTempFile("fac", "", fCacheMgr);
							// Set once the new file exists: a failed creation leaves the definition
							// to be checked again.
							fCachDef.fStatus = 2;
							int vTab = fCachDef.fDef.indexOf('\t');
							fNewDef = new StringBuffer(vTab+128);
							fNewDef.append(fCachDef.fDef.substring(0, vTab));
						}
						return vOk;
					default:
						Thread.sleep(200); // Attente de la libération du verrou posé par un autre thread
				}
			}
		}
	}

	@Override
	public void saveCache() throws Exception {
		// Valid only after isUpToDate returned false, since only then is fNewDef built.
		fCachDef.fDef = fNewDef.toString();
		if(fOldFile==null){
			fCacheMgr.saveNewCacheDef(fCachDef, fFileCache);
		}else{
			fCacheMgr.saveCacheDef(fCachDef, fFileCache);
			try{
				fOldFile.delete();
			}catch(Exception e){
			}
		}
	}
	@Override
	public void cancelCache(){
		// The definition text is untouched, so resetting to 0 or 1 lets the next caller check it
		// again.
		fCachDef.fStatus = fOldFile==null ? (short) 0 : (short) 1;
		try{
			fFileCache.delete();
		}catch(Exception e){
		}
	}

	@Override
	public void addDependance(IHItemDef pItem, String pIdSubItem, HParamsQueryString pFacetParams, long pLastUpdt) throws Exception{
		// Every field is written even when empty, keeping five fields per dependency for the
		// parser in isUpToDate.
		fNewDef.append('\t');
		fNewDef.append(pItem.hGetSpace());
		fNewDef.append('\t');
		fNewDef.append(pItem.hGetCode());
		fNewDef.append('\t');
		if(pIdSubItem!=null)fNewDef.append(pIdSubItem);
		fNewDef.append('\t');
		if(pFacetParams!=null)fNewDef.append(pFacetParams);
		fNewDef.append('\t');
		fNewDef.append(pLastUpdt);
	}

	
	
	
}
