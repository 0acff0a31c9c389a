package com.velvevo.m.bdp.module.save.automultires;

import com.velvevo.m.bdp.item.IHItem;
import com.velvevo.m.bdp.item.IHItemDef;
import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.m.bdp.itemcontent.IHContentAccess;
import com.velvevo.m.bdp.itemcontent.IHResourceDef;
import com.velvevo.m.bdp.itemtype.IHItemType;
import com.velvevo.m.bdp.module.save.HModuleSave;
import com.velvevo.m.bdp.module.save.HStreamHandler;
import com.velvevo.m.bdp.module.save.IHModuleSave;
import com.velvevo.m.bdp.transaction.IHTransaction;
import com.velvevo.s.fw.log.HLogMgr;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Save module for items that may hold several resources. Each generation module in the list can be
 * limited by a regular expression on a resource uri, and it is only called when that resource
 * exists.
 */
public class HModuleSaveAutoMultiRes extends HModuleSave implements IHModuleSave {
  /**
   * C'est un wrapper du module à appeler par une expression régulière de Pattern pour ne le déclencher que si la resource existe
   */
  public static class GenItemUriRes extends GenItem {
    public Pattern fUriRes = null;
    public String fErrorIfNotExist = null;
    public String fWarningIfNotExist = null;
    public String fErrorIfLength0 = null;
    public String fWarningIfLength0 = null;
  }

  /**
   * Tampon permetant de faire la correspondance entre une resource (son uri et son stream en lecture)
   */
  public static class Res {
    public String fUriRes = null;
    public boolean fDoesNotExist = false;
    private HStreamHandler fStream = null;
    private InputStream fIs = null;

    /**
     * Opens the stream once and caches it. A failed lookup is also remembered through
     * fDoesNotExist, so the repository is not asked again. An empty uri stands for the item
     * itself. Returns null when the resource is not found.
     */
    public HStreamHandler getStreamHandler(IHItemType pItemType, IHItemDef pItemDef) throws Exception {
      if (fDoesNotExist)
        return null;
      if (fStream != null)
        return fStream;
      IHContentAccess contentAccess = pItemType.hGetWorkspace().hGetRepository().hGetContentAccess();
      InputStream is = contentAccess.hReadStream(pItemDef.hGetId(), null, fUriRes, null, null);
      if (is != null) {
        fStream = new HStreamHandler(is);
      } else {
        // Only the item root gets this fallback: when reading the root yields nothing, the item is
        // multi-resource and its main content is stored as "/" plus the item code.
        if (fUriRes.length() == 0) {
          is = contentAccess.hReadStream(pItemDef.hGetId(), null, "/"+pItemDef.hGetCode(), null, null);
        }
        if (is != null) {
          fStream = new HStreamHandler(is);
        } else {
          fDoesNotExist = true;
        }
      }
      fIs = is;
      return fStream;
    }

    private void xClose() throws Exception {
      if (fIs != null) {
        fStream.hCloseAndPurgeCache();
        fIs.close();
        fIs = null;
      }
    }
  }

  public HModuleSaveAutoMultiRes(IHItemType pItemType, String pCdModule) {
    super(pItemType, pCdModule);
  }

  /**
   * @see com.velvevo.m.bdp.module.save.IHModuleSave#hSaveItem(com.velvevo.m.bdp.item.IHItemDef, java.lang.String, com.velvevo.m.bdp.module.save.HStreamHandler, java.lang.String, int, com.velvevo.m.bdp.transaction.IHTransaction)
   */
  public IHItem hSaveItem(IHItemDef pItemToSave, String pUriRes, HStreamHandler pSource, String pUser, int pJobId, IHTransaction pTransaction) throws Exception {
    IHWorkspace workspace = fItemType.hGetWorkspace();
    IHContentAccess contentAccess= workspace.hGetRepository().hGetContentAccess();
    IHItem newVersionItem=workspace.hCreateItem(fItemType, pItemToSave.hGetSpace(), pItemToSave.hGetCode());
    newVersionItem.hSetUser(pUser);

    // The caller's transaction is reused when one is given, and then it is neither committed nor
    // rolled back here.
    IHTransaction tr=pTransaction!=null?pTransaction:workspace.hTransactionOpen();
    try {
      // An id above zero means the item is already stored, so it is converted to multi-resource
      // before a named resource is written into it. New items skip this.
      if(pItemToSave.hGetId()>0){
        contentAccess.hTransformItem2MultiRes(pItemToSave.hGetId(), tr, pItemToSave.hGetCode());
      }
      // A null uri targets the main resource, named after the item code.
      if (pUriRes==null) {
        pUriRes="/"+pItemToSave.hGetCode();
      }

      // This runs before the item is saved, so the content errors it adds are already on the item
      // when hSaveItem is called.
      xFillItem(newVersionItem, pItemToSave, pUriRes, false, pSource);

      workspace.hSaveItem(newVersionItem, tr, pJobId);
      contentAccess.hWrite(newVersionItem.hGetId(), fItemType.hGetContentFormat(), pUriRes, (pSource!=null)?pSource.hGetLastInputStream():null, tr);
      if(pTransaction==null){
        workspace.hTransactionCommit(tr);
      }
      return newVersionItem;
    } catch (Exception e) {
      if(pTransaction==null){
        workspace.hTransactionRollback(tr);
      }
      throw e;
    } catch (Throwable t) {
      if(pTransaction==null){
        workspace.hTransactionRollback(tr);
      }
      throw HLogMgr.hNewException(HLogMgr.hGetMessage(t));
    }
  }


