/*
 * Saves and copies items whose content is stored as several resources, and checks configured
 * generated-item entries against those resources. hSaveItem and hCopyItem each create an item
 * under the previous definition's space and code, run xFillItem, save the item and write its
 * content in one transaction. xFillItem keeps one Res per distinct resource URI, so that entries
 * sharing a URI look up its existence and stream only once. It then reports missing or empty
 * resources and calls each entry's module. Entries are registered beforehand through
 * xAddModuleGenItem.
 */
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

public class HModuleSaveAutoMultiRes extends HModuleSave implements IHModuleSave {
  /**
   * One configured entry: the resource URI it reads ("" for the root) and the messages to report
   * when that resource is missing or empty; a null message turns that check off.
   */
  public static class GenItemUriRes extends GenItem {
    public String fUriRes = null;
    public String fErrorIfNotExist = null;
    public String fWarningIfNotExist = null;
    public String fErrorIfLength0 = null;
    public String fWarningIfLength0 = null;
  }

  /**
   * Per-URI state built by xFillItem: whether the resource is known to be missing, and its stream
   * once it has been read.
   */
  public static class Res {
    public String fUriRes = null;
    public boolean fDoesNotExist = false;
    // contient le stream créé par la ressource de façon éventuellement non persistante
    // (non write)
    private HStreamHandler fStream = null;

    /**
     * Returns the cached handler, or null once the resource is known to be missing. Otherwise it
     * reads the URI from the previous item's content. For the root URI "" with nothing found, it
     * falls back to "/" plus the item code, e.g. "/logo" for code "logo". A failed read marks the
     * entry missing, so later calls skip the repository.
     */
    public HStreamHandler getStreamHandler(IHItemType pItemType, IHItemDef pPreviousItemDef) throws Exception {
      if (fDoesNotExist) return null;
      if (fStream != null) return fStream;
      InputStream vInputStream = pItemType.hGetWorkspace().hGetRepository().hGetContentAccess().hReadStream(pPreviousItemDef.hGetId(),
          null, fUriRes, null, null);
      if (vInputStream != null) {
        fStream = new HStreamHandler(vInputStream);
      } else {
        if (fUriRes.length() == 0) {
          vInputStream = pItemType.hGetWorkspace().hGetRepository().hGetContentAccess().hReadStream(pPreviousItemDef.hGetId(), null,
              "/".concat(pPreviousItemDef.hGetCode()), null, null);
        }
        if (vInputStream != null) {
          fStream = new HStreamHandler(vInputStream);
        } else {
          fDoesNotExist = true;
        }
      }
      return fStream;
    }
  }

  public HModuleSaveAutoMultiRes(IHItemType pItemType, String pCdModule) {
    super(pItemType, pCdModule);
  }

  public IHItem hSaveItem(IHItemDef pPreviousItemDef, String pUriRes, int pHistoMode, HStreamHandler pStreamHandler, String pUsr, IHTransaction pTrans)
      throws Exception {
    IHWorkspace vWsp = fItemType.hGetWorkspace();
    IHContentAccess vContentAccess = vWsp.hGetRepository().hGetContentAccess();
    IHItem vResult;
    vResult = vWsp.hCreateItem(fItemType, pPreviousItemDef.hGetSpace(), pPreviousItemDef.hGetCode());
    vResult.hSetUser(pUsr);
    // A caller-supplied transaction is only used here: commit and rollback happen only when this
    // method opened the transaction itself.
    IHTransaction vTrans = (pTrans != null) ? pTrans : vWsp.hTransactionOpen();
    try {
      // An item already stored (id above zero) is converted to multi-resource storage before its
      // resource is written again.
      if (pPreviousItemDef.hGetId() > 0) {
        vContentAccess.hTransformItem2MultiRes(pPreviousItemDef.hGetId(), vTrans, pPreviousItemDef.hGetCode());
      }
      // A null URI targets the root resource named after the item code, which xFillItem then
      // treats as the root "".
      if (pUriRes == null) {
        pUriRes = "/".concat(pPreviousItemDef.hGetCode());
      }
      // The checks run before the save, so any content errors they add are on the item when it is
      // saved.
      xFillItem(vResult, pPreviousItemDef, pUriRes, false, pStreamHandler);
      vWsp.hSaveItem(vResult, pHistoMode, vTrans);
      // The item is saved first because its id is only known after the save; the stream is the one
      // the checks may have cached.
      vContentAccess.hWrite(vResult.hGetId(), fItemType.hGetContentFormat(), pUriRes, (pStreamHandler != null) ? pStreamHandler.hGetLastInputStream() : null,
          vTrans);
      if (pTrans == null) vWsp.hTransactionCommit(vTrans);
    } catch (Exception e) {
      if (pTrans == null) vWsp.hTransactionRollback(vTrans);
      throw e;
    } catch (Throwable e) {
      if (pTrans == null) vWsp.hTransactionRollback(vTrans);
      throw HLogMgr.hNewException(HLogMgr.hGetMessage(e));
    }
    return vResult;

  }

