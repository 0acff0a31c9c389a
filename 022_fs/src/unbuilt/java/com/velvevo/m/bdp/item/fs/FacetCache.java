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

/**
 * When isUpToDate returns false, this instance owns the entry (INWRITE). It must then end with
 * saveCache or cancelCache, or threads waiting on the same entry loop forever.
 */
public class FacetCache implements IFacetCache {

  protected CacheMgr fCacheMgr;
  protected XItemCache fItem;
  protected CacheMgr.CacheDef fCachDef;

  protected File fFileCache;
  protected StringBuffer fNewDef;
  /**
   * This is non-null only while an existing entry is being rebuilt. It selects replace or append
   * in saveCache, and the status restored by cancelCache.
   */
  protected File fOldFile = null;
  
  public FacetCache(CacheMgr pCacheMgr, XItemCache pItem, CacheMgr.CacheDef pCacheDef) {
    this.fCacheMgr = pCacheMgr;
    this.fItem = pItem;
    this.fCachDef = pCacheDef;
  }

  public File getFileCache() throws Exception {
    return fFileCache;
  }

  
  public boolean isUpToDate() throws Exception {
    int pos;
    // All instances sharing a CacheDef serialize here. saveCache and cancelCache do not take this
    // lock.
    synchronized(fCachDef) {
      for (;;) {
        switch (fCachDef.fStatus) {
          case CacheMgr.STATUS_NEW:
            // Réinitialise le cache, la construction est à refaire
            // Crée un fichier cache à la volée et construit le StringBuffer
            try {
              // The status moves to INWRITE only after the temporary file exists, so a failure
              // here leaves the entry NEW.
              fFileCache = File.createTempFile("fac", "", fCacheMgr);
            } catch (Exception eException) {
              // Etre certain que le répertoire existe
              fCacheMgr.mkdirs();
              fFileCache = File.createTempFile("fac", "", fCacheMgr);
            }
            // Informe les autres threads que l'on est en cours de construction du cache
            fCachDef.fStatus = CacheMgr.STATUS_INWRITE;
            // Créer le buffer pour reconstruire la def
            fNewDef = new StringBuffer(fCachDef.fDef.length() + 128);
            // Sauver la ligne de base
            fNewDef.append(fCachDef.fDef);
            // Indique que le cache n'a pas été trouvé
            return false;
          case CacheMgr.STATUS_OK:
            // vérifie toutes les dépendances
            pos = fCachDef.fDef.lastIndexOf('\t');
            fFileCache = new File(fCacheMgr, fCachDef.fDef.substring(pos + 1));
            {
              boolean upToDate = true;
              // Lecture des dépendances
              int posI = 0;
              pos = fCachDef.fDef.indexOf('\t');
              // The loop skips the key, then reads five fields per pass while two more tabs
              // follow, so the trailing file name is never read as a dependency. For example,
              // "k\ts\tc\t\t\t42\tfac1" holds one dependency and file fac1.
              while (((pos = fCachDef.fDef.indexOf('\t', posI = (pos + 1))) >= 0) && fCachDef.fDef.indexOf('\t', pos + 1) >= 0) {
                // Lire les 5 infos de dépendance
                String dependenceSpace = fCachDef.fDef.substring(posI, pos);
                posI = pos + 1;
                pos = fCachDef.fDef.indexOf('\t', posI);
                String dependenceCode = fCachDef.fDef.substring(posI, pos);
                posI = pos + 1;
                pos = fCachDef.fDef.indexOf('\t', posI);
                String dependenceSubItem = fCachDef.fDef.substring(posI, pos);
                posI = pos + 1;
                pos = fCachDef.fDef.indexOf('\t', posI);
                String dependenceQueryStr = fCachDef.fDef.substring(posI, pos);
                posI = pos + 1;
                pos = fCachDef.fDef.indexOf('\t', posI);
                String dependenceDate = fCachDef.fDef.substring(posI, pos);
                // An empty query string marks a dependency on an item definition, checked by its
                // modification time in milliseconds.
                if (dependenceQueryStr.length() == 0) {
                  // Dépendance sur une définition d'item
                  IHItemDefVers itemDef = (IHItemDefVers) fItem.fWsp.hGetItemDefVers(dependenceSpace, dependenceCode, null);
                  if (itemDef.hGetModifDt().getTime() == Long.parseLong(dependenceDate)) {
                    // Dépendance Ok, passer à la suivante
                    continue;
                  } else {
                    // Il y a eu une MAJ, le cache est périmé
                    // Forcer la continuation de la méthode pour le reconstruire entièrement
                    upToDate = false;
                    // This break leaves only the while loop, not the switch.
                    break;
                  }
                } else {
                  // Dépendance sur une Facet, Calculer le signature de l'item dont dépend la facet
                  IHItem itemDep = fItem.fWsp.hGetItem(dependenceSpace, dependenceCode, null);
                  if (itemDep != null) {
                    // Calculer sa signature
                    String sgn;
                    if (dependenceSubItem.length() > 0) {
                      sgn = itemDep.hGetSubItemSgn(dependenceSubItem);
                    } else {
                      sgn = itemDep.hGetSignature();
                    }
                    // Récupérer la définition de la facet
                    HParamsQueryString queryString = new HParamsQueryString(dependenceQueryStr);
                    String facetName = queryString.hGetValue("facet");
                    ISgnModule module = itemDep.hGetItemType().hGetSgnModule(facetName, sgn);
                    if (module == null || !(module instanceof IFacet)) {
                      // la facet n'existe pas , le facet cache est périmé, reconstruit mais forcer à null
                      // Forcer la continuation de la méthode pour le reconstruire entièrement
                      upToDate = false;
                      break;
                    }
                    // Générer la Facet
                    IFacet facetItem = (IFacet)module;
                    IHSource facetToCache = facetItem.getFacet(itemDep, dependenceSubItem.length() > 0 ? dependenceSubItem : null, queryString);
                    if (facetToCache == null || facetToCache.hGetLastModifWithChilds() != Long.parseLong(dependenceDate)) {
                      // La dépendance est rompue, le facet cache est périmé, reconstruit mais forcer à null
                      // Forcer la continuation de la méthode pour le reconstruire entièrement
                      upToDate = false;
                      break;
                    }
                    // Dépendance Ok, continuer à vérifier les autres
                    continue;
                  } else {
                    // L'item dont dépendait la facet n'existe plus, le facet cache est périmé, reconstruit mais forcer à null
                    // Forcer la continuation de la méthode pour le reconstruire entièrement
                    upToDate = false;
                    break;
                  }
                }
              }
              if (!upToDate) {
                // Crée un fichier temporaire
                fOldFile = fFileCache;
                // The old file is kept so saveCache can delete it once the index names the new
                // one. The rebuilt line restarts from the key alone.
                fFileCache = File.createTempFile("fac", "", fCacheMgr);
                // Informe les autres threads que l'on se met en cours de modification du cache
                // (only once the temporary file exists, so a failure here leaves the entry OK)
                fCachDef.fStatus = CacheMgr.STATUS_INWRITE;
                // Construire le StringBuffer de la ligne de la Def et initialiser la Def
                pos = fCachDef.fDef.indexOf('\t');
                fNewDef = new StringBuffer(pos + 128);
                fNewDef.append(fCachDef.fDef.substring(0, pos));
              }
              return upToDate;
            }
          default:
            // Une autre écriture est en cours, attente 
            Thread.sleep(200);
            break;
        }
      }
    }
  }

