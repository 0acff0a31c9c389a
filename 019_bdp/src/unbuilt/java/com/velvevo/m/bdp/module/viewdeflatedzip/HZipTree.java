/*
 * Builds and serves a tree of folders and files from the zip-mapping of an item, loaded lazily on
 * the first lookup. wLoadEntries fetches the item definition once and keeps it until wRemove or a
 * failed load. It builds the root only when the item status is 1. The root may hold a file for the
 * raw zip. It holds either a single content folder or the parsed entries directly. File elements
 * read their bytes through the repository content access, passing transform params that carry
 * their entry path.
 */
package com.velvevo.m.bdp.module.viewdeflatedzip;

import com.velvevo.m.bdp.item.HItemDefVers;
import com.velvevo.m.bdp.item.IHItemDef;
import com.velvevo.m.bdp.itemcontent.IHResourceDef;
import com.velvevo.m.bdp.module.viewsource.HModuleViewSourceCache;
import com.velvevo.m.bdp.module.viewsource.WViewSourceCache;
import com.velvevo.s.co.source.HSourceElemFile;
import com.velvevo.s.co.source.HSourceElemFolder;
import com.velvevo.s.co.source.IHSourceElem;
import com.velvevo.s.co.source.IHSourceFilterName;
import com.velvevo.s.co.transform.HTransformParams;
import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.s.fw.log.HTrace;
import com.velvevo.s.fw.log.HTraceMgr;
import com.velvevo.s.fw.util.xml.HPoolXmlReader;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Lit le zip-mapping du zip et construit l'arbre du contenu.
 */
public class HZipTree extends WViewSourceCache {

  /**
   * Only written to on refresh, and only when the trace is active.
   */
  public static HTrace sTrace = HTraceMgr.hRegister(HZipTree.class.getName(), "Trace du refresh d'un ZipTree");

  /**
   * Null means not loaded: set by wLoadEntries, cleared on a failed load and by wRemove, so the
   * next access rebuilds the tree.
   */
  protected IHItemDef fItemDef = null;

  /**
   * Stays null when the item status is not 1, and lookups then return IHSourceElem.NULL.
   */
  protected XSourceFolder fSourceRoot = null;

  public HZipTree(HItemDefVers pItemFolder, HModuleViewSourceCache pModule) {
    super(pItemFolder, pModule);
  }

  /**
   * Matching starts at index 1, skipping the leading separator: "/a/b.txt" matches folder "a",
   * then file "b.txt". Unknown paths give NULL because nothing is created here.
   */
  @Override
  public IHSourceElem hFindElemByUri(String pUri) throws Exception {
    wLoadEntries();
    if (fSourceRoot != null) {
      if (pUri == null || pUri.length() == 0) return fSourceRoot;
      return fSourceRoot.findUri(pUri, 1, false);
    }
    return IHSourceElem.NULL;
  }

  /**
   * Synchronized so concurrent lookups build the tree only once. Resetting fItemDef on failure
   * lets the next call retry instead of keeping a half-built tree.
   */
  protected synchronized void wLoadEntries() throws Exception {
    try {
      if (fItemDef == null) {
        // Cleared before reloading, so a status other than 1 leaves no stale root behind.
        fSourceRoot = null;
        fItemDef = fWsp.hGetItemDef(fItemViewSource.fSpace, fItemViewSource.fCode, null);
        if (fItemDef.hGetStatus() == 1) {
          HModuleViewDeflatedZip vModule = (HModuleViewDeflatedZip) fModule;
          fSourceRoot = new XSourceFolder(this, null).init(vModule.fZipFileName != null, vModule.fFolderName != null);
        }
      }
    } catch (Exception e) {
      this.fItemDef = null;
      throw e;
    }

  }

  @Override
  public void hRefresh() throws Exception {
    super.hRefresh();
    if (sTrace.hIsActive()) sTrace.hPublishDebug("Refresh Zip tree : " + this.fItemViewSource.fSpace + "/" + this.fItemViewSource.fCode);
  }

  @Override
  protected final synchronized void wRemove() {
    super.wRemove();
    this.fItemDef = null;
  }

  /**
   * Leaf whose content comes from the item's stored content, either one zip entry or the raw zip
   * itself.
   */
  public static class XSourceFile extends HSourceElemFile {

    /**
     * -1 means unknown; hGetSize then queries the resource definition once and caches the result.
     */
    int fSize = -1;

    protected String fName = null;

    HTransformParams fParams = null;

    private final HZipTree fTree;

