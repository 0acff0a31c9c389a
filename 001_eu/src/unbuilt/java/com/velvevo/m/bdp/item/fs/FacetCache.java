/*
 * Checks whether a cached facet file is still valid and, if it is not, builds the dependency
 * record for a new one. A caller first asks isUpToDate, then on false calls addDependance for each
 * dependency and ends with saveCache or cancelCache. Instances share state through the CacheDef:
 * its status and its tab-separated fDef are read and changed while holding the CacheDef's own
 * lock. Status 0 gets a fresh file, status 1 has a definition to verify, and any other status
 * makes the caller wait.
 */
package com.velvevo.m.bdp.item.fs;

import com.velvevo.m.bdp.facet.IFacet;
import com.velvevo.m.bdp.facet.IFacetCache;
import com.velvevo.m.bdp.module.IHModule;
import com.velvevo.src.ISrcNode;

import eu.velvevo.commons.util.lang.FileUtils;
import eu.velvevo.src.transform.TfmParams;
import eu.velvevo.wsp.item.IItem;
import eu.velvevo.wsp.item.IItemDef;
import eu.velvevo.wsp.objecttype.IItemType;

import java.io.File;

public class FacetCache implements IFacetCache{
  
  protected TransfCacheMgr fCacheMgr;
  protected XItemCache fItem;
  protected final TransfCacheMgr.CacheDef fCachDef;
  protected File fFileCache;
  /**
   * Built only when isUpToDate returns false, then extended by one four-field record per
   * addDependance call.
   */
  protected StringBuilder fNewDef;
  /**
   * Set only when a status-1 definition fails its check; saveCache and cancelCache use it to tell
   * a replacement from a first definition.
   */
  protected File fOldFile = null;
  
  public FacetCache (TransfCacheMgr pCacheMgr, XItemCache pItem, TransfCacheMgr.CacheDef pCachDef) {
    fCacheMgr = pCacheMgr;
    fItem = pItem;
    fCachDef = pCachDef;
  }

  @Override
  public File getFileCache() throws Exception {
   return fFileCache;
  }