  /**
   * Always runs in its own transaction. The content of pItemSrc goes to a new item under the
   * previous definition's space and code.
   */
  public IHItem hCopyItem(IHItemDef pPreviousItemDef, IHItemDef pItemSrc, String pUsr) throws Exception {
    IHWorkspace vWsp = fItemType.hGetWorkspace();
    IHContentAccess vContentAccess = vWsp.hGetRepository().hGetContentAccess();
    IHItem vResult;
    vResult = vWsp.hCreateItem(fItemType, pPreviousItemDef.hGetSpace(), pPreviousItemDef.hGetCode());
    vResult.hSetUser(pUsr);
    IHTransaction vTrans = vWsp.hTransactionOpen();
    try {
      InputStream vStream = null;
      HStreamHandler vStreamHandler = null;
      try {
        // A null URI reads the source's single stream; a null result means the source holds
        // several resources.
        vStream = vContentAccess.hReadStream(pItemSrc.hGetId(), null, null, null, vTrans);
        vStreamHandler = (vStream != null) ? new HStreamHandler(vStream) : null;
        if (vStream == null) {
          // item source multi-res : copie des ressources une à une
          int vIdDest = pPreviousItemDef.hGetId();
          // A target without an id is saved first to obtain one, and from then on it stands in for
          // pPreviousItemDef.
          if (vIdDest <= 0) {
            // on doit créer un item avant de pouvoir copier les fichiers
            vWsp.hSaveItem(vResult, 0, vTrans);
            vIdDest = vResult.hGetId();
            pPreviousItemDef = vResult;
          }
          List vListSrc = new ArrayList();
          vContentAccess.hListResourceDef(vListSrc, pItemSrc.hGetId(), fItemType.hGetContentFormat(), null, false, null);
          // Example: with source code "a" and destination code "b", "/a" is written as "/b", while
          // every other URI keeps its path.
          String vUriResImageRoot = "/".concat(pItemSrc.hGetCode());
          for (int i = 0; i < vListSrc.size(); i++) {
            IHResourceDef vResDef = (IHResourceDef) vListSrc.get(i);
            // URIs ending in "/" are folders and are created with no stream.
            if (vResDef.hGetUriRes().endsWith("/")) { // folder
              vContentAccess.hWrite(vIdDest, fItemType.hGetContentFormat(), vResDef.hGetUriRes(), null, vTrans);
            } else { // fichier
              InputStream vStreamRes = vContentAccess.hReadStream(pItemSrc.hGetId(), null, vResDef.hGetUriRes(), null, vTrans);
              try {
                // l'image racine porte le code de l'item source : elle est réécrite
                // sous le code de l'item destination
                vContentAccess.hWrite(vIdDest, fItemType.hGetContentFormat(), (vResDef.hGetUriRes().equals(vUriResImageRoot)) ? "/".concat(pPreviousItemDef.hGetCode()) : vResDef.hGetUriRes(),
                    vStreamRes, vTrans);
              } finally {
                if (vStreamRes != null) vStreamRes.close();
              }
            }
          }
        }
        // For a multi-resource source vStreamHandler is null, so xFillItem checks the resources
        // already copied to the target.
        xFillItem(vResult, pPreviousItemDef, null, false, vStreamHandler);
        vWsp.hSaveItem(vResult, 0, vTrans);
        vContentAccess.hWrite(vResult.hGetId(), fItemType.hGetContentFormat(), null, (vStreamHandler != null) ? vStreamHandler.hGetLastInputStream() : null,
            vTrans);
      } finally {
        if (vStream != null) vStream.close();
        // On every path this closes both the raw stream and the handler's cache, before the commit
        // or rollback.
        if (vStreamHandler != null) vStreamHandler.hCloseAndPurgeCache();
      }
      vWsp.hTransactionCommit(vTrans);
    } catch (Exception e) {
      vWsp.hTransactionRollback(vTrans);
      throw e;
    } catch (Throwable e) {
      vWsp.hTransactionRollback(vTrans);
      throw HLogMgr.hNewException(HLogMgr.hGetMessage(e));
    }
    return vResult;
  }