    /**
     * For "a/b/c.txt" the params get path "a/b/c.txt" and the name is "c.txt". With a null name
     * this is the raw zip file: its name is the module's zip file name and fParams stays null.
     */
    public XSourceFile(HZipTree pTree, String pZipName, int pSize) throws Exception {
      this.fTree = pTree;
      this.fSize = pSize;
      if (pZipName != null) {
        fParams = HTransformParams.hNewParamsTransformOfType(((HModuleViewDeflatedZip) fTree.fModule).fZipTransformType);
        fParams.hPut("path", pZipName);
        int vIdx = pZipName.lastIndexOf('/');
        fName = pZipName.substring(vIdx + 1);
      } else {
        fName = ((HModuleViewDeflatedZip) fTree.fModule).fZipFileName;
      }
    }

    @Override
    public InputStream hGetInputStream() throws Exception {
      // Reloads the item definition when wRemove has cleared it since the tree was built.
      fTree.wLoadEntries();
      return fTree.fWsp.hGetRepository().hGetContentAccess().hReadStream(fTree.fItemDef.hGetId(), null, null, fParams, null);
    }

    @Override
    public int hGetSize() throws Exception {
      // A size from the mapping, including 0, is used as given. A missing resource definition is
      // cached as 0.
      if (fSize < 0) {
        fTree.wLoadEntries();
        IHResourceDef vDef = fTree.fWsp.hGetRepository().hGetContentAccess().hGetResourceDef(fTree.fItemDef.hGetId(), null, null, fParams, null);
        fSize = vDef != null ? vDef.hGetLength() : 0;
      }
      return fSize;
    }

    @Override
    public long hGetLastModifWithChilds() throws Exception {
      // Files and folders report the tree's last update, not a date of their own.
      return fTree.fLastUpdate;
    }
  }

  public static class XSourceFolder extends HSourceElemFolder {

    protected String fName = null;

    /**
     * Mixes XSourceFolder and XSourceFile in insertion order, and all lookups assume only these
     * two kinds.
     */
    protected List fChilds = new ArrayList();

    private final HZipTree fTree;

    public XSourceFolder(HZipTree pTree, String pName) {
      this.fTree = pTree;
      this.fName = pName;
    }

    public long hGetLastModifWithChilds() throws Exception {
      return fTree.fLastUpdate;
    }

    @Override
    public List hGetNameChilds(int pStatusChilds, IHSourceFilterName pFilter) throws Exception {
      ArrayList vResult = null;
      vResult = new ArrayList();
      // 0 lists all children, 1 only files, and any other value only folders; a null filter
      // accepts every name.
      if (pStatusChilds == 0) {
        for (int i = 0; i < fChilds.size(); i++) {
          // pour chaque enfant, on applique le filtre
          Object vCh = fChilds.get(i);
          String vName = (vCh instanceof XSourceFolder) ? ((XSourceFolder) vCh).fName : ((XSourceFile) vCh).fName;
          if (pFilter == null || pFilter.hIsAccepted(this, vName)) vResult.add(vName);
        }
      } else if (pStatusChilds == 1) {
        for (int i = 0; i < fChilds.size(); i++) {
          // pour chaque fichier, on applique le filtre
          Object vCh = fChilds.get(i);
          if (vCh instanceof XSourceFile) {
            String vName = ((XSourceFile) vCh).fName;
            if (pFilter == null || pFilter.hIsAccepted(this, vName)) vResult.add(vName);
          }
        }
      } else {
        for (int i = 0; i < fChilds.size(); i++) {
          // pour chaque folder on applique le filtre
          Object vCh = fChilds.get(i);
          if (vCh instanceof XSourceFolder) {
            String vName = ((XSourceFolder) vCh).fName;
            if (pFilter == null || pFilter.hIsAccepted(this, vName)) vResult.add(vName);
          }
        }
      }
      return vResult;
    }

    /**
     * A content folder is built with init(false, false), so the zip-mapping entries land inside it
     * rather than beside the raw zip file.
     */
    protected XSourceFolder init(boolean pWithZipFile, boolean pWithContentFolder) throws Exception {
      if (pWithZipFile) {
        fChilds.add(new XSourceFile(fTree, null, -1));
      }
      if (pWithContentFolder) {
        fChilds.add(new XSourceFolder(fTree, ((HModuleViewDeflatedZip) fTree.fModule).fFolderName).init(false, false));
      } else {
        // Lit le zip-mapping et monte ses entrées dans ce dossier
        String vTypTransform = ((HModuleViewDeflatedZip) fTree.fModule).fZipTransformType;
        InputStream vInputStream = fTree.fWsp.hGetRepository().hGetContentAccess().hReadStream(fTree.fItemDef.hGetId(), null, null, HTransformParams.hNewParamsTransformOfType(vTypTransform), null);
        // The stream is closed even when parsing throws.
        try {
          XMLReader vXmlReader = HPoolXmlReader.hGet().hGetXmlReader(true, false);
          vXmlReader.setContentHandler(new XZipMapParser(fTree, this));
          vXmlReader.parse(new InputSource(vInputStream));
          HPoolXmlReader.hGet().hFreeXmlReader(vXmlReader);
        } finally {
          if (vInputStream != null) vInputStream.close();
        }
      }
      return this;
    }