  @Override
  public boolean isUpToDate() throws Exception {
    synchronized (fCachDef) {
      for(;;) {
        switch (fCachDef.fStatus) {
          case 0:{
            try {
              // A failed creation is taken to mean the cache directory is missing, so the
              // directory is created and the call is retried once; a second failure propagates.
              fFileCache = File.createTempFile("fac", "", fCacheMgr);
            } catch (Exception e) {
              fCacheMgr.mkdirs();
              fFileCache = File.createTempFile("fac", "", fCacheMgr);
            }
            fCachDef.fStatus = 2;
            fNewDef = new StringBuilder(fCachDef.fDef.length()+128);
            fNewDef.append(fCachDef.fDef);
            return false;
          }
          case 1:{
            int vStartName = fCachDef.fDef.lastIndexOf('\t');
            fFileCache = new File(fCacheMgr, fCachDef.fDef.substring(vStartName+1));
            boolean vOk = true;
            int vPrevTab = 0;
            // The first field is skipped. Each record after it holds four fields: uri, sub-item
            // id, facet params and time. The loop ends when no tab follows, which happens at the
            // trailing file-name field.
            int vNextTab = fCachDef.fDef.indexOf('\t');
            do {
              vPrevTab = vNextTab + 1;
              vNextTab = fCachDef.fDef.indexOf('\t', vPrevTab);
              if(vNextTab < 0 || fCachDef.fDef.indexOf('\t', vNextTab) < 0) break;
              //
              String vUri = fCachDef.fDef.substring(vPrevTab, vNextTab);
              vPrevTab = vNextTab + 1;
              vNextTab = fCachDef.fDef.indexOf('\t', vPrevTab);
              String vIdSubItem = fCachDef.fDef.substring(vPrevTab, vNextTab);
              vPrevTab = vNextTab + 1;
              vNextTab = fCachDef.fDef.indexOf('\t', vPrevTab);
              String vFacetParams = fCachDef.fDef.substring(vPrevTab, vNextTab);
              vPrevTab = vNextTab + 1;
              vNextTab = fCachDef.fDef.indexOf('\t', vPrevTab);
              String vTime = fCachDef.fDef.substring(vPrevTab, vNextTab);
              // Item-only dependency: the stored time must equal the item's current tree
              // modification time, e.g. stored 42 and current 42 passes, while 43 fails.
              if(vFacetParams.length() == 0) { // dépendance uniquement à un item 
                IItemDef vItem = fItem.getWsp().hGetItemDef(vUri);
                if((vItem != null) && (vItem.getSrcNode().getTreeLastModif() == Long.parseLong(vTime))) {
                  continue;
                } else { // l'item a été modifié, il n'est plus valide
                  vOk = false;
                  break;
                }
              } else {
                IItem vItem = fItem.getWsp().hGetItem(vUri);
                if(vItem == null) { // l'item a été supprimé, il n'est plus valide
                  vOk = false;
                  break;                
                }
                // The recorded sub-item id, if present, selects the sub-item's signature; with the
                // facet name from the stored params it picks the module.
                String vSgn =  (vIdSubItem.length() > 0 ? vItem.getSubItemSgn(vIdSubItem) : vItem.getSignature());
                TfmParams vParams = TfmParams.newTfmParamsByQueryString(vFacetParams, "UTF-8");
                String vFacetName = vParams.getParamValue("facet");
                IItemType vItemType = vItem.getItemType();
                IHModule vModule = vItemType != null ? vItemType.getSgnModule(vFacetName, vSgn) : null;
                if(!(vModule instanceof IFacet)) { // la facette n'existe plus, il n'est plus valide
                  vOk = false;
                  break;
                }
                ISrcNode vSrc = ((IFacet)vModule).getFacet(vItem.getSrcNode(), (vIdSubItem.length() > 0 ? vIdSubItem : null), vParams);
                if((vSrc == null) || (vSrc.getTreeLastModif() != Long.parseLong(vTime))) { // la facette a été modifiée, il n'est plus valide
                  vOk = false;
                  break;
                } else {
                  continue;
                }
              }
            } while (true);
            if(!vOk) {
              // The stale file is kept so that saveCache can delete it once the replacement is
              // saved, or cancelCache can return to status 1.
              fOldFile = fFileCache;
              fFileCache = File.createTempFile("fac", "", fCacheMgr);
              // Set once the new file exists: a failed creation leaves the definition to verify.
              fCachDef.fStatus = 2;
              // The new definition keeps only the first field of the old one; addDependance
              // rebuilds its records.
              int vTab = fCachDef.fDef.indexOf('\t');
              fNewDef = new StringBuilder(vTab+128);
              fNewDef.append(fCachDef.fDef.substring(0,vTab));
            }
            return vOk;
          }
          default:{
            // Any other status, such as the 2 set by another caller building this definition,
            // waits up to 200 ms with the lock released and then re-reads the status.
            fCachDef.wait(200); // on attend
            break;
          }
        }
      }
    }
  }

  @Override
  public void saveCache() throws Exception {
    // Uses the definition built after isUpToDate returned false. A first definition is saved as
    // new; a replacement is saved and then the stale file is deleted.
    fCachDef.fDef = fNewDef.toString();
    if(fOldFile == null) {
      fCacheMgr.saveNewCacheDef(fCachDef, fFileCache);
    } else {
      fCacheMgr.saveCacheDef(fCachDef, fFileCache);
      FileUtils.deleteFiles(fOldFile);
    }
  }

  @Override
  public void cancelCache() {
    // Returns the status to 0 when no definition existed, or to 1 when an old one failed its
    // check; deletion errors are ignored.
    fCachDef.fStatus = (fOldFile == null ? (short) 0 : (short) 1);
    try {
      FileUtils.deleteFiles(fFileCache);
    } catch (Exception e) {
    }
  }

  @Override
  public void addDependance(IItemDef pItem, String pIdSubItem, TfmParams pFacetParams, long pLastUpdt) throws Exception {
    // Null sub-item or params leave empty fields, which isUpToDate reads as no sub-item and an
    // item-only dependency, e.g. uri /a with time 42 gives \t/a\t\t\t42.
    fNewDef.append('\t').append(pItem.getSrcUri()).append('\t');
    if(pIdSubItem != null) {
      fNewDef.append(pIdSubItem);
    }
    fNewDef.append('\t');
    if(pFacetParams != null) {
      fNewDef.append(pFacetParams.getQueryStringFromTop());
    }
    fNewDef.append('\t').append(pLastUpdt);
  }

}