  public void saveCache() throws Exception {
    fCachDef.fDef = fNewDef.toString();
    if (fOldFile == null) {
      // Simple ajout
      fCacheMgr.saveNewCacheDef(fCachDef, fFileCache);
    } else {
      // Remplacement de l'ancien cache, puis suppression de l'ancien fichier
      fCacheMgr.saveCacheDef(fCachDef, fFileCache);
      try {
        fOldFile.delete();
      } catch(Exception e) {
        // Ignorer l'erreur
      }
    }
  }

  
  public void cancelCache() {
    // The entry goes back to NEW, or to OK with its previous line and file, which are checked
    // again on the next call.
    fCachDef.fStatus = fOldFile == null ? CacheMgr.STATUS_NEW : CacheMgr.STATUS_OK;
    try {
      fFileCache.delete();
    } catch(Exception e) {
      // Ignorer l'erreur
    }
  }

  
  public void addDependance(IHItemDef pItem, String pSubItemCode, HParamsQueryString pFacetQueryString, long pModifDate) throws Exception {
    // Fields must hold no tab, since isUpToDate splits on tabs. A null sub-item or query string
    // becomes an empty field. For example, s, c, null, null, 42 appends "\ts\tc\t\t\t42".
    fNewDef.append('\t').append(pItem.hGetSpace()).append('\t').append(pItem.hGetCode()).append('\t');
    if (pSubItemCode != null) {
      fNewDef.append(pSubItemCode);
    }
    fNewDef.append('\t');
    if (pFacetQueryString != null) {
      fNewDef.append(pFacetQueryString);
    }
    fNewDef.append('\t').append(pModifDate);
  }

}
