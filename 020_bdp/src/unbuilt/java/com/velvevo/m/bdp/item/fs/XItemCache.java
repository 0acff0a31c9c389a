package com.velvevo.m.bdp.item.fs;

import com.velvevo.m.bdp.item.HItemDef;
import com.velvevo.m.bdp.item.HItemDefVers;
import com.velvevo.m.bdp.item.HItemDefVersNet;
import com.velvevo.m.bdp.item.HItemDefVersRes;
import com.velvevo.m.bdp.item.IHAttr;
import com.velvevo.m.bdp.item.IHItem;
import com.velvevo.m.bdp.item.IHProblem;
import com.velvevo.m.bdp.item.base.HItem;
import com.velvevo.m.bdp.itemtype.IHItemType;
import com.velvevo.m.bdp.itemtype.fs.HItemTypeFs;
import com.velvevo.m.bdp.module.identif.HTreatIdentif;
import com.velvevo.m.bdp.module.save.HStreamHandler;
import com.velvevo.s.co.source.IHSource;
import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.s.fw.util.xml.HXPathContextDyn;
import com.velvevo.s.fw.utils.HPoolBuffer;

import java.io.File;
import java.io.InputStream;
import java.util.Date;
import java.util.Iterator;

import org.apache.xml.dtm.DTM;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class XItemCache {

  public static final short STATUS_INTERNAL_NOTLINKED = 21;

  public static final short STATUS_INTERNAL_ERROR = 22;

  /**
   * Statut d'un item retiré du cache.
   */
  public static final short STATUS_INTERNAL_REMOVED = -22;

  /**
   * Le workspace de l'item
   */
  protected HWorkspaceFs fWsp = null;

  /**
   * La source de données de l'item
   */
  protected IHSource fSource = null;

  /**
   * Indique si on souhaite vérifier régulièrement si la source a été maj
   */
  protected boolean fCheckUpdates = false;

  /**
   * Les données de l'item, la map des CharSequence et sous CharSequences
   */
  protected String fData = null;

  /**
   * Le dossier dans lequel est mise en cache tout le stockage des fichiers de l'item.
   */
  protected File fTransfCache = null;

  /**
   * Le premier lien qui pointe cet item.
   */
  protected XLink fFirstPointer = null;

  /**
   * L'item suivant
   */
  protected XItemCache fNextItem = null;

  /**
   * L'id unique de l'item dans le workspace
   */
  protected int fId = -1;

  /**
   * L'id du type d'item (-1 si aucun)
   */
  protected int fIdSs = -1;

  /**
   * Statut de l'item : -99 = pas chargé, -1 = item nul, 21 = pas linké, 22 = erreur interne, -22 = retiré
   */
  protected short fStatusItem = -99;

  /**
   * L'espace de l'item.
   */
  protected CharSequence fSpace = null;

  /**
   * Le code de l'item.
   */
  protected CharSequence fCode = null;

  /**
   * Le titre de l'item.
   */
  protected CharSequence fTitle = null;

  /**
   * La signature de l'item.
   */
  protected CharSequence fSignature = null;

  /**
   * Les attributs de l'item, 4 cases par attribut :<br/>
   * - chaine (typeAttr)<br/>
   * - CharSequence (espace de l'attr)<br/>
   * - CharSequence (nom de l'attr)<br/>
   * - CharSequence (valeur de l'attr) ou XLink s'il s'agit d'un lien / ref
   */
  protected Object[] fAttrs = null;

  // ///////////////////////////////////////////////////////////////////
  // Data liées à l'item
  // ///////////////////////////////////////////////////////////////////

  /**
   * La première erreur liée au contenu
   */
  protected XProblem fFirstContentProblem = null;

  public XItemCache(HWorkspaceFs pWorkspace, IHSource pSource, String pSpace,String pCode,XSpace pParentSpace) throws Exception {
    fWsp = pWorkspace;
    fSource = pSource;
    fSpace = pSpace;
    fCode = pCode;
    // Updates are checked only when the workspace enables it and the parent is no system space, or
    // system spaces are writable.
    fCheckUpdates = fWsp.fCheckUpdateItems && (XSpaceSystemRoot.sSystemSpacesWritable || !(pParentSpace instanceof XSpaceSystem));
    // The item registers itself in its space and the repository, so a partly built instance is
    // published before any data is loaded.
    pParentSpace.hSetItem(this);
    fWsp.fRepos.xAddItemCache(this);
  }

  /**
   * Refresh l'item en fonction de sa source. Renvoi vrai s'il a été rechargé.
   */
  public final boolean hRefresh() throws Exception {
    if (fSource != null) {
      if (fStatusItem != -99) {
        // A loaded item is reloaded only when update checking is on and the source reports a
        // change; hIsUpdated() returning -1 means unchanged.
        if (!fCheckUpdates || (fSource.hIsUpdated() == -1)) return false;
      }
      xLoadItemFromSource(true);
      xRemoveTransfCache();
      // Children are linked right after a refresh only once the workspace has reached load state
      // 3; earlier, linking waits for hGetStatus or hGetAttrs.
      if (fWsp.fStatusItemLoaded == 3) {
        if (fStatusItem == STATUS_INTERNAL_NOTLINKED) xLinkChilds();
      }
      return true;
    }
    return false;
  }

  /**
   * Charge l'item à partir de sa source
   */
  protected final void xLoadItemFromSource(boolean pFireUpdateEvent) throws Exception {
    if (fSource == null) return;
    int pStatusSrc = fSource.hGetStatus();
    InputStream f = null;
    // A source status of -1 means the source is gone, so the item is removed instead of reloaded.
    if (pStatusSrc == -1) hRemove(null);
    else {
      // On charge l'item en fonction de son espace et de son type
      if (pStatusSrc == 1) f = fSource.hGetInputStream();
      HStreamHandler flux = null;
      if (f != null) flux = new HStreamHandler(f);
      try {
        HItemDef itemDef = new HItemDef(hGetSpace(), hGetCode());
        itemDef.fId = fId;
        IHItemType iT = HTreatIdentif.xFindItemType(fWsp, itemDef.fSpace, itemDef.fCode, flux);
        if (iT != null) {
          IHItem item = iT.hGetModuleSave().hFillItem(itemDef, null, flux, null);
          hSaveInCache(item);
          if (pFireUpdateEvent) fWsp.xFireEventItemUpdated(item, null);
        }
        else {
          // Status 3 is the error status that xRecalStatusItem also sets: with no item type, or on
          // failure before the save into the cache, the item stays loaded but in error, and any
          // previous cached data is kept.
          fStatusItem = 3;
        }
      }
      catch (Exception pE) {
        HLogMgr.hPublishException(pE, "Echec au traitement d'un item : " + hGetSpace() + "/" + hGetCode(), "Warning");
        if (fStatusItem != STATUS_INTERNAL_ERROR) fStatusItem = 3;
      }
      finally {
        // The stream handler is always closed, whether the fill succeeded or failed.
        if (flux != null) flux.hCloseAndPurgeCache();
      }
      if (fCheckUpdates) fSource.hSetUsed();
    }
  }

  /**
   * Efface le cache lié à l'item qui doit être purgée.
   */
  protected final synchronized void xRemoveTransfCache() {
    if (fTransfCache != null) {
      // File.delete only removes an empty directory or a file, so the folder content is deleted
      // first.
      xDeleteTree(fTransfCache);
      fTransfCache = null;
    }
  }

  private static void xDeleteTree(File pFile) {
    File[] children = pFile.listFiles();
    if (children != null) for (File child : children) xDeleteTree(child);
    pFile.delete();
  }

  /**
   * Efface le cache lié à l'item qui doit être purgée.
   */
  protected final void xResetTransfCache() {
    if (fTransfCache != null) {
      xDeleteTree(fTransfCache);
      fTransfCache = null;
    } else {
      // This rebuilds the same path as wGetOrCreateTransfCacheFolder, turning dots in the space
      // into directory separators. Example: space "a.b", code "c" gives "a/b/c".
      StringBuffer buf = new StringBuffer(fSpace.length() + 1 + fCode.length());
      for (int i = 0; i < fSpace.length(); i++) {
        char carIt = fSpace.charAt(i);
        buf.append(carIt == '.' ? '/' : carIt);
      }
      buf.append('/');
      buf.append(hGetCode());
      File transfCache = new File(fWsp.fTransfCache, buf.toString());
      xDeleteTree(transfCache);
    }
  }

  /**
   * Renvoie l'espace de l'item (la chaîne est mémorisée après conversion)
   */
  public final String hGetSpace() {
    // The view is swapped for a real String once, so later calls stop depending on fData.
    fSpace = fSpace.toString();
    return (String) fSpace;
  }

  /**
   * Renvoie le code de l'item (la chaîne est mémorisée après conversion)
   */
  public final String hGetCode() {
    fCode = fCode.toString();
    return (String) fCode;
  }

  /**
   * Renvoie l'id du type d'item
   */
  public final int hGetIdSS() {
    return fIdSs;
  }

  /**
   * Renvoie le titre de l'item (la chaîne est mémorisée après conversion)
   */
  public final String hGetTitle() {
    if (fTitle == null) return null;
    fTitle = fTitle.toString();
    return (String) fTitle;
  }

  /**
   * Renvoie la signature de l'item (la chaîne est mémorisée après conversion)
   */
  public final String hGetSignature() {
    if (fSignature == null) return null;
    fSignature = fSignature.toString();
    return (String) fSignature;
  }

  /**
   * Retourne l'état de l'item, chargé s'il faut
   */
  public final short hGetStatus() throws Exception {
    if (fStatusItem == -99) {
      xLoadItemFromSource(false);
    }
    if (fStatusItem == STATUS_INTERNAL_NOTLINKED) xLinkChilds();
    // On an internal error one reload with relinking is tried; if the item is still in error, an
    // exception is thrown instead of returning the status.
    if (fStatusItem == STATUS_INTERNAL_ERROR) {
      xLoadItemFromSource(true);
      if (fStatusItem == STATUS_INTERNAL_NOTLINKED) xLinkChilds();
      if (fStatusItem == STATUS_INTERNAL_ERROR) throw HLogMgr.hNewException("Erreur au chargement de l'item " + this);
    }
    return fStatusItem;
  }

  /**
   * Indique si l'item est nul, chargé s'il faut
   */
  public final boolean hIsNull() throws Exception {
    if (fStatusItem == -99) {
      xLoadItemFromSource(false);
    }
    return fStatusItem == -1;
  }

  /**
   * Renvoi le type d'item de l'item, chargé s'il faut
   */
  public final IHItemType hGetItemType() throws Exception {
    if (fStatusItem == -99) {
      xLoadItemFromSource(false);
    }
    return fWsp.hGetItemType(fIdSs);
  }

  /**
   * Retourne les attributs de l'item, chargé s'il faut
   */
  public final Object[] hGetAttrs() throws Exception {
    if (fStatusItem == -99) {
      xLoadItemFromSource(false);
    }
    if (fStatusItem == STATUS_INTERNAL_NOTLINKED) xLinkChilds();
    if (fStatusItem == STATUS_INTERNAL_ERROR) {
      xLoadItemFromSource(true);
      if (fStatusItem == STATUS_INTERNAL_NOTLINKED) xLinkChilds();
      if (fStatusItem == STATUS_INTERNAL_ERROR) throw HLogMgr.hNewException("Erreur au chargement de l'item " + this);
    }
    return fAttrs;
  }

  // ///////////////////////////////////////////////////////////////////
  // Stockage
  // ///////////////////////////////////////////////////////////////////

  /**
   * Sauve l'item dans le cache.
   */
  public final void hSaveInCache(IHItem pItem) throws Exception {
    StringBuffer buf = HPoolBuffer.get().hGetStringBuffer();
    try {
      // Links must be detached from their targets before fAttrs is overwritten; afterwards the old
      // XLink objects are no longer reachable from this item and would stay in the targets'
      // pointer chains.
      xUnlinkChilds();
      // Liste des erreurs
      fFirstContentProblem = null;
      fSpace = new XString(buf, pItem.hGetSpace());
      fCode = new XString(buf, pItem.hGetCode());
      String pTitle = pItem.hGetTitle();
      fTitle = pTitle != null ? new XString(buf, pTitle) : null;
      String pSignature = pItem.hGetSignature();
      fSignature = pSignature != null ? new XString(buf, pSignature) : null;
      fIdSs = pItem.hGetIdSs();
      // Attributs
      int countAttrs = pItem.hCountAttrs();
      if (countAttrs > 0) {
        int size = countAttrs * 4;
        // The array is reused when the attribute count is unchanged; every slot is overwritten
        // below, provided the iterator yields exactly hCountAttrs() attributes. Example: 3
        // attributes need 12 slots.
        if (fAttrs == null || fAttrs.length != size) fAttrs = new Object[size];
        int i = 0;
        for (Iterator<IHAttr> itAttrs = pItem.hGetAttrs(); itAttrs.hasNext() ;) {
          IHAttr att = itAttrs.next();
          String typeatt = att.hGetTypeAttr();
          fAttrs[i++] = typeatt;
          fAttrs[i++] = new XString(buf, att.hGetSpace());
          fAttrs[i++] = new XString(buf, att.hGetName());
          // Attribute types are compared by reference, so they only match if the item type
          // supplies these exact interned literals; an equal but distinct String is stored as a
          // plain value, not a link.
          if (typeatt == "Ref" || typeatt == "Link") {
            XLink link;
            if (typeatt == "Link") link = new XLink(this);
            else link = new XRef(this);
            String sp = att.hGetSpaceItemRel();
            if (sp != null && sp.length() > 0) link.fSpPtd = xGetCharSeq(buf, sp);
            else link.fSpPtd = fSpace;
            link.fCdPtd = xGetCharSeq(buf, att.hGetCodeItemRel());
            link.fParam = xGetCharSeq(buf, att.hGetParamsRel());
            for (Iterator<IHProblem> it = att.hGetProblems(); it.hasNext() ;) {
              IHProblem pb = it.next();
              XProblem xProbl = new XProblem();
              // Any type other than the exact "Error" literal, including null, is stored as a
              // warning.
              xProbl.fType = pb.hGetType() == "Error" ? XProblem.ERROR : XProblem.WARNING;
              // These link problems are copied as independent Strings rather than XString views,
              // so they stay readable when fData is replaced by a later save or by validation.
              xProbl.fCode = xGetString(pb.hGetCode());
              xProbl.fMessage = xGetString(pb.hGetMessage());
              xProbl.fContent = xGetString(pb.hGetContent());
              // Prepending reverses the source order: the last problem returned by the iterator
              // becomes the head of the list.
              xProbl.fNext = link.fFirstProblem;
              link.fFirstProblem = xProbl;
            }
            fAttrs[i++] = link;
          } else {
            fAttrs[i++] = new XString(buf, att.hGetStringValue());
          }
        }
      } else {
        fAttrs = null;
      }
      // Problèmes
      for (Iterator<IHProblem> it = pItem.hGetContentProblems(); it.hasNext() ;) {
        IHProblem pb = it.next();
        XProblem xProbl = new XProblem();
        xProbl.fType = pb.hGetType() == "Error" ? XProblem.ERROR : XProblem.WARNING;
        xProbl.fCode = xGetCharSeq(buf, pb.hGetCode());
        xProbl.fMessage = xGetCharSeq(buf, pb.hGetMessage());
        xProbl.fContent = xGetCharSeq(buf, pb.hGetContent());
        // Content problems are also prepended, so fFirstContentProblem holds them in reverse
        // iteration order.
        xProbl.fNext = fFirstContentProblem;
        fFirstContentProblem = xProbl;
      }
      // Toutes les chaînes sont stockées dans une seule String partagée par les XString.
      fData = buf.substring(0);
      fStatusItem = STATUS_INTERNAL_NOTLINKED;
      // Children are linked now only once the workspace reports load state 3; otherwise the item
      // stays NOTLINKED and is linked lazily by hGetStatus or hGetAttrs.
      if (fWsp.fStatusItemLoaded == 3) xLinkChilds();
      // Links from other items that point here are revalidated against the new content.
      xValidPointers();
      ((HItem) pItem).xSetIdAfterSave(fId);
      fWsp.xUpdateItemType(this, pItem.hGetItemType());
      xRemoveTransfCache();
    }
    catch (Exception pE) {
      // Marking the item as ERROR makes the next hGetStatus or hGetAttrs reload it from source and
      // throw if it fails again.
      fData = buf.substring(0);
      fStatusItem = STATUS_INTERNAL_ERROR;
      throw (Exception) HLogMgr.hAddMessage(pE, "Echec au stockage d'un item dans le cache. (" + pItem.toString() + ")");
    }
    finally {
      HPoolBuffer.get().hFreeStringBuffer(buf);
    }
  }

  /**
   * Enlève l'item ; s'il est encore pointé, il ne conserve que son espace et son code
   */
  public final void hRemove(XSpace pPsp) throws Exception {
    // An item that is already null and still pointed to keeps its placeholder, so no second
    // removal event is fired.
    if (fStatusItem == -1 && fFirstPointer != null) {
      return; // Déjà nul et encore pointé
    }
    fWsp.xFireEventItemRemoved(fId, null);
    xUnlinkChilds();
    // While other items still point here, the cache entry is kept as a null placeholder holding
    // only space and code, so those links keep a target to resolve and validate against.
    if (fFirstPointer != null) {
      StringBuffer buf = HPoolBuffer.get().hGetStringBuffer();
      try {
        // Space and code are rewritten into a fresh buffer because the old fData is replaced just
        // below; hGetSpace and hGetCode first turn the old views into plain Strings.
        fSpace = new XString(buf, hGetSpace());
        fCode = new XString(buf, hGetCode());
        fData = buf.substring(0);
        fTitle = null;
        fSignature = null;
        fStatusItem = -1;
        fIdSs = -1;
        fAttrs = null;
        fFirstContentProblem = null;
        fSource = fSource != null ? fSource.hClone() : null;
      }
      catch (Exception pE) {
        fStatusItem = STATUS_INTERNAL_ERROR;
        throw (Exception) HLogMgr.hAddMessage(pE, "Echec au stockage d'un item dans le cache.");
      }
      finally {
        HPoolBuffer.get().hFreeStringBuffer(buf);
      }
      xValidPointers();
    } else {
      // On enlève tout !
      fWsp.fRepos.xRemoveItemCache(this);
      if (pPsp != null) pPsp.xRemoveItem(this);
      else fWsp.fSpaces.hRemoveItem(this, 0);
      fStatusItem = STATUS_INTERNAL_REMOVED;
    }
  }

  // ///////////////////////////////////////////////////////////////////
  // Gestion liens
  // ///////////////////////////////////////////////////////////////////
  // xLinkChilds, rattache les liens et les valide
  // xUnlinkChilds, détache les liens
  // xRecalStatusItem, recalcule le statut de l'item

  /**
   * Effectue la liaison des enfants, et lance la validation des liens enfants
   */
  public final void xLinkChilds() throws Exception {
    if (fAttrs != null) {
      for (int i = 0; i < fAttrs.length; i += 4) {
        if (fAttrs[i] == "Ref" || fAttrs[i] == "Link") {
          XLink link = (XLink) fAttrs[i + 3];
          // The target is created on demand if it is not in the cache yet, so a link to a missing
          // item still gets a target object.
          XItemCache citem = fWsp.xGetOrCreatItemCache(link.hGetSpaceItemRel(), link.hGetCodeItemRel());
          link.fPtd = citem;
          // The link is pushed onto the head of the target's singly linked pointer chain.
          link.fNextPointer = citem.fFirstPointer;
          citem.fFirstPointer = link;
          // Valide le lien sur le contenu de l'item cible
          HXPathContextDyn dyn = new HXPathContextDyn();
          XItemCacheReader itRead = new XItemCacheReader(citem);
          DTM dtm = dyn.hGetDtm(itRead, itRead, false);
          xValidAttr(xGetFieldAttr(i + 1), xGetFieldAttr(i + 2), link, dyn, dtm, citem);
        }
      }
    }
    xRecalStatusItem();
  }

  /**
   * Valide le lien spécifié. L'item cible a déja été chargé.<br/>
   * Le lien doit être remplie avec les problèmes.
   */
  public void xValidAttr(String astpec, String cibSpec, XLink pLink, HXPathContextDyn pDyn, DTM pDtm, XItemCache pCibItem) throws Exception {
    // Old problems are cleared first; the item type's wValidLinks then refills them.
    pLink.fFirstProblem = null;
    // The cast requires the item's type to be an HItemTypeFs.
    HItemTypeFs pIt = (HItemTypeFs) fWsp.hGetItemType(fIdSs);
    pIt.wValidLinks(astpec, cibSpec, pLink, pDyn, pDtm, pCibItem);
  }

  /**
   * Valide les pointeurs qui se trouve vers cet item
   */
  public final void xValidPointers() throws Exception {
    XLink pt = fFirstPointer;
    if (pt != null) {
      HXPathContextDyn dyn = new HXPathContextDyn();
      XItemCacheReader itRead = new XItemCacheReader(this);
      DTM dtm = dyn.hGetDtm(itRead, itRead, false);
      while (pt != null) {
        // pos is the value slot of the link, so pos-2 and pos-1 are its space and name slots. If
        // the link is not found, pos is -1 and the indexes are invalid.
        int pos = pt.fItem.xGetIndexAttrPointer(pt);
        pt.fItem.xValidAttr(pt.fItem.xGetFieldAttr(pos - 2), pt.fItem.xGetFieldAttr(pos - 1), pt, dyn, dtm, this);
        // Pointing items that are still NOTLINKED keep that status so they are still linked later.
        if (pt.fItem.fStatusItem != STATUS_INTERNAL_NOTLINKED) pt.fItem.xRecalStatusItem();
        pt = pt.fNextPointer;
      }
    }
  }

  /**
   * Recherche le lien dans l'item, et retourne la position de son attr
   */
  public int xGetIndexAttrPointer(XLink pLink) {
    // Only value slots are scanned, that is index 3 and every fourth slot after it. fAttrs must
    // not be null here.
    for (int i = 3; i < fAttrs.length; i += 4) {
      if (fAttrs[i] == pLink) return i;
    }
    return -1;
  }

  /**
   * Recalcule le statut de l'item à partir des problèmes du contenu et des liens
   */
  protected final void xRecalStatusItem() {
    // Any ERROR sets status 3 at once; otherwise any problem at all gives 2 and none gives 1.
    boolean flagPb = fFirstContentProblem != null;
    for (XProblem pb = fFirstContentProblem; pb != null; pb = pb.fNext) {
      if (pb.fType == XProblem.ERROR) {
        fStatusItem = 3;
        return;
      }
    }
    if (fAttrs != null) for (int i = 0; i < fAttrs.length; i += 4) {
      if (fAttrs[i] == "Ref" || fAttrs[i] == "Link") {
        XLink link = (XLink) fAttrs[i + 3];
        flagPb = flagPb || link.fFirstProblem != null;
        for (XProblem pb = link.fFirstProblem; pb != null; pb = pb.fNext) {
          if (pb.fType == XProblem.ERROR) {
            fStatusItem = 3;
            return;
          }
        }
      }
    }
    fStatusItem = (short) (flagPb ? 2 : 1);
  }

  /**
   * Détache les liens de l'item des items cibles
   */
  public final void xUnlinkChilds() throws Exception {
    // A NOTLINKED item has not yet been attached to its targets, so there is nothing to detach.
    if (fAttrs != null && fStatusItem != STATUS_INTERNAL_NOTLINKED) {
      if (fAttrs != null) {
        for (int i = 0; i < fAttrs.length; i += 4) {
          if (fAttrs[i] == "Ref" || fAttrs[i] == "Link") {
            XLink link = (XLink) fAttrs[i + 3];
            XItemCache citem = link.fPtd;
            if (citem != null) {
              // Remove dans la pile des pointeurs
              XLink ptPrec = null;
              XLink pt = citem.fFirstPointer;
              while (pt != null) {
                if (pt == link) {
                  if (ptPrec != null) ptPrec.fNextPointer = pt.fNextPointer;
                  else citem.fFirstPointer = pt.fNextPointer;
                  break;
                }
                ptPrec = pt;
                pt = pt.fNextPointer;
              }
            }
          }
        }
      }
    }
  }

  // ///////////////////////////////////////////////////////////////////
  // Creation d'item
  // ///////////////////////////////////////////////////////////////////

  /**
   * Créé l'item complet à partir des données du cache
   */
  public final IHItem hCreateItemFromCache() throws Exception {
    HItem item = new HItem(hGetSpace(), hGetCode());
    item.fStatus = hGetStatus();
    item.fTitle = hGetTitle();
    item.fSignature = hGetSignature();
    item.fId=fId;
    item.fModifDt=fSource!=null?new Date(fSource.hGetLastModif()):null;
    item.hSetItemType(fWsp.hGetItemType(fIdSs));
    if (fAttrs != null) {
      // The index moves forward inside the body, four slots per attribute: type, space, name, then
      // a link or a string value.
      for (int i = 0; i < fAttrs.length;) {
        IHAttr attr = item.hAddAttr((String) fAttrs[i++], xGetFieldAttr(i++), xGetFieldAttr(i++));
        if (attr.hGetTypeAttr() == "Link" || attr.hGetTypeAttr() == "Ref") {
          XLink link = (XLink) fAttrs[i++];
          attr.hSetSpaceItemRel(link.hGetSpaceItemRel());
          attr.hSetCodeItemRel(link.hGetCodeItemRel());
          attr.hSetParamsRel(link.hGetParamsRel());
          XProblem pb = link.fFirstProblem;
          while (pb != null) {
            if (pb.fType == XProblem.ERROR) attr.hAddError(pb.hGetCode(), pb.hGetMessage(), pb.hGetContent());
            else attr.hAddWarning(pb.hGetCode(), pb.hGetMessage(), pb.hGetContent());
            pb = pb.fNext;
          }
        } 
        else {
          attr.hSetStringValue(xGetFieldAttr(i++));
        }
      }
    }
    XProblem pb = fFirstContentProblem;
    while (pb != null) {
      if (pb.fType == XProblem.ERROR) item.hAddContentError(pb.hGetCode(), pb.hGetMessage(), pb.hGetContent());
      else item.hAddContentWarning(pb.hGetCode(), pb.hGetMessage(), pb.hGetContent());
      pb = pb.fNext;
    }
    return item;
  }

  /**
   * Créé l'itemDef à partir des données du cache
   */
  public final HItemDef hCreateItemDefFromCache() throws Exception {
    HItemDef itemDef = new HItemDef(hGetSpace(), hGetCode());
    itemDef.fStatus = hGetStatus();
    itemDef.fTitle = hGetTitle();
    itemDef.fSignature = hGetSignature();
    itemDef.fId=fId;
    itemDef.fIdSs=fIdSs;
    return itemDef;
  }

  /**
   * Créé l'itemDefVers à partir des données du cache
   */
  public final HItemDefVers hCreateItemDefVersFromCache() throws Exception {
    HItemDefVers itemDefVers = new HItemDefVers(hGetSpace(), hGetCode());
    itemDefVers.fStatus = hGetStatus();
    itemDefVers.fTitle = hGetTitle();
    itemDefVers.fSignature = hGetSignature();
    itemDefVers.fId=fId;
    itemDefVers.fIdSs=fIdSs;
    itemDefVers.fModifDt=fSource!=null?new Date(fSource.hGetLastModifWithChilds()):null;
    return itemDefVers;
  }

  /**
   * Créé l'itemDefVersRes à partir des données du cache
   */
  public final HItemDefVersRes hCreateItemDefVersResFromCache() throws Exception {
    HItemDefVersRes itemDefVersRes = new HItemDefVersRes(hGetSpace(), hGetCode());
    itemDefVersRes.fStatus = hGetStatus();
    itemDefVersRes.fTitle = hGetTitle();
    itemDefVersRes.fSignature = hGetSignature();
    itemDefVersRes.fId=fId;
    itemDefVersRes.fIdSs=fIdSs;
    if (fSource!=null) {
      itemDefVersRes.fModifDt=new Date(fSource.hGetLastModif());
      // Source status 2 means a folder, whose length is reported as 0.
      itemDefVersRes.fIsFolder=fSource.hGetStatus()==2;
      if (!itemDefVersRes.fIsFolder) itemDefVersRes.fLength=fSource.hGetSize();
      else itemDefVersRes.fLength=0;
    }
    return itemDefVersRes;
  }

  /**
   * Créé l'HItemDefVersNet à partir des données du cache
   */
  public final HItemDefVersNet hCreateItemDefVersNetFromCache(HItemDefVersNet.WNetContext pContext) throws Exception {
    HItemDefVersNet itemDefVersNet = new HItemDefVersNet(pContext);
    itemDefVersNet.fSpace = hGetSpace();
    itemDefVersNet.fCode = hGetCode();
    itemDefVersNet.fStatus = hGetStatus();
    itemDefVersNet.fTitle = hGetTitle();
    itemDefVersNet.fSignature = hGetSignature();
    itemDefVersNet.fId=fId;
    itemDefVersNet.fIdSs=fIdSs;
    itemDefVersNet.fModifDt=fSource!=null?new Date(fSource.hGetLastModif()):null;
    return itemDefVersNet;
  }

  // ///////////////////////////////////////////////////////////////////
  // Les main getters
  // ///////////////////////////////////////////////////////////////////

  /**
   * Permet d'obtenir et de garantir l'existance du dossier pour le cache dans lequel mettre les fichiers d'un item.
   */
  public File wGetOrCreateTransfCacheFolder() {
    // The folder is created once and memoized; xRemoveTransfCache resets it.
    if (fTransfCache == null) {
      StringBuffer buf = new StringBuffer(fSpace.length() + 1 + fCode.length());
      for (int i = 0; i < fSpace.length(); i++) {
        char carIt = fSpace.charAt(i);
        buf.append(carIt == '.' ? '/' : carIt);
      }
      buf.append('/');
      buf.append(hGetCode());
      this.fTransfCache = new File(fWsp.fTransfCache, buf.toString());
      this.fTransfCache.mkdirs();
    }
    return fTransfCache;
  }

  // ///////////////////////////////////////////////////////////////////
  // Utilitaires
  // ///////////////////////////////////////////////////////////////////

  protected final XString xGetCharSeq(StringBuffer pBuf, String pString) {
    if (pString != null) return new XString(pBuf, pString);
    else return null;
  }

  protected final static String xGetString(String pString) {
    if (pString != null) return new String(pString);
    else return null;
  }

  protected String xGetFieldAttr(int pIdx) {
    // The stored value is replaced with its String so later reads no longer depend on fData.
    fAttrs[pIdx] = fAttrs[pIdx].toString();
    return (String) fAttrs[pIdx];
  }

  public String toString() {
    return "<itemCache sp=\"" + hGetSpace() + "\" cd=\"" + hGetCode() + "\"/>";
  }

  // //////////////////////////////////////////////////////////////////////////////////
  // Classes internes
  // /////////////////////

  /**
   * Représentation d'un attribut de lien dans le cache
   */
  public static class XLink {
    public XItemCache fItem = null; // Item porteur du lien

    public CharSequence fSpPtd = null; // Space de l'item pointé

    public CharSequence fCdPtd = null; // Code de l'item pointé

    public CharSequence fParam = null; // Paramètres du liens

    public XProblem fFirstProblem = null;

    // Renseignées à la liaison du lien
    public XItemCache fPtd = null; // Item pointé

    public XLink fNextPointer = null;

    public XLink(XItemCache pItem) {
      fItem = pItem;
    }

    public final String hGetCodeItemRel() {
      if (fCdPtd != null) fCdPtd = fCdPtd.toString();
      return (String)fCdPtd;
    }

    public final String hGetSpaceItemRel() {
      if (fSpPtd != null) fSpPtd = fSpPtd.toString();
      return (String)fSpPtd;
    }

    public final String hGetParamsRel() {
      if (fParam != null) fParam = fParam.toString();
      return (String)fParam;
    }
    
    /**
     * Rajoute un problème au lien
     */
    public void addProblem(String pTypePb, String pCode, String pMessage, String pContent) {
      XProblem npb = new XProblem();
      npb.fType = "Warning".equals(pTypePb) ? XProblem.WARNING : XProblem.ERROR;
      npb.fCode = pCode;
      npb.fMessage = pMessage;
      npb.fContent = pContent;
      // Problems added through addProblem keep insertion order by being appended at the tail.
      if (fFirstProblem == null) fFirstProblem = npb;
      else {
        XProblem spb = fFirstProblem;
        while (spb.fNext != null) spb = spb.fNext;
        spb.fNext = npb;
      }
    }
  }

  public static class XRef extends XLink {
    public XRef(XItemCache pItem) {
      super(pItem);
    }
  }

  /**
   * All XString views share the owning item's fData, so they only read correctly after fData has
   * been set from the same buffer they were appended to; an XString built from one buffer and read
   * against another fData returns wrong characters.
   */
  public class XString implements CharSequence {

    int fStart, fLength;

    public XString(int pStart, int pLength) {
      fStart = pStart;
      fLength = pLength;
    }

    public XString(StringBuffer pBuf, String pAppend) {
      fStart = pBuf.length();
      fLength = pAppend.length();
      pBuf.append(pAppend);
    }

    public final int length() {
      return fLength;
    }

    public final char charAt(int index) {
      return fData.charAt(fStart + index);
    }

    public final CharSequence subSequence(int start, int end) {
      return fData.subSequence(start + fStart, end + fStart);
    }

    public final String toString() {
      return fData.substring(fStart, fStart + fLength);
    }
  }

  public static class XProblem {
    public static final byte ERROR = 1;

    public static final byte WARNING = 2;

    public byte fType = 0;

    public CharSequence fCode = null;

    public CharSequence fMessage = null;

    public CharSequence fContent = null;

    public XProblem fNext = null;

    public final String hGetCode() {
      if (fCode != null) fCode = fCode.toString();
      return (String)fCode;
    }

    public final String hGetMessage() {
      if (fMessage != null) fMessage = fMessage.toString();
      return (String)fMessage;
    }

    public final String hGetContent() {
      if (fContent != null) fContent = fContent.toString();
      return (String)fContent;
    }

    public final String hGetType() {
      if (fType == ERROR) return "Error";
      else return "Warning";
    }
  }

  public static class XProblemSaxHandler extends DefaultHandler {
    public XProblemSaxHandler(XLink pLink) {
      fLink = pLink;
    }

    protected XLink fLink = null;

    protected XProblem fCurrentPb = null;

    public void characters(char message[], int start, int length) throws SAXException {
      if (fCurrentPb != null) {
        // SAX may deliver text in several chunks, so each chunk is appended to any message already
        // present, including one taken from the msg attribute.
        if (fCurrentPb.fMessage != null) fCurrentPb.fMessage = new StringBuffer((fCurrentPb.fMessage).length() + length).append((String) fCurrentPb.fMessage)
            .append(message, start, length).toString();
        else fCurrentPb.fMessage = new String(message, start, length);
      }
    }

    public void endElement(String nameSpaceUri, String localName, String name) throws SAXException {
      fCurrentPb = null;
    }

    public void startElement(String nameSpaceUri, String localName, String name, Attributes attr) throws SAXException {
      if (localName.equals("pb")) {
        fCurrentPb = new XProblem();
        // Any typ value other than "Warning", including a missing one, is treated as an error.
        fCurrentPb.fType = "Warning".equals(attr.getValue("typ")) ? XProblem.WARNING : XProblem.ERROR;
        fCurrentPb.fCode = xGetString(attr.getValue("cd"));
        fCurrentPb.fMessage = xGetString(attr.getValue("msg"));
        if (fLink.fFirstProblem == null) fLink.fFirstProblem = fCurrentPb;
        else {
          XProblem curPb = fLink.fFirstProblem;
          while (curPb.fNext != null)
            curPb = curPb.fNext;
          curPb.fNext = fCurrentPb;
        }
      }
    }
  }
}