  public IHItem hCopyItem(IHItemDef pItemToSave, IHItemDef pItemToClone, String pUser, int pJobId) throws Exception {
    IHWorkspace workspace = fItemType.hGetWorkspace();
    IHContentAccess contentAccess= workspace.hGetRepository().hGetContentAccess();
    IHItem newVersionItem=workspace.hCreateItem(fItemType, pItemToSave.hGetSpace(), pItemToSave.hGetCode());
    newVersionItem.hSetUser(pUser);
    IHTransaction tr=workspace.hTransactionOpen();
    try {
      InputStream in = null;
      HStreamHandler sh = null;
      try {
        in = contentAccess.hReadStream(pItemToClone.hGetId(), null, null, null, tr);
        sh = (in != null) ? new HStreamHandler(in) : null;
        if (in == null) { // multires
          int idToClone = pItemToSave.hGetId();
          // A target that is not stored yet has no id to write resources under. It is saved first,
          // and pItemToSave is replaced so that xFillItem later sees an id above zero and finds
          // the copied resources.
          if (idToClone <= 0) {
            workspace.hSaveItem(newVersionItem, tr, pJobId);
            idToClone = newVersionItem.hGetId();
            pItemToSave = newVersionItem;
          }
          List<IHResourceDef> lst = new ArrayList<IHResourceDef>();
          contentAccess.hListResourceDef(lst, pItemToClone.hGetId(), fItemType.hGetContentFormat(), null, false, null);
          String rootUri = "/"+pItemToClone.hGetCode();
          for (int iLst = 0; iLst < lst.size(); iLst++) {
            IHResourceDef resourceToClone = lst.get(iLst);
            // A uri ending in "/" is a folder and is created by writing a null stream.
            if (resourceToClone.hGetUriRes().endsWith("/")) {
              contentAccess.hWrite(idToClone, fItemType.hGetContentFormat(), resourceToClone.hGetUriRes(), null, tr);
            } else {
              InputStream inR = contentAccess.hReadStream(pItemToClone.hGetId(), null, resourceToClone.hGetUriRes(), null, tr);
              try {
                // Only the root resource is renamed to the target code, for example "/a.xml"
                // becomes "/b.xml". Every other uri is kept as it is.
                contentAccess.hWrite(idToClone, fItemType.hGetContentFormat(), (resourceToClone.hGetUriRes().equals(rootUri))?"/"+pItemToSave.hGetCode():resourceToClone.hGetUriRes(), inR, tr);
              } finally {
                if (inR != null)
                  inR.close();
              }
            }
          }
        }
        xFillItem(newVersionItem, pItemToSave, null, false, sh);
        workspace.hSaveItem(newVersionItem, tr, pJobId);
        contentAccess.hWrite(newVersionItem.hGetId(), fItemType.hGetContentFormat(), null, (sh != null) ? sh.hGetLastInputStream() : null, tr);
      } finally {
        if (in != null)
          in.close();
        if (sh != null)
          sh.hCloseAndPurgeCache();
      }
      workspace.hTransactionCommit(tr);
      return newVersionItem;
    } catch (Exception e) {
      workspace.hTransactionRollback(tr);
      throw e;
    } catch (Throwable t) {
      workspace.hTransactionRollback(tr);
      throw HLogMgr.hNewException(HLogMgr.hGetMessage(t));
    }
  }