  /**
   * Creates the entry list lazily. The contains test runs while only the module code is set, and
   * the new entry is added only if no equal entry is found. A null URI becomes the root "".
   */
  public void xAddModuleGenItem(String pCodeModule, String pUriRes, String pErrorIfLength0,
      String pWarningIfLength0, String pErrorIfNotExist, String pWarningIfNotExist) {
    if (fGenItemList == null) fGenItemList = new ArrayList(3);
    GenItemUriRes vNewGenItem = new GenItemUriRes();
    vNewGenItem.fCdModule = pCodeModule;
    if (!fGenItemList.contains(vNewGenItem)) {
      vNewGenItem.fUriRes = (pUriRes == null) ? "" : pUriRes; // null donne la racine
      vNewGenItem.fErrorIfLength0 = pErrorIfLength0;
      vNewGenItem.fWarningIfLength0 = pWarningIfLength0;
      vNewGenItem.fErrorIfNotExist = pErrorIfNotExist;
      vNewGenItem.fWarningIfNotExist = pWarningIfNotExist;
      fGenItemList.add(vNewGenItem);
    }
  }

  /**
   * pIsRemoveRes marks the resource being saved as missing. pStreamHandler holds the new content
   * for pUriRes and is never closed here.
   */
  public void xFillItem(IHItem pItem, IHItemDef pPreviousItemDef, String pUriRes, boolean pIsRemoveRes, HStreamHandler pStreamHandler)
      throws Exception {
    // Tous les contenus utilisés par les modules sont directement adressés par module et
    // uriRes
    if (fGenItemList != null) {
      List vListRes = new ArrayList();

      // The first Res stands for the resource being saved, so entries on that URI see the new
      // content rather than the stored one.
      Res vCurrRes = new Res();
      vCurrRes.fUriRes = (pUriRes == null) ? "" : pUriRes;
      // ici, une exception sous la forme : /code de l'item (sans slash de fin)
      // sera considerée comme la racine.
      if (pUriRes != null && (pUriRes.length() - 1 == pItem.hGetCode().length())
          && pUriRes.regionMatches(true, 1, pItem.hGetCode(), 0, pItem.hGetCode().length())) {
        vCurrRes.fUriRes = "";
      }

      if (pIsRemoveRes) {
        vCurrRes.fDoesNotExist = true;
      } else {
        vCurrRes.fStream = pStreamHandler;
        // pour tester si un répertoire, il suffit de regarder si le fichier racine existe
        // (test couteux, donc si vCurrRes.fStream==null)
        if (vCurrRes.fStream == null && vCurrRes.fUriRes.length() == 0) {
          if (pPreviousItemDef.hGetId() > 0) {
            IHResourceDef vResDef;
            vResDef = fItemType.hGetWorkspace().hGetRepository().hGetContentAccess().hGetResourceDef(pPreviousItemDef.hGetId(), fItemType.hGetContentFormat(), null, null, null);
            if (vResDef.hIsFolder()) {
              vResDef = fItemType.hGetWorkspace().hGetRepository().hGetContentAccess().hGetResourceDef(pPreviousItemDef.hGetId(), fItemType.hGetContentFormat(), "/".concat(pPreviousItemDef.hGetCode()), null, null);
              vCurrRes.fDoesNotExist = (vResDef == null);
            }
          } else {
            vCurrRes.fDoesNotExist = true; // item vide ~ non existant
          }
        }
      }
      vListRes.add(vCurrRes);
      // The URI listing is fetched at most once per call, on the first non-root URI not yet in
      // vListRes, and stays empty for an item without an id.
      List vListUriRes = null; // rempli uniquement si besoin
      for (int i = 0; i < fGenItemList.size(); i++) {
        GenItemUriRes vGenItem = (GenItemUriRes) fGenItemList.get(i);
        IHResourceDef vResDef = null;
        vCurrRes = null;
        // URIs are compared ignoring case, so "/A" and "/a" share one Res.
        for (int j = 0; j < vListRes.size(); j++) {
          Res vRes = (Res) vListRes.get(j);
          if (vRes.fUriRes.equalsIgnoreCase(vGenItem.fUriRes)) {
            vCurrRes = vRes;
            break;
          }
        }
        if (vCurrRes == null) {
          vCurrRes = new Res();
          vCurrRes.fUriRes = vGenItem.fUriRes;
          vListRes.add(vCurrRes);
          if (vGenItem.fUriRes.length() != 0) {
            if (vListUriRes == null) {
              vListUriRes = new ArrayList();
              if (pPreviousItemDef.hGetId() > 0) {
                fItemType.hGetWorkspace().hGetRepository().hGetContentAccess().hListUriRes(vListUriRes,pPreviousItemDef.hGetId(), fItemType.hGetContentFormat(), null, false, null);
              }
            }
            vCurrRes.fDoesNotExist = true;
            for (int j = 0; j < vListUriRes.size(); j++) {
              if (((String) vListUriRes.get(j)).equalsIgnoreCase(vCurrRes.fUriRes)) {
                vCurrRes.fDoesNotExist = false;
                break;
              }
            }
          } else { // controle de racine
            // Same root rule as above. vResDef is kept here for the length check below.
            if (pPreviousItemDef.hGetId() > 0) {
              vResDef = fItemType.hGetWorkspace().hGetRepository().hGetContentAccess().hGetResourceDef(pPreviousItemDef.hGetId(), fItemType.hGetContentFormat(), null, null, null);
              if (vResDef.hIsFolder()) {
                vResDef = fItemType.hGetWorkspace().hGetRepository().hGetContentAccess().hGetResourceDef(pPreviousItemDef.hGetId(), fItemType.hGetContentFormat(), "/".concat(pPreviousItemDef.hGetCode()), null, null);
                vCurrRes.fDoesNotExist = (vResDef == null);
              }
            } else {
              vCurrRes.fDoesNotExist = true; // item vide ~ non existant
            }
          }
        }
        // Both messages use the missing-file code, and an entry may set both.
        if (vGenItem.fErrorIfNotExist != null && vCurrRes.fDoesNotExist) pItem.hAddContentError("system.missingfile", vGenItem.fErrorIfNotExist, null);
        if (vGenItem.fWarningIfNotExist != null && vCurrRes.fDoesNotExist) pItem.hAddContentError("system.missingfile", vGenItem.fWarningIfNotExist, null);
        if (!vCurrRes.fDoesNotExist && (vGenItem.fErrorIfLength0 != null || vGenItem.fWarningIfLength0 != null)) {
          boolean vIsLen0 = true;
          // With a stream, one byte read decides emptiness, and the cached copy is closed
          // afterwards. Without a stream, the stored length is used, taken from "/code" when the
          // URI is a folder. A null definition counts as empty.
          if (vCurrRes.fStream != null) {
            InputStream vStr = vCurrRes.fStream.hGetCachedInputStream();
            if (vStr.read() >= 0) vIsLen0 = false;
            vStr.close();
          } else {
            if (vResDef == null) {
              vResDef = fItemType.hGetWorkspace().hGetRepository().hGetContentAccess().hGetResourceDef(pPreviousItemDef.hGetId(), fItemType.hGetContentFormat(), vCurrRes.fUriRes, null, null);
              if (vResDef != null && vResDef.hIsFolder()) {
                vResDef = fItemType.hGetWorkspace().hGetRepository().hGetContentAccess().hGetResourceDef(pPreviousItemDef.hGetId(), fItemType.hGetContentFormat(), "/".concat(pPreviousItemDef.hGetCode()), null, null);
              }
            }
            if (vResDef != null && vResDef.hGetLength() > 0) vIsLen0 = false;
          }
          if (vIsLen0) {
            if (vGenItem.fErrorIfLength0 != null) pItem.hAddContentError("system.emptyfile", vGenItem.fErrorIfLength0, null);
            if (vGenItem.fWarningIfLength0 != null) pItem.hAddContentError("system.emptyfile", vGenItem.fWarningIfLength0, null);
          }
        }
        // The stream is loaded through getStreamHandler only here, so only entries with a module
        // cause a read.
        if (vGenItem.fModule != null && !vCurrRes.fDoesNotExist) {
          xCallGenItemModule(pItem, vGenItem.fModule, vCurrRes.fUriRes, vCurrRes.getStreamHandler(fItemType, pPreviousItemDef));
        }
      }
      // Closes each stream opened during this call but leaves the caller's pStreamHandler open.
      for (int j = 0; j < vListRes.size(); j++) {
        Res vRes = (Res) vListRes.get(j);
        if (vRes.fStream != null && vRes.fStream != pStreamHandler) vRes.fStream.hCloseAndPurgeCache();
      }
    }
  }

}
