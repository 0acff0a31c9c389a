/*
 * Keeps one cached transform output file valid against the items and facets it was built from,
 * with its state held in a shared definition whose monitor guards the status checks. A caller
 * first calls isUpToDate: on true the existing file from getFileCache can be read, and on false
 * this instance owns a fresh temp file and a new definition to fill. Dependencies are then
 * recorded with addDependance, and the attempt ends with saveCache or cancelCache. Status 0 means
 * not cached, 1 cached and 2 being cached.
 */
package com.velvevo.m.bdp.item.fs;

import com.velvevo.m.bdp.facet.IFacet;
import com.velvevo.m.bdp.facet.IFacetCache;
import com.velvevo.m.bdp.item.HQCode;
import com.velvevo.m.bdp.item.IHItem;
import com.velvevo.m.bdp.item.IHItemDef;
import com.velvevo.m.bdp.item.IHItemDefVers;
import com.velvevo.m.bdp.module.ISgnModule;
import com.velvevo.s.co.transform.HTransformParams;
import com.velvevo.src.ISrcNode;

import java.io.File;

public class FacetCache implements IFacetCache {

  protected TransfCacheMgr fCacheMgr;
  protected XItemCache fItem;
  protected TransfCacheMgr.CacheDef fCachDef;
  protected File fFileCache;
  /**
   * Created only on the paths where isUpToDate returns false, so addDependance and saveCache must
   * follow such a call.
   */
  protected StringBuilder fNewDef;
  /**
   * Set only when a stale cache is rebuilt; it selects between saving a new or an existing
   * definition, and the status that cancelCache restores.
   */
  protected File fOldFile = null;