    /**
     * A folder matches when its name occurs at pStart and is followed by the end of the URI or
     * '/'; the search then recurses past the slash. A file must match to the end. Example:
     * "x/y.txt" from 0 matches folder "x", vEnd=1, '/' follows, and the search recurses at 2 to
     * find file "y.txt". The first matching child wins.
     */
    protected IHSourceElem findUri(String pUri, int pStart, boolean pCreate) {
      for (int i = 0; i < fChilds.size(); i++) {

        Object vCh = fChilds.get(i);
        if (vCh instanceof XSourceFolder) {
          String vName = ((XSourceFolder) vCh).fName;
          if (pUri.regionMatches(pStart, vName, 0, vName.length())) {

            int vEnd = pStart + vName.length();
            if (pUri.length() == vEnd) return (IHSourceElem) vCh;
            else if (pUri.charAt(vEnd) == '/') return ((XSourceFolder) vCh).findUri(pUri, vEnd + 1, pCreate);
          }
        } else {
          String vName = ((XSourceFile) vCh).fName;
          if (pUri.length() == pStart + vName.length() && pUri.regionMatches(pStart, vName, 0, vName.length())) return (IHSourceElem) vCh;
        }
      }    
      // With pCreate, missing segments become new folders: "a/b" creates "a", then "b" inside it,
      // and returns the last one.
      if (pCreate) {
        int vIdx = pUri.indexOf('/', pStart);
        String vName = vIdx > 0 ? pUri.substring(pStart, vIdx) : pUri.substring(pStart);
        XSourceFolder vResult = new XSourceFolder(fTree, vName);
        fChilds.add(vResult);
        if (vIdx > 0) {
          return vResult.findUri(pUri, vIdx + 1, true);
        } else {
          return vResult;
        }
      } else
        return IHSourceElem.NULL;
      }
  }

  /**
   * SAX handler that mounts every "entry" element of the zip-mapping under the given folder.
   */
  public static class XZipMapParser extends DefaultHandler {

    protected XSourceFolder fFolderRootContent;

    private final HZipTree fTree;

    public XZipMapParser(HZipTree pTree, XSourceFolder pRoot) {
      this.fTree = pTree;
      this.fFolderRootContent = pRoot;
    }

    public void startElement(String pNamespaceURI, String pLocalName, String pQName, Attributes pAtts) throws SAXException {
      try {
        if (pLocalName == "entry") {
          String vPathName = pAtts.getValue("name");
          // Names without a trailing slash are files, and their parent folders are created on
          // demand. For "docs/img/a.png" the parent is "docs/img" and the file is "a.png". A
          // missing or unparsable size stays 0 and is narrowed to int.
          if (!vPathName.endsWith("/")) {
            long vSize = 0;
            try {
              vSize = Long.parseLong(pAtts.getValue("size"));
            } catch (Exception e) {}
            XSourceFolder vParent = fFolderRootContent;
            int vIdx = vPathName.lastIndexOf('/');
            if (vIdx >= 0) {
              vParent = (XSourceFolder) fFolderRootContent.findUri(vPathName.substring(0, vIdx), 0, true);
            }
            vParent.fChilds.add(new XSourceFile(fTree, vPathName, (int) vSize));
          } else {
            // For "docs/img/": vEnd=8, the previous slash is at 4, so the name is "img" and the
            // parent is "docs". For "docs/" no slash precedes it, so "docs" goes under the root.
            String vName = vPathName;
            XSourceFolder vParent = fFolderRootContent;
            int vEnd = vPathName.length() - 1;
            int vIdx = vPathName.lastIndexOf('/', vEnd - 1);
            vName = vPathName.substring(vIdx + 1, vEnd);
            if (vIdx >= 0) {
              vParent = (XSourceFolder) fFolderRootContent.findUri(vPathName.substring(0, vIdx), 0, true);
            }
            vParent.fChilds.add(new XSourceFolder(fTree, vName));
          }
        }
      } catch (Exception e) {
        // Wrapping in SAXException aborts the parse; the error then reaches wLoadEntries, which
        // clears fItemDef.
        HLogMgr.hPublishException(e);
        throw new SAXException(e);
      }
    }
  }
}