  /**
   * Ajoute un module de génération, filtré par une expression régulière sur l'uri de la ressource (si fournie).
   * Un module déjà présent n'est pas ajouté une seconde fois.
   */
  public void xAddModuleGenItem(String pCdModule, String pUriRes, String pErrorIfLength0, String pWarningIfLength0, String pErrorIfNotExist, String pWarningIfNotExist) {
    if (fGenItemList == null) {
      fGenItemList = new ArrayList(3);
    }
    GenItemUriRes genItem = new GenItemUriRes();
    genItem.fCdModule = pCdModule;
    if (!fGenItemList.contains(genItem)) {
      genItem.fUriRes = (pUriRes != null && pUriRes.length() > 0) ? Pattern.compile(pUriRes) : null;
      genItem.fErrorIfLength0 = pErrorIfLength0;
      genItem.fWarningIfLength0 = pWarningIfLength0;
      genItem.fErrorIfNotExist = pErrorIfNotExist;
      genItem.fWarningIfNotExist = pWarningIfNotExist;
      fGenItemList.add(genItem);
    }
  }


  /**
   * @param pItemToSave Le nouvel Item à enrichir en fonction de la liste des ressources à générer (avec leur module)
   * @param pItemVersionSource L'item source qui sera modifié (identifiant <= 0 si l'item n'existe pas encore)
   * @param pUriRes L'uri de la resource qui vient d'être modifiée
   * @param pIsDeleteRes Soit on modifie une ressource, soit on en supprime une
   * @param pSourceRes Soit le stream de la ressource modifiée, soit null
   */
  public void xFillItem(IHItem pItemToSave, IHItemDef pItemVersionSource, String pUriRes, boolean pIsDeleteRes, HStreamHandler pSourceRes) throws Exception {
    if (fGenItemList != null) {
      /**
       * Le tableau des resources, on ajoute la ressource modifiée comme seule ressource chargée, les potentielles autres ressources seront chargées à la demande si nécessaire
       */
      List<Res> lstRes = new ArrayList<Res>();
      Res res = new Res();
      res.fUriRes = pUriRes == null ? "" : pUriRes;
      // A uri equal to "/" plus the code, ignoring case, is treated as the item itself. For
      // example, with code "a.xml", "/A.XML" has length 6, which is 5 plus 1, so it becomes "".
      // The first character is skipped without being checked.
      if (pUriRes != null && (pUriRes.length() - 1 == pItemToSave.hGetCode().length()) && pUriRes.regionMatches(true, 1, pItemToSave.hGetCode(), 0, pItemToSave.hGetCode().length())){
        res.fUriRes="";
      }
      if (pIsDeleteRes) {
        res.fDoesNotExist = true;
      } else {
        res.fStream = pSourceRes;
        // Without a stream, existence is checked. For a folder root, the item exists only if "/"
        // plus the code exists.
        if (res.fStream == null && res.fUriRes.length() == 0) {
          if (pItemVersionSource.hGetId() > 0) {
            IHResourceDef def = fItemType.hGetWorkspace().hGetRepository().hGetContentAccess().hGetResourceDef(pItemVersionSource.hGetId(), fItemType.hGetContentFormat(), null, null, null);
            if (def.hIsFolder()) {
              def = fItemType.hGetWorkspace().hGetRepository().hGetContentAccess().hGetResourceDef(pItemVersionSource.hGetId(), fItemType.hGetContentFormat(), "/" + pItemVersionSource.hGetCode(), null, null);
              res.fDoesNotExist = def == null;
            }
          } else {
            // An item that is not stored yet has no stored content.
            res.fDoesNotExist = true;
          }
        }
      }
      lstRes.add(res);

      /**
       * On traite les modules à la suite les uns des autres. A chaque module, on vérifie s'il s'applique à une ressource ou pas (ou s'il n'y a pas de filtre, ce qui signifie qu'il s'applique à l'item lui-même et pas à une ressource précise
       */
      List<String> alUriRes = null;
      try {
      for (int iModule = 0; iModule < fGenItemList.size(); iModule++) {
        // Entries must have been added through xAddModuleGenItem, or this cast fails.
        GenItemUriRes module = (GenItemUriRes) fGenItemList.get(iModule);
        IHResourceDef resDef = null;
        res = null;
        if (module.fUriRes != null) {
          // The first match wins. The modified resource is first in the list, so it takes
          // priority.
          for (int iRes = 0; iRes < lstRes.size(); iRes++) {
            Res testRes = lstRes.get(iRes);
            // matches() requires the whole uri to match the pattern.
            if (module.fUriRes.matcher(testRes.fUriRes).matches()) {
              res = testRes;
              break;
            }
          }
        }

        /**
         * S'il n'y a pas de ressource définie, le module appelé n'aurait aucun impact sur l'adresse de la ressource, on ne doit donc pas lire le contenu ni chercher l'existence de la ressource
         */
        if (res == null) { // On cherche dans les ressources par uriRes
          res = new Res();
          if (module.fUriRes != null) {
            if (alUriRes == null) {
              alUriRes = new ArrayList<String>();
              if (pItemVersionSource.hGetId() > 0) {
                fItemType.hGetWorkspace().hGetRepository().hGetContentAccess().hListUriRes(alUriRes, pItemVersionSource.hGetId(), fItemType.hGetContentFormat(), null, false, null);
              }
            }
            // When no stored uri matches, the Res is not kept, so a later module with the same
            // pattern searches again.
            res.fDoesNotExist = true;
            for (int iAlRes = 0; iAlRes < alUriRes.size(); iAlRes++) {
              String strUri = alUriRes.get(iAlRes);
              if (module.fUriRes.matcher(strUri).matches()) {
                res.fUriRes = strUri;
                res.fDoesNotExist = false;
                // Kept so that later modules matching the same uri share its cached stream.
                lstRes.add(res);
                break;
              }
            }
          } else {
            // A module without a filter applies to the item root.
            res.fUriRes = "";
            if (pItemVersionSource.hGetId() > 0) {
              resDef = fItemType.hGetWorkspace().hGetRepository().hGetContentAccess().hGetResourceDef(pItemVersionSource.hGetId(), fItemType.hGetContentFormat(), null, null, null);
              if (resDef.hIsFolder()) {
                resDef = fItemType.hGetWorkspace().hGetRepository().hGetContentAccess().hGetResourceDef(pItemVersionSource.hGetId(), fItemType.hGetContentFormat(), "/" + pItemVersionSource.hGetCode(), null, null);
                res.fDoesNotExist = resDef == null;
              }
            } else {
              res.fDoesNotExist = true;
            }
            lstRes.add(res);
          }
        }

        /**
         * S'il n'existe pas, passer directement au module suivant sans appeler !!!
         */
        if (res.fDoesNotExist) {
          if (module.fErrorIfNotExist != null) {
            pItemToSave.hAddContentError("system.missingfile", module.fErrorIfNotExist, null);
          }
          if (module.fWarningIfNotExist != null) {
            pItemToSave.hAddContentError("system.missingfile", module.fWarningIfNotExist, null);
          }
        } else {
          /**
           * S'il existe, alors qu'il doit avoir une longueur > 0, appeler l'erreur / warning
           */
          if (module.fErrorIfLength0 != null || module.fWarningIfLength0 != null) {
            boolean isEmpty = true;
            if (res.fStream != null) {
              // Reading one byte is enough to tell if the content is empty. Closing releases this
              // cached copy only.
              InputStream is = res.fStream.hGetCachedInputStream();
              isEmpty = is.read() < 0;
              is.close(); // Pour le VFS
            } else {
              // A definition already fetched for the root is reused.
              if (resDef == null) {
                resDef = fItemType.hGetWorkspace().hGetRepository().hGetContentAccess().hGetResourceDef(pItemVersionSource.hGetId(), fItemType.hGetContentFormat(), res.fUriRes, null, null);
                if (resDef != null && resDef.hIsFolder()) {
                  resDef = fItemType.hGetWorkspace().hGetRepository().hGetContentAccess().hGetResourceDef(pItemVersionSource.hGetId(), fItemType.hGetContentFormat(), "/" + pItemVersionSource.hGetCode(), null, null);
                }
              }
              isEmpty = (resDef == null) || (resDef.hGetLength() <= 0);
            }
            if (isEmpty) {
              if (module.fErrorIfLength0 != null) {
                pItemToSave.hAddContentError("system.emptyfile", module.fErrorIfLength0, null);
              }
              if (module.fWarningIfLength0 != null) {
                pItemToSave.hAddContentError("system.emptyfile", module.fWarningIfLength0, null);
              }
            }
          }
          /**
           * Et enfin, on appelle le module !
           */
          if (module.fModule != null) {
            // The stream is opened only at this point, and only for modules that are actually
            // called.
            xCallGenItemModule(pItemToSave, module.fModule, res.fUriRes, res.getStreamHandler(fItemType, pItemVersionSource));
          }
        }
      }
      } finally {
        for (int iRes = 0; iRes < lstRes.size(); iRes++) {
          lstRes.get(iRes).xClose();
        }
      }

    }
  }

}
