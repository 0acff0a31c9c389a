/*
 * Caches one workspace item read from a filesystem source in a compact form: the title, attribute
 * names and values, and problem texts are appended to one pooled buffer, then read back by offset
 * through XString views over the fData snapshot. Loading is lazy, because status -99 means never
 * loaded and the accessors call xLoadItemFromSource, which has the detected item type fill an
 * IHItem and then flattens it with hSaveInCache. Ref and Link attributes become XLink objects that
 * xLinkChilds threads into the pointed item's fFirstPointer chain. When the pointed item changes,
 * xValidPointers revalidates the referring items and recomputes their status.
 */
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

/**
 * Status values used here: -99 not loaded yet, -1 null placeholder still pointed to by other
 * items, 1 no problems, 2 warnings only, 3 an error or no item type found, plus the three internal
 * constants below.
 */
public class XItemCache {

  protected HWorkspaceFs fWsp;
  protected IHSource fSource = null; //lien vers un objet filesystem (un fichier ou un dossier)
  protected boolean fCheckUpdates = false;

  /**
   * Text snapshot taken at the end of hSaveInCache; every XString created during that save reads
   * its characters from it, so it must be assigned before any XString is read.
   */
  protected String fData = null;
  protected CacheMgr fCacheMgr = null;
  public static final short STATUS_INTERNAL_NOTLINKED = 21; // status d'un item chargé mais dont les liens n'ont pas été créés
  public static final short STATUS_INTERNAL_ERROR = 22; // status d'un item qui a échoué à son chargement
  /**
   * Set once the entry has been detached from the repository and its space.
   */
  public static final short STATUS_INTERNAL_REMOVED = -22;

  /**
   * Head of a singly linked list of XLinks owned by other items that target this one, chained
   * through XLink.fNextPointer; xLinkChilds pushes new links at the head.
   */
  protected XLink fFirstPointer = null;	// Premier lien pointant vers le présent item
  protected XItemCache fNextItem = null;

  protected int fId = -1;
  protected int fIdSs = -1;
  protected short fStatusItem = -99;

  protected String fSpace;
  protected String fCode;
  protected CharSequence fTitle = null;
  protected String fSignature = null;
  /**
   * Flat pairs, two strings per sub-item, so the length is twice the sub-item count.
   */
  protected String[] fSubItems = null;
  /**
   * Four slots per attribute: type, space, name, then either the XLink (for Ref or Link) or the
   * value. For example, the third attribute uses slots 8 to 11. Space, name and value start as
   * XString views and are replaced by Strings on first read through xGetFieldAttr.
   */
  protected Object[] fAttrs = null;
  protected XProblem fFirstContentProblem = null;



  /**
   * Holds no text itself, only an offset and a length into the enclosing item's current fData, so
   * it is readable only after fData has been set from the buffer it was appended to.
   */
  public class XString implements CharSequence {

    int fStart;
    int fLength;

    public XString(int start, int lenght) {
      fStart = start;
      fLength = lenght;
    }

    /**
     * Takes the buffer's current end as its start, then appends; with sb of length 10 and "abc",
     * the view is start 10, length 3 and sb grows to 13.
     */
    public XString(StringBuffer sb, String str) {
      fStart = sb.length();
      fLength = str.length();
      sb.append(str);
    }

    public final int length() {
      return fLength;
    }

    public final char charAt(int index) {
      return fData.charAt(fStart + index);
    }

    /**
     * Offsets are relative to the view and shifted by fStart into fData.
     */
    public final CharSequence subSequence(int start, int end) {
      return fData.subSequence(start + fStart, end + fStart);
    }

    public final String toString() {
      return fData.substring(fStart, fStart + fLength);
    }
  }

  /**
   * Node of a singly linked problem list chained through fNext.
   */
  public static class XProblem {
    public static final byte ERROR = 1;
    public static final byte WARNING = 2;

    public byte fType = 0;
    public CharSequence fCode = null;
    public CharSequence fMessage = null;
    public CharSequence fContent = null;

    public XProblem fNext = null;

    /**
     * Each getter converts the stored CharSequence to a String once and stores it back, so later
     * calls return that String without reading fData again.
     */
    public final String hGetCode() {
      if (fCode != null) {
        fCode = fCode.toString();
      }
      return (String) fCode;
    }

    public final String hGetMessage() {
      if (fMessage != null) {
        fMessage = fMessage.toString();
      }
      return (String) fMessage;
    }

