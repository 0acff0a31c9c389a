package com.velvevo.m.bdp.item.fs;

import com.velvevo.m.bdp.facet.IFacet;
import com.velvevo.m.bdp.facet.IFacetCache;
import com.velvevo.m.bdp.item.HQCode;
import com.velvevo.m.bdp.item.IHItem;
import com.velvevo.m.bdp.item.IHItemDef;
import com.velvevo.m.bdp.item.IHItemDefVers;
import com.velvevo.m.bdp.module.IHModule;
import com.velvevo.s.co.transform.HTransformParams;
import com.velvevo.src.ISrcNode;

import java.io.File;

/**
 * Checks and rebuilds one cached transformation. Call isUpToDate; when it returns false, call
 * addDependance for each dependency, then saveCache or cancelCache.
 */
public class FacetCache implements IFacetCache {
  protected TransfCacheMgr fCacheMgr;
  protected XItemCache fItem;
  protected TransfCacheMgr.CacheDef fCachDef;
  protected File fFileCache;
  protected StringBuilder fNewDef;

  protected File fOldFile = null;


  public FacetCache(TransfCacheMgr pCacheMgr, XItemCache pItem, TransfCacheMgr.CacheDef pCachDef) {
    super();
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
    // fStatus 0 means no cache yet, 1 a cache to verify, any other value a rebuild in progress. A
    // caller that gets false has set it to 2 and must finish with saveCache or cancelCache, while
    // other callers keep waiting.
    synchronized (fCachDef) {
      for (;;) {
        switch (fCachDef.fStatus) {
          case 1:
            // On vérifie que les fichiers en cache sont à jour pour chaque dépendance
            // Format : préfixe puis pour chaque dépendance :
            // \t espace \t code \t idSubItem \t facetParams \t time
            boolean vOk=true;

            // Le nom du fichier cache suit le dernier tab
            int vStartName = fCachDef.fDef.lastIndexOf('\t'); // Position du dernier tab
            // Format: a prefix up to the first tab, then five tab-led fields per dependency
            // (space, code, sub item id, facet params, time), then a tab and the cache file name.
            // E.g. "p\tsp\tc\t\t\t123\tfac9" holds one dependency with time 123 and file fac9.
            fFileCache = new File(fCacheMgr, fCachDef.fDef.substring(vStartName+1)); // Nom du fichier

            int vPrevTab = 0;
            int vNextTab = fCachDef.fDef.indexOf('\t');
            String vSpace,vCode,vIdSubItem,vFacetParams,vTime;
            // The loop ends when no tab follows a field start, that is at the file name.
            while(
                (vNextTab = fCachDef.fDef.indexOf('\t', vPrevTab = vNextTab+1)) >= 0 // On prend l'index du tab suivant
                && fCachDef.fDef.indexOf('\t', vNextTab) >= 0 // Si le tab après existe
                ){
              // Lecture des champs cache
              vSpace = fCachDef.fDef.substring(vPrevTab, vNextTab);

              vPrevTab = vNextTab+1;
              vNextTab = fCachDef.fDef.indexOf('\t', vPrevTab);
              vCode = fCachDef.fDef.substring(vPrevTab, vNextTab);

              vPrevTab = vNextTab+1;
              vNextTab = fCachDef.fDef.indexOf('\t', vPrevTab);
              vIdSubItem = fCachDef.fDef.substring(vPrevTab, vNextTab);

              vPrevTab = vNextTab+1;
              vNextTab = fCachDef.fDef.indexOf('\t', vPrevTab);
              vFacetParams = fCachDef.fDef.substring(vPrevTab, vNextTab);

              vPrevTab = vNextTab+1;
              vNextTab = fCachDef.fDef.indexOf('\t', vPrevTab);
              vTime = fCachDef.fDef.substring(vPrevTab, vNextTab);

              // Tester si la dépendance vaut toujours
              if (vFacetParams.length() == 0) {
                // On attend un XItem
                IHItemDefVers vItem = fItem.getWsp().hGetItemDefVers(vSpace, vCode, null);
                // Empty facet params mean the dependency is an item definition, compared by its
                // modification time in milliseconds.
                if (vItem.hGetModifDt().getTime() == Long.parseLong(vTime)) {
                } else {
                  vOk = false;
                  break;
                }
              } else {
                // Otherwise the facet named by the "facet" param is computed again and its last
                // modification time with children is compared.
                String vUri = HQCode.hGetUri(vSpace, vCode);
                IHItem vItem = fItem.getWsp().hGetItem(vUri, null);
                if (vItem == null) {
                  vOk = false;
                  break;
                } else {
                  String vSgn = (vIdSubItem.length() > 0) ? vItem.hGetSubItemSgn(vIdSubItem) : vItem.hGetSignature(); // on récupère la signature
                  HTransformParams vParams = HTransformParams.hNewParamsTransformByQueryString(vFacetParams, "UTF-8"); // Get Params
                  String vFacetName = vParams.hGetValueParam("facet"); // On va chercher la facette cherchée
                  IHModule vModule = vItem.hGetItemType().hGetSgnModule(vFacetName, vSgn);
                  // Le module doit être une facette
                  if (vModule == null || !(vModule instanceof IFacet)) {
                    vOk = false;
                    break;
                  } else {
                    ISrcNode vSrc = ((IFacet) vModule).getFacet(vItem.getSrcNode(), vIdSubItem.length() > 0 ? vIdSubItem : null, vParams);
                    if (vSrc != null && vSrc.getLastModifWithChildren() == Long.parseLong(vTime)) {
                    } else {
                      vOk = false;
                      break;
                    }
                  }
                }
              }
            }
            if (!vOk) {
              // on a une erreur on réaloue un nouveau fichier
              // The old file is kept until saveCache replaces it. The new definition restarts from
              // the prefix so that dependencies are added again.
              fOldFile = fFileCache;
              fFileCache = File.createTempFile("fac", "", fCacheMgr);
              // Set once the new file exists: a failed creation leaves the cache to verify again.
              fCachDef.fStatus = 2;
              int vTab = fCachDef.fDef.indexOf('\t');
              fNewDef = new StringBuilder(vTab + 128);
              fNewDef.append(fCachDef.fDef.substring(0, vTab)); // On copie la transf Path
            }
            return vOk;

          case 0:
            // A failed creation is taken as a missing cache dir: the dir is created and creation
            // is retried once, and a second failure propagates.
            try {
              // On va avoir besoin d'un fichier
              fFileCache = File.createTempFile("fac", "", fCacheMgr);
            } catch (Exception ex) {
              // le cache dir n'existe pas, on le crée
              fCacheMgr.mkdirs();
              fFileCache = File.createTempFile("fac", "", fCacheMgr);
            }
            fCachDef.fStatus = 2;

            fNewDef = new StringBuilder(fCachDef.fDef.length() + 128);
            fNewDef.append(fCachDef.fDef);
            return false;

          // Another caller is rebuilding, so the status is read again every 200 ms.
          default:
            // Le cache est en cours de construction => on attend que cela bouge
            Thread.sleep(200);
            break;
        }
      }
    }
  }