  public FacetCache(TransfCacheMgr pCacheMgr, XItemCache pItem, TransfCacheMgr.CacheDef pCachDef) {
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
      do {
        switch (fCachDef.fStatus) {
          case 0 : // Pas mis en cache
          // On démarre la mise en cache
          try {
            // The cache manager serves as the directory; if creation fails, the directory is made
            // and creation tried once more, and a second failure propagates with the status still
            // 0.
            fFileCache = File.createTempFile("fac", "", fCacheMgr);
          } catch (Exception e) {
            fCacheMgr.mkdirs();
            fFileCache = File.createTempFile("fac", "", fCacheMgr);
          }
          fCachDef.fStatus = 2;
          fNewDef = new StringBuilder(fCachDef.fDef.length() + 128);
          // A first build keeps the whole previous definition text as its prefix.
          fNewDef.append(fCachDef.fDef);

          return false;
          case 1 : // Mis en cache et prêt à l'emploi
          // On vérifie les dépendances
          int vStartName = fCachDef.fDef.lastIndexOf('\t');
          fFileCache = new File(fCacheMgr, fCachDef.fDef.substring(vStartName + 1));
          boolean vOk = true;
          int vPrevTab = 0, vNextTab = fCachDef.fDef.indexOf('\t');
          // Each pass reads five fields: space, code, sub-item id, facet params and time. With
          // "K\tsp\tcd\t\t\t123\tf1" one pass reads sp, cd, empty, empty and 123; the next tab
          // search after f1 gives -1, which ends the loop.
          while ((vPrevTab = vNextTab + 1) > 0 && (vNextTab = fCachDef.fDef.indexOf('\t', vPrevTab)) >= 0 && fCachDef.fDef.indexOf('\t', vNextTab) >= 0) {
            String vSpace = fCachDef.fDef.substring(vPrevTab, vNextTab);
            vPrevTab = vNextTab + 1;
            vNextTab = fCachDef.fDef.indexOf('\t', vPrevTab);
            String vCode = fCachDef.fDef.substring(vPrevTab, vNextTab);
            vPrevTab = vNextTab + 1;
            vNextTab = fCachDef.fDef.indexOf('\t', vPrevTab);
            String vIdSubItem = fCachDef.fDef.substring(vPrevTab, vNextTab);
            vPrevTab = vNextTab + 1;
            vNextTab = fCachDef.fDef.indexOf('\t', vPrevTab);
            String vFacetParams = fCachDef.fDef.substring(vPrevTab, vNextTab);
            vPrevTab = vNextTab + 1;
            vNextTab = fCachDef.fDef.indexOf('\t', vPrevTab);
            String vTime = fCachDef.fDef.substring(vPrevTab, vNextTab);
            // Si le params facet est vide, juste une dépendance sur un item
            if (vFacetParams.length() == 0) {
              IHItemDefVers vItem = fItem.getWsp().hGetItemDefVers(vSpace, vCode, null);
              // The stored time is compared in milliseconds with the item definition's
              // modification date.
              if (vItem.hGetModifDt().getTime() != Long.parseLong(vTime)) {
                vOk = false;
                break;
              }
            } else {
              String vUri = HQCode.hGetUri(vSpace, vCode);
              IHItem vItem = fItem.getWsp().hGetItem(vUri, null);
              if (vItem == null) {
                vOk = false;
                break;
              } else {
                String vSgn = vIdSubItem.length() > 0 ? vItem.hGetSubItemSgn(vIdSubItem) : vItem.hGetSignature();
                HTransformParams vParams = HTransformParams.hNewParamsTransformByQueryString(vFacetParams, "UTF-8");
                String vFacetName = vParams.hGetValueParam("facet");
                ISgnModule module = vItem.hGetItemType().hGetSgnModule(vFacetName, vSgn);
                if (module == null || !(module instanceof IFacet)) {
                  vOk = false;
                  break;
                } else {
                  ISrcNode vSrc = ((IFacet) module).getFacet(vItem, vIdSubItem.length() > 0 ? vIdSubItem : null, vParams);
                  // A missing source or a different last-modified time marks the cache stale.
                  if (vSrc == null || vSrc.getLastModifWithChildren() != Long.parseLong(vTime)) {
                    vOk = false;
                    break;
                  }
                }
              }
            }
          }
          if (!vOk) {
            fOldFile = fFileCache;
            fFileCache = File.createTempFile("fac", "", fCacheMgr);
            // Set once the new file exists: a failed creation leaves the definition to verify.
            fCachDef.fStatus = 2;
            // The rebuilt definition keeps only the text before the first tab, so every dependency
            // must be added again.
            int vTab = fCachDef.fDef.indexOf('\t');
            fNewDef = new StringBuilder(vTab + 128);
            fNewDef.append(fCachDef.fDef.substring(0, vTab));
          }
          return vOk;
          default :// déjà en cours de mise en cache
          // On se repositionne
          Thread.sleep(200);
        }
      } while (true);
    }

  }

  @Override
  public void saveCache() throws Exception {
    // The new definition replaces the shared one before the manager stores it.
    fCachDef.fDef = fNewDef.toString();
    if (fOldFile == null) {
      fCacheMgr.saveNewCacheDef(fCachDef, fFileCache);
    } else {
      fCacheMgr.saveCacheDef(fCachDef, fFileCache);
      try {
        fOldFile.delete();
      } catch (Exception ignore) {}
    }
  }

  @Override
  public void cancelCache() {
    // A failed first build returns to status 0, while a failed rebuild falls back to 1 with the
    // old definition still in place.
    fCachDef.fStatus = fOldFile == null ? (short) 0 : (short) 1;
    try {
      fFileCache.delete();
    } catch (Exception ignore) {}
  }

  @Override
  public void addDependance(IHItemDef pItem, String pIdSubItem, HTransformParams pFacetParams, long pLastUpdt) throws Exception {
    // Fields are written in the same order the check in isUpToDate reads them; a null sub-item or
    // null params leaves its field empty.
    fNewDef.append('\t').append(pItem.hGetSpace()).append('\t').append(pItem.hGetCode()).append('\t');
    if (pIdSubItem != null) {
      fNewDef.append(pIdSubItem);
    }
    fNewDef.append('\t');
    if (pFacetParams != null) {
      fNewDef.append(pFacetParams);
    }
    fNewDef.append('\t').append(pLastUpdt);
  }

}