    public final String hGetContent() {
      if (fContent != null) {
        fContent = fContent.toString();
      }
      return (String) fContent;
    }

    /**
     * Any type other than ERROR, including the default 0, reports "Warning".
     */
    public final String hGetType() {
      if (fType == ERROR) {
        return "Error";
      }
      return "Warning";
    }
  }

  /**
   * One Ref or Link attribute of fItem, naming its target by space and code; fPtd is filled by
   * xLinkChilds, and fNextPointer chains the links that target the same item.
   */
  public static class XLink {
    public XItemCache fItem;
    public CharSequence fSpPtd = null;
    public CharSequence fCdPtd = null;
    public CharSequence fParam = null;

    public XProblem fFirstProblem = null;
    public XItemCache fPtd = null;	// Pointeur vers l'item spécifié

    public XLink fNextPointer = null;

    public XLink(XItemCache item) {
      fItem = item;
    }

    public final String hGetCodeItemRel() {
      if (fCdPtd != null) {
        fCdPtd = fCdPtd.toString();
      }
      return (String) fCdPtd;
    }

    public final String hGetSpaceItemRel() {
      if (fSpPtd != null) {
        fSpPtd = fSpPtd.toString();
      }
      return (String) fSpPtd;
    }

    public final String hGetParamsRel() {
      if (fParam != null) {
        fParam = fParam.toString();
      }
      return (String) fParam;
    }


    /**
     * Any type other than "Warning" is stored as ERROR. The problem is appended at the tail, so
     * call order is kept, unlike hSaveInCache, which pushes at the head.
     */
    public void addProblem(String type, String code, String msg, String content) {
      XProblem problem = new XProblem();
      problem.fType = "Warning".equals(type) ? XProblem.WARNING : XProblem.ERROR;
      problem.fCode = code;
      problem.fMessage = msg;
      problem.fContent = content;
      if (fFirstProblem == null) {
        fFirstProblem = problem;
      } else {
        for (XProblem pb = fFirstProblem; ; pb = pb.fNext) {
          if (pb.fNext == null) {
            pb.fNext = problem;
            break;
          }
        }
      }
    }
  }

  /**
   * Differs from XLink only by its class, which is how Ref attributes are built separately from
   * Link attributes in hSaveInCache.
   */
  public static class XRef extends XLink {
    public XRef(XItemCache item) {
      super(item);
    }
  }

  /**
   * Collects the "pb" elements of a parsed document as problems appended to fLink's problem list.
   */
  public static class XProblemSaxHandler extends DefaultHandler {
    protected XLink fLink = null;
    protected XProblem fCurrentPb = null;

    public XProblemSaxHandler(XLink link) {
      fLink = link;
    }