  @Override
  public void saveCache() throws Exception {
    fCachDef.fDef = fNewDef.toString();
    // With no old file, this is the first build. Otherwise the old file is deleted after the new
    // definition is saved, and a failed deletion is ignored.
    if(fOldFile == null){
      fCacheMgr.saveNewCacheDef(fCachDef, fFileCache);
    } else {
      fCacheMgr.saveCacheDef(fCachDef, fFileCache);
      try{
        fOldFile.delete();
      } catch (Exception ex){
      }
    }
  }

  @Override
  public void cancelCache() {
    // Restores 1 when a previous cache file existed, so waiting callers verify it again, else 0.
    fCachDef.fStatus = fOldFile == null ? (short) 0 : (short) 1;
    try{
      fFileCache.delete();
    } catch (Exception ex){
    }
  }

  @Override
  public void addDependance(IHItemDef pItem, String pIdSubItem, HTransformParams pFacetParams, long pLastUpdt) throws Exception {
    // Writes the five fields in the order isUpToDate reads them. Null sub item or params become
    // empty fields, and empty params make the dependency checked as an item definition. Values
    // must not contain tabs. Valid only after isUpToDate returned false.
    fNewDef.append('\t').append(pItem.hGetSpace()).append('\t').append(pItem.hGetCode());
    fNewDef.append('\t');
    if(pIdSubItem != null) fNewDef.append(pIdSubItem);
    fNewDef.append('\t');
    if(pFacetParams != null) fNewDef.append(pFacetParams);
    fNewDef.append('\t').append(pLastUpdt);
  }
}
