/*
 * Presents a set of related items as one virtual folder whose children are those items' own
 * sources, loaded lazily on the first lookup. wLoadTree asks the workspace for the item network
 * described by the module's requests and wraps each live item's source as a file or folder
 * element. It gives clashing names a unique suffix, then links file elements so that a file whose
 * own name, or whose pointer target's name, changed is served through a renaming wrapper.
 * hFindElemByUri routes a URI's first segment to the element of that name, and XSourcePrescr lists
 * the elements as the folder's children.
 */
package com.velvevo.m.bdp.module.viewpresc;

import com.velvevo.m.bdp.item.HItemDefVers;
import com.velvevo.m.bdp.item.HItemDefVersNet;
import com.velvevo.m.bdp.itemtype.IHItemType;
import com.velvevo.m.bdp.module.rename.IHModuleRename;
import com.velvevo.m.bdp.module.rename.IHRenamingPlan;
import com.velvevo.m.bdp.module.viewsource.HSourceItem;
import com.velvevo.m.bdp.module.viewsource.WViewSourceCache;
import com.velvevo.s.co.source.HSourceElemFile;
import com.velvevo.s.co.source.HSourceElemFolder;
import com.velvevo.s.co.source.IHSourceElem;
import com.velvevo.s.co.source.IHSourceFilterName;
import com.velvevo.s.co.source.IHSourceServer;
import com.velvevo.s.co.transform.HTransformParams;
import com.velvevo.s.fw.utils.stream.HOutputStreamCounter;
import com.velvevo.s.fw.utils.stream.IHStream;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class HPrescTree extends WViewSourceCache {

  /**
   * Separator placed between a clashing code's base name and its counter, so a second a.xml
   * becomes a~1.xml.
   */
  public static String sPrefixUniqueCode = "~";
  
  protected HItemDefVersNet fItemDefVersNet = null;
  protected boolean fIncludeHimself = false;
  protected List fListItems = null;
  protected XSourcePrescr fSourcePrescr = null;

  public HPrescTree(HItemDefVers aItemViewSource, HModuleViewPresc aModule) {
    super(aItemViewSource, aModule);
    fSourcePrescr = new XSourcePrescr();
    // Copied once at construction; later changes to the module's flag do not reach an existing
    // tree.
    fIncludeHimself = ((HModuleViewPresc)aModule).fIncludeHimself;
    // Module code passed to hGetSubSourceServer when each item's source is resolved.
    fCodeModuleDeleg = "viewInPresc";
  }
 
  protected synchronized void wLoadTree() throws Exception {
    // Built once per lifetime of fListItems; wRemove resets it to null so the next lookup rebuilds
    // it.
    if (fListItems == null) {
      fListItems = new ArrayList();
      fItemDefVersNet = fWsp.hGetItemDefVersNet(fItemViewSource.fSpace, fItemViewSource.fCode, ((HModuleViewPresc)fModule).wGetRequests(), 0, null);
      List vNetDefItems = fItemDefVersNet.fNetContext.hGetListItemDefVersNet();
      // The first entry of the network list is skipped unless the module set fIncludeHimself.
      int i = fIncludeHimself ? 0 : 1;
      for (; i < vNetDefItems.size(); i++) {
        HItemDefVersNet vItem = (HItemDefVersNet)vNetDefItems.get(i);
        // Every item other than the viewed one is reported to the main view, when there is one.
        if (fViewSourceMain != null && vItem.fId != fItemViewSource.fId) {
          fViewSourceMain.wAddItemInUse(vItem.fId);
        }
        if (vItem.fStatus>0) {
          IHSourceServer vSourceServer = HSourceItem.hGetSubSourceServer(vItem, fWsp, fCodeModuleDeleg, this);
          IHSourceElem vSourceElem = vSourceServer.hFindElemByUri(null);
          // Items whose root source has status 1 become file elements; any other positive status
          // gives a folder over the whole source server.
          if (vSourceElem.hGetStatus() > 0) {
            XElem vElem = null;
            if (vSourceElem.hGetStatus() == 1) {
              vElem = new XElemFile(vSourceElem);
            } else {
              vElem = new XElemFolder(vSourceServer);
            }
            vElem.fItem = vItem;
            vElem.fName = vItem.fCode;
            // XElem.equals compares names only, so this finds an earlier element with the same
            // code.
            int vIndexOldElem = fListItems.indexOf(vElem);
            if (vIndexOldElem >= 0) {
              // Name clash: build a unique name; items of the viewed space keep their original code
              XElem vOldElem = (XElem)fListItems.get(vIndexOldElem);
              int vNoCounter = 1;
              String vVals = vItem.fCode;
              String vExt = "";
              // Worked example: a.xml gives base a and extension .xml, then tries a~1.xml, a~2.xml
              // and so on until no element has that name. With no dot, or only a leading dot (vPos
              // 0), the whole code is the base, so .cfg becomes .cfg~1.
              int vPos = vVals.lastIndexOf(".");
              if (vPos > 0) {
                vExt = vVals.substring(vPos);
                vVals = vVals.substring(0, vPos);
              }
              do {
                vElem.fName = vVals+sPrefixUniqueCode+(vNoCounter++)+vExt;
              } while (fListItems.indexOf(vElem) >= 0);
              // The new element keeps the suffixed name when its space differs from the viewed
              // space and either its space does not start with the viewed space or the earlier
              // element's space does. Otherwise the earlier element takes the suffixed name and
              // the new one keeps its code. The suffixed name was checked against the list, so
              // names stay unique either way.
              if (!vItem.fSpace.equals(fItemViewSource.fSpace) && (!vItem.fSpace.startsWith(fItemViewSource.fSpace) || vOldElem.fItem.fSpace.startsWith(fItemViewSource.fSpace))) {
                vElem.fName = vElem.fName;
              } else {
                vOldElem.fName = vElem.fName;
                vElem.fName = vItem.fCode;
              }
            }
            fListItems.add(vElem);
          }
        }
      }
      // Linking waits until every element has its final name, because wLink compares names across
      // the whole list.
      for (i = 0; i < fListItems.size(); i++) ((XElem)fListItems.get(i)).wLink();
    }
  }

  /**
   * Linear scan returning the first match, or null; fListItems must already be loaded.
   */
  public final XElem wGetElemByName(String aName) {
    for (int i = 0; i < fListItems.size(); i++) {
      XElem vElem = (XElem)fListItems.get(i);
      if (vElem.fName.equals(aName)) return vElem;
    }
    return null;
  }
  
  protected final synchronized void wRemove() {
    super.wRemove();
    // Item update subscriptions are dropped only when this tree is the main view and was loaded.
    if (fViewSourceMain == this && fListItems != null) {
      for (int i = 1; i < fListItems.size(); i++) {
        XElem vElem = (XElem)fListItems.get(i);
        fWsp.hUnsubscribeItemUpdates(vElem.fItem.fId, this);
      }
    }
    fItemDefVersNet = null;
    fListItems = null;
  }
  
  public IHSourceElem hFindElemByUri(String aUri) throws Exception {
    wLoadTree();
    if (aUri == null || aUri.length() == 0) {
      return fSourcePrescr;
    } else {
      // Worked example: /a.xml/sub/x gives vTop 1, vNextTop 6, name a.xml and remainder /sub/x for
      // the element. For a.xml or /a.xml there is no further slash, so the element is asked for
      // its root with null.
      int vTop = aUri.charAt(0) == '/' ? 1 : 0, vNextTop;
      vNextTop = aUri.indexOf('/', vTop);
      String vName = vNextTop > 0 ? aUri.substring(vTop, vNextTop) : (vTop > 0 ? aUri.substring(vTop) : aUri);
      XElem vElem = wGetElemByName(vName);
      if (vElem != null) {
        if (vNextTop < 0)  {
          return vElem.hGetSourceElem(null);
        } else {
          return vElem.hGetSourceElem(aUri.substring(vNextTop));
        }
      } else {
        return IHSourceElem.NULL;
      }
    }
  }

  public class XSourcePrescr extends HSourceElemFolder {
    public long hGetLastModifWithChilds() throws Exception {
      return fLastUpdate;
    }
    /**
     * Uses fListItems without loading it, which works because this folder is only handed out by
     * hFindElemByUri after wLoadTree. A required status of 0 lists every name; any other value
     * keeps only elements whose root source has exactly that status. The filter, when given,
     * applies in both cases.
     */
    public final List hGetNameChilds(int aStatusRequired, IHSourceFilterName aFilter) throws Exception {
      List vListSub = null;
      int i = 0;
      XElem vElem = null;
      if (aStatusRequired == 0) {
        vListSub = new ArrayList(fListItems.size());
        for (i = 0; i < fListItems.size(); i++) {
          vElem = (XElem)fListItems.get(i);
          if (aFilter == null || aFilter.hIsAccepted(this, vElem.fName)) {
            vListSub.add(vElem.fName);
          }
        }
      } else {
        vListSub = new ArrayList(fListItems.size());
        for (i = 0; i < fListItems.size(); i++) {
          vElem = (XElem)fListItems.get(i);
          IHSourceElem vSourceElem = vElem.hGetSourceElem(null);
          if (vSourceElem.hGetStatus() == aStatusRequired) {
            if (aFilter == null || aFilter.hIsAccepted(this, vElem.fName)) {
              vListSub.add(vElem.fName);
            }
          }
        }
      }
      return vListSub;
    }
  }

  /**
   * Equality compares names only, which lets indexOf in wLoadTree detect name clashes.
   */
  public abstract class XElem {
    String fName = null;
    HItemDefVersNet fItem = null;
    public boolean equals(Object aObj) {
      return fName.equals(((XElem)aObj).fName);
    }
    public abstract void wLink();
    public abstract IHSourceElem hGetSourceElem(String aUri) throws Exception;
  }
  
  public class XElemFile extends XElem {
    IHSourceElem fSourceElem = null;
    public XElemFile(IHSourceElem aSourceElem) {
      fSourceElem = aSourceElem;
    }
    /**
     * An element keeping its original code is wrapped only if one of its pointers reaches a listed
     * item whose name was changed. An element whose own name changed is always wrapped. The first
     * such match ends the scan.
     */
    public void wLink() {
      if (fName.equals(fItem.fCode)) {
        HItemDefVersNet.HPointer vPointer = fItem.fFirstPointer;
        while(vPointer != null) {
          for (int i=0; i < fListItems.size(); i++) {
            XElem vElemDest = (XElem)fListItems.get(i);
            if (vElemDest.fItem.fId == vPointer.fIdDest && !vElemDest.fName.equals(vElemDest.fItem.fCode)) {
              fSourceElem = new HSourceElemRenamed();
              return;
            }
          }
          vPointer = vPointer.fNextPointer;
        }
      } else fSourceElem = new HSourceElemRenamed();
    }
    /**
     * A file has no children, so any non-null sub-URI yields IHSourceElem.NULL.
     */
    public IHSourceElem hGetSourceElem(String aUri) {
      if (aUri == null) {
        return fSourceElem;
      } else {
        return IHSourceElem.NULL;
      }
    }
    public class HSourceElemRenamed extends HSourceElemFile implements IHRenamingPlan {
      IHSourceElem fSourceElemOrigine = null;
      protected int fSize = -1;
      
      /**
       * Runs before the new object is assigned to fSourceElem, so fSourceElemOrigine captures the
       * unwrapped source.
       */
      public HSourceElemRenamed() {
        super();
        fSourceElemOrigine = fSourceElem;
      }
      
      public long hGetLastModifWithChilds() throws Exception {
        return fItem.fModifDt.getTime();
      }
      
      /**
       * Content goes through the rename module of the item's type when one exists and the original
       * stream is not null. Otherwise the original bytes are returned unchanged.
       */
      public InputStream hGetInputStream() throws Exception {
        IHItemType vItemType = fWsp.hGetItemType(fItem.fIdSs);
        if (vItemType != null) {
          IHModuleRename vModule = (IHModuleRename)vItemType.hGetModuleRename();
          if (vModule != null) {
            InputStream vIS = fSourceElemOrigine.hGetInputStream();
            if (vIS != null) {
              IHStream vStream = vModule.hRename(this, fItem.fSpace, fItem.fCode, vIS);
              return vStream.hGetInputStream(true);
            }
          }
        }
        return fSourceElemOrigine.hGetInputStream();
      }
      
      public IHStream hTransform(HTransformParams aPt) throws Exception {
        return fSourceElemOrigine.hTransform(aPt);
      }
      
      /**
       * The renamed size comes from writing the renamed stream into a byte counter and is then
       * cached in fSize; -1 means not yet computed. Without a rename module or stream it falls
       * back to the original size.
       */
      public int hGetSize() throws Exception {
        if (fSize < 0) {
          IHItemType vItemType = fWsp.hGetItemType(fItem.fIdSs);
          if (vItemType != null) {
            IHModuleRename vModule = (IHModuleRename)vItemType.hGetModuleRename();
            if (vModule != null) {
              InputStream vIS = fSourceElemOrigine.hGetInputStream();
              if (vIS != null) {
                IHStream vStream = vModule.hRename(this, fItem.fSpace, fItem.fCode, vIS);
                HOutputStreamCounter vOS = new HOutputStreamCounter();
                vStream.hWriteIn(vOS);
                vStream.hClose();
                fSize = vOS.hGetLength();
                return fSize;
              }
            }
          }
          fSize =  fSourceElemOrigine.hGetSize();
        }
        return fSize;
      }

      /**
       * Maps a referenced item to its name in this view. The current item gets fName, another
       * listed item gets its element name, and anything unlisted keeps its code.
       */
      public final String hGetNewCode(String aSpace, String aCode) {
        if (fItem.fCode.equals(aCode) && fItem.fSpace.equals(aSpace)) {
          return fName;
        } else if (fListItems != null) {
          for (int i = 0; i < fListItems.size(); i++) {
            XElem vElem = (XElem)fListItems.get(i);
            if (vElem.fItem.fCode.equals(aCode) && vElem.fItem.fSpace.equals(aSpace)) {
              return vElem.fName;
            } 
          }
        }
        return aCode;
      }
      
      public final String hGetNewSpace(String aSpace, String aCode) {
        return aSpace;
      }
      
      public final String hGetNewCodeCurrentItem() {
        return fName;
      }
      /**
       * A null or empty space defaults to the current item's space before lookup.
       */
      public final String hGetNewCodeWithDefault(String aSpace, String aCode ) {
        if (aSpace == null || aSpace.length() == 0) aSpace = fItem.fSpace;
        return hGetNewCode(aSpace, aCode);
      }
      public final String hGetNewSpaceCurrentItem() {
        return fItem.fSpace;
      }
      public final String hGetNewSpaceWithDefault(String aSpace, String aCode ) {
        if (aSpace == null || aSpace.length() == 0) aSpace = fItem.fSpace;
        return hGetNewSpace(aSpace, aCode);
      }
      public final String hGetOldCodeCurrentItem() {
        return fItem.fCode;
      }
      public final String hGetOldSpaceCurrentItem() {
        return fItem.fSpace;
      }
      public final void hSetCurrentItem(String aNewSpace, String aNewCode) {
      }
      
    }
  }
  
  public class XElemFolder extends XElem {
    IHSourceServer fServer = null;
    public XElemFolder(IHSourceServer aServer) {
      fServer = aServer;
    }
    public void wLink() {
    }
    /**
     * Folders pass the whole remaining URI, including null for their root, to the item's source
     * server.
     */
    public IHSourceElem hGetSourceElem(String aUri) throws Exception {
      return fServer.hFindElemByUri(aUri);
    }
  }

  
}