    /**
     * Character data can arrive in several chunks, so each chunk is appended after the message
     * already held, including a message taken from the "msg" attribute.
     */
    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
      if (fCurrentPb != null) {
        if (fCurrentPb.fMessage != null) {
          fCurrentPb.fMessage = new StringBuffer(fCurrentPb.fMessage.length() + length).append((String) fCurrentPb.fMessage).append(ch, start, length).toString();
        } else {
          fCurrentPb.fMessage = new String(ch, start, length);
        }
      }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
      // Any closing element ends the current problem, so text after a nested element inside a "pb"
      // is not collected.
      fCurrentPb = null;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
      if (localName.equals("pb")) {
        fCurrentPb = new XProblem();
        // Any "typ" other than "Warning" gives ERROR; the new problem goes at the tail of the
        // link's list.
        fCurrentPb.fType = "Warning".equals(attributes.getValue("typ")) ? XProblem.WARNING : XProblem.ERROR;
        fCurrentPb.fCode = xGetString(attributes.getValue("cd"));
        fCurrentPb.fMessage = xGetString(attributes.getValue("msg"));
        if (fLink.fFirstProblem == null) {
          fLink.fFirstProblem = fCurrentPb;
        } else {
          for (XProblem pb = fLink.fFirstProblem; ; pb = pb.fNext) {
            if (pb.fNext == null) {
              pb.fNext = fCurrentPb;
              break;
            }
          }
        }
      }
    }


  }

  /**
   * Registers the new entry with its space and the workspace repository once its fields are set;
   * the entry starts unloaded with status -99.
   */
  public XItemCache(HWorkspaceFs wsp, IHSource source, String code, String space, XSpace spaceItems) throws Exception {
    super();
    fWsp = wsp;
    fSource = source;
    fSpace = space;
    fCode = new String(code);
    // Source changes are polled only if the workspace checks updates and either system spaces are
    // writable or this item lives outside the system spaces.
    fCheckUpdates = wsp.fCheckUpdateItems && (XSpaceSystemRoot.sSystemSpacesWritable || !(spaceItems instanceof XSpaceSystem));
    spaceItems.hSetItem(this);
    wsp.fRepos.xAddItemCache(this);
  }


  public final boolean hRefresh() throws Exception {
    if (fSource == null) {
      return false;
    }
    // Déjà chargé et pas de mise à jour détectée
    if (fStatusItem != -99 && (!fCheckUpdates || fSource.hIsUpdated() == -1)) {
      // hIsUpdated returning -1 is read here as no change in the source.
      return false;
    }
    // A previously loaded item passes true so that update or removal events are fired and pointers
    // are revalidated with events.
    xLoadItemFromSource(fStatusItem != -99);
    // Links are only created when the workspace's fStatusItemLoaded is 3; otherwise the item stays
    // NOTLINKED until an accessor links it.
    if (fWsp.fStatusItemLoaded == 3 && fStatusItem == STATUS_INTERNAL_NOTLINKED) {
      xLinkChilds();
    }
    return true;
  }

  /**
   * Source status -1 removes the entry. Status 1 opens a content stream. Any other status goes on
   * with no stream handler, so only the item type is detected without content.
   */
  protected final void xLoadItemFromSource(boolean postRemoved) throws Exception {
    if (fSource == null) {
      return;
    }
    int status = fSource.hGetStatus();
    InputStream is = null;

    if (status == -1) {
      hRemove(null, postRemoved, -1);
    } else {
      if (status == 1) {
        is = fSource.hGetInputStream();
      }
      HStreamHandler streamHandler = (is != null) ? new HStreamHandler(is) : null;
      try {
        IHItem item;
        HItemDef def = new HItemDef(hGetSpace(), hGetCode());
        // Copying the cache id into the definition lets the filled item carry the same id.
        def.fId = fId;
        IHItemType itemType = HTreatIdentif.xFindItemType(fWsp, def.fSpace, def.fCode, streamHandler);
        if (itemType != null) {
          item = itemType.hGetModuleSave().hFillItem(def, null, streamHandler, null);
          hSaveInCache(item, postRemoved, -1);
        } else {
          // No item type matched, so the item is flagged as an error and the items pointing at it
          // are revalidated.
          fStatusItem = 3;
          if (postRemoved) {
            fWsp.xFireEventItemRemoved(this, null, -1);
          }
          xValidPointers(postRemoved);
        }
      } catch (Exception e) {
        HLogMgr.hPublishException(e, "Echec au traitement d'un item : " + hGetSpace() + "/" + hGetCode(), "Warning");
        // Keeps STATUS_INTERNAL_ERROR when hSaveInCache set it, so hGetStatus and hGetAttrs still
        // take their retry path.
        if (fStatusItem != STATUS_INTERNAL_ERROR) {
          fStatusItem = 3;
        }
        if (postRemoved) {
          fWsp.xFireEventItemRemoved(this, null, -1);
        }
        xValidPointers(postRemoved);
      } finally {
        if (streamHandler != null) {
          // Runs on every path, including failures, so the stream is closed.
          streamHandler.hCloseAndPurgeCache();
        }
      }
      if (fCheckUpdates) {
        // Only sources that are polled for updates are marked as used.
        fSource.hSetUsed();
      }
    }
  }

  /**
   * Synchronized on this item, as xGetCacheMgr is, so the manager cannot be created and deleted at
   * the same time. Without a manager, the directory fTransfCache/space/code is deleted directly.
   */
  protected final synchronized void xResetTransfCache() {
    if (fCacheMgr != null) {
      synchronized (fCacheMgr) {
        // CacheMgr is passed where a File is expected, so its whole directory tree is deleted.
        deleteFiles(fCacheMgr);
        fCacheMgr = null;
      }
    } else {
      StringBuffer buf = new StringBuffer(fSpace.length() + 1 + fCode.length());
      buf.append(fSpace).append('/').append(hGetCode());
      deleteFiles(new File(fWsp.fTransfCache, buf.toString()));
    }
  }

  /**
   * Deletes depth first, because File.delete fails on a non-empty directory; listFiles gives null
   * for a plain file or a missing path. Only the result of deleting f itself is returned.
   */
  protected static boolean deleteFiles(File f) {
    File[] files = f.listFiles();
    if (files != null) {
      for (int i = 0; i < files.length; i++) {
        deleteFiles(files[i]);
      }
    }
    return f.delete();
  }


  public final String hGetSpace() {
    return fSpace;
  }

  public final String hGetCode() {
    return fCode;
  }

  public final int hGetIdSS() {
    return fIdSs;
  }

  public final String hGetTitle() {
    if (fTitle == null) {
      return null;
    }
    // Replaces the XString view by a String once, so later calls skip fData.
    fTitle = fTitle.toString();
    return (String) fTitle;
  }

  public final String hGetSignature() {
    return fSignature;
  }

  /**
   * Loads lazily and links a NOTLINKED item. An item in STATUS_INTERNAL_ERROR is reloaded with
   * events and relinked, and an exception is thrown if it still fails.
   */
  public final short hGetStatus() throws Exception {
    if (fStatusItem == -99) {
      xLoadItemFromSource(false);
    }
    if (fStatusItem == STATUS_INTERNAL_NOTLINKED) {
      xLinkChilds();
    }
    if (fStatusItem == STATUS_INTERNAL_ERROR) {
      xLoadItemFromSource(true);
      if (fStatusItem == STATUS_INTERNAL_NOTLINKED) {
        xLinkChilds();
      }
      if (fStatusItem == STATUS_INTERNAL_ERROR) {
        throw HLogMgr.hNewException("Erreur au chargement de l'item " + this);
      }
    }
    return fStatusItem;
  }

  public final boolean hIsNull() throws Exception {
    if (fStatusItem == -99) {
      xLoadItemFromSource(false);
    }
    // Status -1 is the placeholder kept by hRemove when the source is gone but other items still
    // point here.
    return fStatusItem == -1;
  }

  public final IHItemType hGetItemType() throws Exception {
    if (fStatusItem == -99) {
      xLoadItemFromSource(false);
    }
    // Loads but does not link, since only fIdSs is needed to look up the type.
    return fWsp.hGetItemType(fIdSs);
  }

  public final Object[] hGetAttrs() throws Exception {
    if (fStatusItem == -99) {
      xLoadItemFromSource(false);
    }
    if (fStatusItem == STATUS_INTERNAL_NOTLINKED) {
      xLinkChilds();
    }
    if (fStatusItem == STATUS_INTERNAL_ERROR) {
      xLoadItemFromSource(true);
      if (fStatusItem == STATUS_INTERNAL_NOTLINKED) {
        xLinkChilds();
      }
      if (fStatusItem == STATUS_INTERNAL_ERROR) {
        throw HLogMgr.hNewException("Erreur au chargement de l'item " + this);
      }
    }
    return fAttrs;
  }


  public final void hSaveInCache(IHItem item, boolean postEvent, int posInInstance) throws Exception {
    StringBuffer sb = HPoolBuffer.get().hGetStringBuffer();
    try {
      // Unlinking first takes the old links out of their targets' chains before fAttrs is rebuilt;
      // a NOTLINKED item has nothing chained and is skipped by xUnlinkChilds.
      xUnlinkChilds();

      fFirstContentProblem = null;
      String title = item.hGetTitle();
      fTitle = title != null ? new XString(sb, title) : null;
      fSignature = item.hGetSignature();
      fIdSs = item.hGetIdSs();
      int nb = item.hCountSubItems();
      if (nb > 0) {
        Iterator it = item.hGetSubItems();
        // The iterator yields two strings per sub-item, read in pairs below.
        nb *= 2;
        fSubItems = new String[nb];
        for (int i = 0; i < nb; i += 2) {
          fSubItems[i] = (String) it.next();
          fSubItems[i + 1] = (String) it.next();
        }
      } else {
        fSubItems = null;
      }
      nb = item.hCountAttrs();
      if (nb > 0) {
        // Four slots per attribute; the existing array is reused when its size already matches.
        nb *= 4;
        int pos = 0;
        if (fAttrs == null || fAttrs.length != nb) {
          fAttrs = new Object[nb];
        }
        Iterator it = item.hGetAttrs();
        while (it.hasNext()) {
          IHAttr attr = (IHAttr) it.next();
          String typ = attr.hGetTypeAttr();
          fAttrs[pos++] = typ; // Type
          // Compared by reference, so only an interned empty space is stored as a plain ""; any
          // other space is appended to the buffer. The type checks below and in the other methods
          // also compare by reference against the literals "Ref" and "Link".
          if (attr.hGetSpace() == "") {
            fAttrs[pos++] = "";
          } else {
            fAttrs[pos++] = new XString(sb, attr.hGetSpace()); //space
          }
          fAttrs[pos++] = new XString(sb, attr.hGetName()); //name
          if (typ == "Ref" || typ == "Link") {
            XLink link;
            if (typ == "Link") {
              link = new XLink(this);
            } else {
              link = new XRef(this);
            }
            // Localisation du lien
            String sp2 = attr.hGetSpaceItemRel();
            // A null or empty target space defaults to this item's own space.
            if (sp2 != null && sp2.length() > 0) {
              link.fSpPtd = xGetCharSeq(sb, sp2);
            } else {
              link.fSpPtd = fSpace;
            }
            link.fCdPtd = xGetCharSeq(sb, attr.hGetCodeItemRel());
            link.fParam = xGetCharSeq(sb, attr.hGetParamsRel());
            // Liste des problèmes
            Iterator problems = attr.hGetProblems();
            while (problems.hasNext()) {
              IHProblem problem = (IHProblem) problems.next();
              XProblem pb = new XProblem();
              // Link problems are pushed at the head, so they end up in reverse iterator order,
              // and they are kept as String copies rather than buffer views.
              pb.fType = problem.hGetType() == "Error" ? XProblem.ERROR : XProblem.WARNING;
              pb.fCode = xGetString(problem.hGetCode());
              pb.fMessage = xGetString(problem.hGetMessage());
              pb.fContent = xGetString(problem.hGetContent());
              pb.fNext = link.fFirstProblem;
              link.fFirstProblem = pb;
            }
            // Valeur
            fAttrs[pos++] = link;
          } else {
            fAttrs[pos++] = new XString(sb, attr.hGetStringValue()); //value
          }
        }
      } else {
        fAttrs = null;
      }
      Iterator problems = item.hGetContentProblems();
      while (problems.hasNext()) {
        IHProblem problem = (IHProblem) problems.next();
        XProblem pb = new XProblem();
        pb.fType = problem.hGetType() == "Error" ? XProblem.ERROR : XProblem.WARNING;
        // Content problems are stored as views into the shared buffer, and are also pushed at the
        // head in reverse order.
        pb.fCode = xGetCharSeq(sb, problem.hGetCode());
        pb.fMessage = xGetCharSeq(sb, problem.hGetMessage());
        pb.fContent = xGetCharSeq(sb, problem.hGetContent());
        pb.fNext = fFirstContentProblem;
        fFirstContentProblem = pb;
      }
      // Taken after every append, so each XString created above resolves against it.
      fData = sb.substring(0);
      fStatusItem = STATUS_INTERNAL_NOTLINKED;
      if (fWsp.fStatusItemLoaded == 3) {
        xLinkChilds();
      }
      // Only an update that fires events also discards the item's transformation cache.
      if (postEvent) {
        fWsp.xFireEventItemUpdated(item, null, posInInstance);
        xResetTransfCache();
      }
      xValidPointers(postEvent); // Les pointeurs peuvent être validés sans l'etat loaded
      ((HItem) item).xSetIdAfterSave(fId);
      fWsp.xUpdateItemType(this, item.hGetItemType());
    } catch (Exception e) {
      // fData is still set so the views created before the failure stay readable;
      // STATUS_INTERNAL_ERROR makes the accessors retry the load.
      fData = sb.substring(0);
      fStatusItem = STATUS_INTERNAL_ERROR;
      throw (Exception) HLogMgr.hAddMessage(e, "Echec au stockage d'un item dans le cache. (" + item.toString() + ")");
    } finally {
      // The buffer goes back to the pool on every path; its content survives only through the
      // fData copy.
      HPoolBuffer.get().hFreeStringBuffer(sb);
    }
  }

  public final void hRemove(XSpace space, boolean postEvent, int posInInstance) throws Exception {
    // An existing null placeholder still pointed to needs no further work.
    if (fStatusItem == -1 && fFirstPointer != null) {
      return;
    }
    if (postEvent) {
      fWsp.xFireEventItemRemoved(this, null, posInInstance);
    }
    xUnlinkChilds();

    // While other items point here, the entry stays as a null placeholder (status -1) with its
    // fields cleared, so their links remain resolved and are revalidated against the empty item.
    // The source is cloned.
    if (fFirstPointer != null) {
      StringBuffer sb = HPoolBuffer.get().hGetStringBuffer();
      try {

        fData = "";
        fTitle = null;
        fStatusItem = -1;
        fIdSs = -1;
        fAttrs = null;
        fFirstContentProblem = null;
        fSource = (fSource != null) ? fSource.hClone() : null;
      } catch (Exception e) {
        fStatusItem = STATUS_INTERNAL_ERROR;
        throw (Exception) HLogMgr.hAddMessage(e, "Echec au stockage d'un item dans le cache.");
      } finally {
        HPoolBuffer.get().hFreeStringBuffer(sb);
      }
      xValidPointers(true);
    } else {
      // With no item pointing here, the entry leaves the repository and either the given space or,
      // without one, the workspace spaces.
      fWsp.fRepos.xRemoveItemCache(this);
      if (space != null) {
        space.xRemoveItem(this);
      } else {
        fWsp.fSpaces.hRemoveItem(this, 0);
      }
      fStatusItem = STATUS_INTERNAL_REMOVED;
    }
    xResetTransfCache();
  }



  /**
   * Each Ref or Link target is fetched or created as an entry, the link is pushed at the head of
   * the target's pointer chain, and the link is validated against a DTM built over the target. The
   * status is recomputed afterwards.
   */
  public final void xLinkChilds() throws Exception {
    if (fAttrs != null) {
      for (int i = 0; i < fAttrs.length; i += 4) {
        if (fAttrs[i] == "Ref" || fAttrs[i] == "Link") {
          XLink link = (XLink) fAttrs[i + 3];
          XItemCache pointed = fWsp.xGetOrCreatItemCache(link.hGetSpaceItemRel(), link.hGetCodeItemRel());
          link.fPtd = pointed;
          link.fNextPointer = pointed.fFirstPointer;
          pointed.fFirstPointer = link;

          HXPathContextDyn context = new HXPathContextDyn();
          XItemCacheReader stream = new XItemCacheReader(pointed);
          DTM dtm = context.hGetDtm(stream, stream, false);

          // Slots i+1 and i+2 hold the attribute's space and name.
          xValidAttr(xGetFieldAttr(i + 1), xGetFieldAttr(i + 2), link, context, dtm, pointed);
        }
      }
    }
    xRecalStatusItem();
  }

  public void xValidAttr(String attSpace, String attName, XLink link, HXPathContextDyn context, DTM dtm, XItemCache item) throws Exception {
    // Clearing first makes each validation replace, not add to, the link's earlier problems.
    link.fFirstProblem = null;
    ((HItemTypeFs) fWsp.hGetItemType(fIdSs)).wValidLinks(attSpace, attName, link, context, dtm, item);
  }


  /**
   * Builds one DTM over this item and revalidates each referring link against it. Referrers that
   * are already linked get their status recomputed and, with postEvent, a status event.
   */
  public final void xValidPointers(boolean postEvent) throws Exception {
    XLink pointer = fFirstPointer;
    if (pointer != null) {
      HXPathContextDyn context = new HXPathContextDyn();
      XItemCacheReader stream = new XItemCacheReader(this);
      DTM dtm = context.hGetDtm(stream, stream, false);

      while (pointer != null) {
        // The returned index is the link slot, so i-2 and i-1 are the space and name slots.
        int i = pointer.fItem.xGetIndexAttrPointer(pointer);

        pointer.fItem.xValidAttr(pointer.fItem.xGetFieldAttr(i - 2), pointer.fItem.xGetFieldAttr(i - 1), pointer, context, dtm, this);
        if (pointer.fItem.fStatusItem != STATUS_INTERNAL_NOTLINKED) {
          pointer.fItem.xRecalStatusItem();
          if (postEvent) {
            fWsp.xFireEventItemStatus(pointer.fItem);
          }
        }
        pointer = pointer.fNextPointer;
      }

    }
  }

  /**
   * Scans only link slots 3, 7, 11 and so on, comparing by reference; returns -1 when the link is
   * not found.
   */
  public int xGetIndexAttrPointer(XLink pointer) {
    for (int i = 3; i < fAttrs.length; i += 4) {
      if (fAttrs[i] == pointer) {
        return i;
      }
    }
    return -1;
  }

  /**
   * Any ERROR, in the content problems or in a link, gives 3; otherwise any problem gives 2, else
   * 1. For example, no content problems and one link holding one WARNING give 2.
   */
  protected final void xRecalStatusItem() {
    boolean warning = fFirstContentProblem != null;
    XProblem problem = fFirstContentProblem;
    while (problem != null) {
      if (problem.fType == XProblem.ERROR) {
        fStatusItem = 3;
        return;
      }
      problem = problem.fNext;
    }
    if (fAttrs != null) {
      for (int i = 0; i < fAttrs.length; i += 4) {
        if (fAttrs[i] == "Ref" || fAttrs[i] == "Link") {
          problem = ((XLink) fAttrs[i + 3]).fFirstProblem;
          warning = warning || problem != null;
          while (problem != null) {
            if (problem.fType == XProblem.ERROR) {
              fStatusItem = 3;
              return;
            }
            problem = problem.fNext;
          }
        }
      }
    }
    fStatusItem = (short) (warning ? 2 : 1);
  }

  public final void xUnlinkChilds() throws Exception {
    // Skipped while NOTLINKED because the links were never pushed into their targets' chains.
    if (fAttrs != null && fStatusItem != STATUS_INTERNAL_NOTLINKED) {
      if (fAttrs != null) {
        for (int i = 0; i < fAttrs.length; i += 4) {
          if (fAttrs[i] == "Ref" || fAttrs[i] == "Link") {
            XLink pointer = (XLink) fAttrs[i + 3];
            XItemCache pointed = pointer.fPtd;
            if (pointed != null) {
              XLink precPointer = null;
              XLink currentPointer = pointed.fFirstPointer;
              // Walks the target's chain with a predecessor so the link can be removed from the
              // head or from the middle.
              loop:
              while (currentPointer != null) {
                if (currentPointer == pointer) {
                  if (precPointer != null) {
                    precPointer.fNextPointer = currentPointer.fNextPointer;
                  } else {
                    pointed.fFirstPointer = currentPointer.fNextPointer;
                  }
                  break loop;
                }
                precPointer = currentPointer;
                currentPointer = currentPointer.fNextPointer;
              }
            }
          }
        }
      }

    }
  }

  /**
   * hGetStatus runs first, so the item is loaded and linked before its fields are copied, and an
   * exception is thrown on a persistent load error.
   */
  public final IHItem hCreateItemFromCache() throws Exception {
    HItem item = new HItem(hGetSpace(), hGetCode());
    item.fStatus = hGetStatus();
    item.fTitle = hGetTitle();
    item.fSignature = hGetSignature();
    item.fId = fId;
    item.fModifDt = fSource != null ? new Date(fSource.hGetLastModif()) : null;
    item.hSetItemType(fWsp.hGetItemType(fIdSs));

    if (fSubItems != null) {
      for (int i = 0; i < fSubItems.length; i += 2) {
        item.hAddSubItem(fSubItems[i], fSubItems[i + 1]);
      }
    }
    if (fAttrs != null) {
      // The index advances inside the body by four per attribute; for i=4, type is slot 4, space
      // 5, name 6, link or value 7, and the next turn starts at 8. Java evaluates the arguments
      // left to right, so the i++ calls run in that order.
      for (int i = 0; i < fAttrs.length; ) {
        IHAttr attr = item.hAddAttr((String) fAttrs[i++], xGetFieldAttr(i++), xGetFieldAttr(i++));
        if (attr.hGetTypeAttr() == "Link" || attr.hGetTypeAttr() == "Ref") {
          XLink link = (XLink) fAttrs[i++];
          attr.hSetSpaceItemRel(link.hGetSpaceItemRel());
          attr.hSetCodeItemRel(link.hGetCodeItemRel());
          attr.hSetParamsRel(link.hGetParamsRel());
          XProblem problem = link.fFirstProblem;
          while (problem != null) {
            if (problem.fType == XProblem.ERROR) {
              attr.hAddError(problem.hGetCode(), problem.hGetMessage(), problem.hGetContent());

            } else {
              attr.hAddWarning(problem.hGetCode(), problem.hGetMessage(), problem.hGetContent());
            }
            problem = problem.fNext;
          }
        } else {
          attr.hSetStringValue(xGetFieldAttr(i++)); //value
        }
      }
    }

    XProblem problem = fFirstContentProblem;
    while (problem != null) {
      if (problem.fType == XProblem.ERROR) {
        item.hAddContentError(problem.hGetCode(), problem.hGetMessage(), problem.hGetContent());
      } else {
        item.hAddContentWarning(problem.hGetCode(), problem.hGetMessage(), problem.hGetContent());
      }
      problem = problem.fNext;
    }
    return item;
  }

  public final HItemDef hCreateItemDefFromCache() throws Exception {
    HItemDef instance = new HItemDef(hGetSpace(), hGetCode());
    instance.fStatus = hGetStatus();
    instance.fTitle = hGetTitle();
    instance.fSignature = hGetSignature();
    instance.fId = fId;
    instance.fIdSs = fIdSs;
    return instance;
  }

  public final HItemDefVers hCreateItemDefVersFromCache() throws Exception {
    HItemDefVers instance = new HItemDefVers(hGetSpace(), hGetCode());
    instance.fStatus = hGetStatus();
    instance.fTitle = hGetTitle();
    instance.fSignature = hGetSignature();
    instance.fId = fId;
    instance.fIdSs = fIdSs;
    // Uses the modification time that includes children, unlike the other copies.
    instance.fModifDt = fSource != null ? new Date(fSource.hGetLastModifWithChilds()) : null;
    return instance;
  }

  public final HItemDefVersRes hCreateItemDefVersResFromCache() throws Exception {
    HItemDefVersRes instance = new HItemDefVersRes(hGetSpace(), hGetCode());
    instance.fStatus = hGetStatus();
    instance.fTitle = hGetTitle();
    instance.fSignature = hGetSignature();
    instance.fId = fId;
    instance.fIdSs = fIdSs;
    if (fSource != null) {
      instance.fModifDt = new Date(fSource.hGetLastModif());
      // Source status 2 is treated as a folder and reported with length 0.
      instance.fIsFolder = fSource.hGetStatus() == 2;
      if (!instance.fIsFolder) {
        instance.fLength = fSource.hGetSize();
      } else {
        instance.fLength = 0;
      }
    }
    return instance;
  }

  public final HItemDefVersNet hCreateItemDefVersNetFromCache(HItemDefVersNet.WNetContext context) throws Exception {
    HItemDefVersNet instance = new HItemDefVersNet(context);
    instance.fSpace = hGetSpace();
    instance.fCode = hGetCode();
    instance.fStatus = hGetStatus();
    instance.fTitle = hGetTitle();
    instance.fSignature = hGetSignature();
    instance.fId = fId;
    instance.fIdSs = fIdSs;
    instance.fModifDt = fSource != null ? new Date(fSource.hGetLastModif()) : null;
    return instance;
  }

  /**
   * Created once, on demand. Dots in the space become path separators, so space "a.b" with code
   * "x" gives "a/b/x" under fTransfCache. The modification time including children is passed in.
   */
  public synchronized CacheMgr xGetCacheMgr() throws Exception {
    if (fCacheMgr == null) {
      StringBuffer buf = new StringBuffer(fSpace.length() + 1 + fCode.length());
      for (int i = 0; i < fSpace.length(); i++) {
        char c = fSpace.charAt(i);
        buf.append(c == '.' ? '/' : c);
      }
      buf.append('/').append(hGetCode());
      fCacheMgr = new CacheMgr(fWsp.fTransfCache, buf.toString(), fSource.hGetLastModifWithChilds());
    }
    return fCacheMgr;
  }

  protected final XString xGetCharSeq(StringBuffer sb, String str) {
    if (str != null) {
      return new XString(sb, str);
    }
    return null;
  }

  /**
   * Returns an explicit copy, or null for null.
   */
  protected final static String xGetString(String str) {
    if (str != null) {
      return new String(str);
    }
    return null;
  }

  protected String xGetFieldAttr(int i) {
    // Works for both XString and String slots, since String.toString returns the string itself;
    // later reads reuse the stored String.
    fAttrs[i] = fAttrs[i].toString();
    return (String) fAttrs[i];
  }


  @Override
  public String toString() {
    // Renders as <itemCache sp="space" cd="code"/>, with the values not escaped.
    return new StringBuffer().append("<itemCache sp=\"").append(hGetSpace()).append("\" cd=\"").append(hGetCode()).append("\"/>").toString();
  }
}
