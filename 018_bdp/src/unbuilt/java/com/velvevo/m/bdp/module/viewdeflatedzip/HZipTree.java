/*
 * Builds an in-memory tree of folders and files from a zip held by an item, so a view-source cache
 * can resolve URIs to elements. hFindElemByUri first calls wLoadEntries, which fetches the item
 * definition once and, when its status is 1, builds the root through XSourceFolder.init. init may
 * add one file standing for the whole zip. It then parses an XML listing read through a transform,
 * either into the root or into a child folder named fFolderName, and XZipMapParser adds a node for
 * each entry. Files read their content and size lazily through the repository, with transform
 * params carrying the entry path. fItemDef and fSourceRoot are the shared state; wRemove clears
 * fItemDef so the next lookup rebuilds.
 */
package com.velvevo.m.bdp.module.viewdeflatedzip;

import com.bluecast.xml.Piccolo;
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

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class HZipTree extends WViewSourceCache {

  /**
   * Null means not loaded yet; it is set by the first wLoadEntries and cleared again on a load
   * failure or by wRemove.
   */
  protected IHItemDef fItemDef = null;
  /**
   * Stays null when the item status is not 1, and hFindElemByUri then answers IHSourceElem.NULL.
   */
  protected XSourceFolder fSourceRoot = null;

  public HZipTree(HItemDefVers pItemFolder, HModuleViewSourceCache pModule) {
    super(pItemFolder, pModule);
  }

  @Override
  public IHSourceElem hFindElemByUri(String pUri) throws Exception {
    wLoadEntries();
    if (fSourceRoot != null)
      return (pUri == null) || (pUri.length() == 0) ? fSourceRoot : fSourceRoot.findUri(pUri, 1, false);
    else
      return IHSourceElem.NULL;
  }

  /**
   * synchronized, so only one thread builds the tree at a time and the others see the finished
   * fSourceRoot.
   */
  protected synchronized void wLoadEntries() throws Exception {
    try {
      if (fItemDef == null) {
        // Cleared before the status check, so an item whose status is not 1 leaves no earlier tree
        // behind.
        fSourceRoot = null;
        fItemDef = fWsp.hGetItemDef(fItemViewSource.fSpace, fItemViewSource.fCode, null);
        if (fItemDef.hGetStatus() == 1) {
          final HModuleViewDeflatedZip vModule = (HModuleViewDeflatedZip) fModule;
          // The whole-zip file entry is added only when fZipFileName is set; the entries go into a
          // separate folder only when fFolderName is set.
          fSourceRoot = new XSourceFolder(this, null).init(vModule.fZipFileName != null, vModule.fFolderName != null);
        }
      }
    } catch (final Exception e) {
      // Without this reset, an item definition fetched before init failed would mark the tree as
      // loaded and block any retry.
      fItemDef = null;
      throw e;
    }
  }

  @Override
  protected final synchronized void wRemove() {
    super.wRemove();
    // Forces the next hFindElemByUri to refetch the item and rebuild the tree.
    fItemDef = null;
  }

  /**
   * SAX handler that turns each "entry" element, with its "name" and "size" attributes, into a
   * node under the folder it was given.
   */
  public static class XZipMapParser extends DefaultHandler {

    protected XSourceFolder fFolderRootContent = null;

    public XZipMapParser(HZipTree pZipTree, XSourceFolder pRoot) {
      fZipTree = pZipTree;
      fFolderRootContent = pRoot;
    }

    @Override
    public void startElement(String pNamespaceURI, String pLocalName, String pQName, Attributes pAtts) throws SAXException {
      try {
        if (pLocalName == "entry") {
          String vPathName = pAtts.getValue("name");
          // Names ending in '/' are folders, all others are files.
          if (!vPathName.endsWith("/")) {
            long vSize = 0;
            try {
              // A missing size makes parseLong throw, and a non-numeric one does too; both leave
              // vSize at 0, so hGetSize will not look the length up later.
              vSize = Long.parseLong(pAtts.getValue("size"));
            } catch (final Exception e) {
            }
            XSourceFolder vParent = fFolderRootContent;
            final int vIdx = vPathName.lastIndexOf('/');
            if (vIdx >= 0) {
              // Missing parent folders are created on the way: "a/b/c.txt" searches "a/b" from
              // index 0 with creation, which yields folders a and b.
              vParent = (XSourceFolder) fFolderRootContent.findUri(vPathName.substring(0, vIdx), 0, true);
            }
            // The long size is narrowed to int by the cast.
            vParent.fChilds.add(new XSourceFile(fZipTree, vPathName, (int) vSize));
          } else {
            String vName = vPathName;
            XSourceFolder vParent = fFolderRootContent;
            // For "a/b/" vEnd is 3, lastIndexOf('/', 2) is 1, so the name is "b" and the parent
            // path is "a". For "b/" vIdx is -1 and the parent is the root.
            final int vEnd = vPathName.length() - 1;
            final int vIdx = vPathName.lastIndexOf('/', vEnd - 1);
            vName = vPathName.substring(vIdx + 1, vEnd);
            if (vIdx >= 0) {
              vParent = (XSourceFolder) fFolderRootContent.findUri(vPathName.substring(0, vIdx), 0, true);
            }
            vParent.fChilds.add(new XSourceFolder(fZipTree, vName));
          }
        }

      } catch (final Exception e) {
        HLogMgr.hPublishException(e);
        // Logs the error and then wraps it, so the parse stops and init throws.
        throw new SAXException(e);
      }
    }

    private final HZipTree fZipTree;

  };

  /**
   * Folder node whose children are held in memory and built either by init or by the parser.
   */
  public static class XSourceFolder extends HSourceElemFolder {

    protected String fName = null;
    /**
     * Mixes XSourceFolder and XSourceFile objects in insertion order; any other type would fail
     * the casts in the methods below.
     */
    protected List fChilds = null;

    public XSourceFolder(HZipTree pZipTree, String pName) {
      fZipTree = pZipTree;
      fChilds = new ArrayList();
      fName = pName;
    }

    /**
     * Le lastUpdate d'un folder doit être au moins égal à la date max d'un des elements inclus.
     */
    public long hGetLastModifWithChilds() throws Exception {
      // Returns the tree's fLastUpdate for every folder without walking the children.
      return fZipTree.fLastUpdate;
    }

    /**
     * pStatusChilds : 0 pour tous les enfants, 1 pour les fichiers seuls, sinon les dossiers seuls.
     */
    public List hGetNameChilds(int pStatusChilds, IHSourceFilterName pFilter) throws Exception {
      // Builds a new list on each call, in fChilds order; a null filter accepts every name.
      ArrayList vResult = null;
      vResult = new ArrayList();
      if (pStatusChilds == 0) {
        for (int i = 0; i < fChilds.size(); i++) {
          final Object vCh = fChilds.get(i);
          // Anything that is not an XSourceFolder is cast as an XSourceFile.
          final String vName = (vCh instanceof XSourceFolder) ? ((XSourceFolder) vCh).fName : ((XSourceFile) vCh).fName;
          if ((pFilter == null) || pFilter.hIsAccepted(this, vName)) {
            vResult.add(vName);
          }
        }
      } else if (pStatusChilds == 1) {
        for (int i = 0; i < fChilds.size(); i++) {
          final Object vCh = fChilds.get(i);
          if (vCh instanceof XSourceFile) {
            final String vName = ((XSourceFile) vCh).fName;
            if ((pFilter == null) || pFilter.hIsAccepted(this, vName)) {
              vResult.add(vName);
            }
          }
        }
      } else {
        for (int i = 0; i < fChilds.size(); i++) {
          final Object vCh = fChilds.get(i);
          if (vCh instanceof XSourceFolder) {
            final String vName = ((XSourceFolder) vCh).fName;
            if ((pFilter == null) || pFilter.hIsAccepted(this, vName)) {
              vResult.add(vName);
            }
          }
        }
      }
      return vResult;
    }

    /**
     * Fills this folder and returns it, so it can be chained after the constructor.
     */
    protected XSourceFolder init(boolean pWithZipFile, boolean pWithContentFolder) throws Exception {
      if (pWithZipFile)
        fChilds.add(new XSourceFile(fZipTree, null, -1));
      if (pWithContentFolder)
        fChilds.add(new XSourceFolder(fZipTree, ((HModuleViewDeflatedZip) fZipTree.fModule).fFolderName).init(false, false));
      else {
        final String vTypTransform = ((HModuleViewDeflatedZip) fZipTree.fModule).fZipTransformType;
        // Reads the item through the module's transform type with no "path" parameter, and parses
        // the result as XML.
        final InputStream vInputStream =
            fZipTree.fWsp.hGetRepository().hGetContentAccess().hReadStream(fZipTree.fItemDef.hGetId(), null, null, HTransformParams.hNewParamsTransformOfType(vTypTransform), null);
        final XMLReader vXmlReader = new Piccolo();
        // Turns off DTD URI resolution and external entity loading for this parse.
        vXmlReader.setFeature("http://xml.org/sax/features/resolve-dtd-uris", false);
        vXmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
        vXmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        vXmlReader.setContentHandler(new XZipMapParser(fZipTree, this));
        vXmlReader.parse(new InputSource(vInputStream));
      }
      return this;
    }

    /**
     * Matches pUri from pStart one segment at a time. For "a/b.txt" from 0, folder "a" matches and
     * is followed by '/', so the search recurses at index 2 and finds file "b.txt". Folder "ab"
     * against "abc" matches as a prefix, but 'c' is not '/', so scanning goes on.
     */
    protected IHSourceElem findUri(String pUri, int pStart, boolean pCreate) {
      for (int i = 0; i < fChilds.size(); i++) {
        final Object vCh = fChilds.get(i);
        if (vCh instanceof XSourceFolder) {
          final String vName = ((XSourceFolder) vCh).fName;
          if (pUri.regionMatches(pStart, vName, 0, vName.length())) {
            final int vEnd = pStart + vName.length();
            if (pUri.length() == vEnd)
              return (IHSourceElem) vCh;
            else if (pUri.charAt(vEnd) == '/')
              return ((XSourceFolder) vCh).findUri(pUri, vEnd + 1, pCreate);
          }
        } else { // XSourceFile
          final String vName = ((XSourceFile) vCh).fName;
          // A file matches only when its name runs exactly to the end of the URI.
          if ((pUri.length() == pStart + vName.length()) && (pUri.regionMatches(pStart, vName, 0, vName.length())))
            return (IHSourceElem) vCh;
        }
      }
      // Creates only the first missing segment here and recurses for the rest: "x/y" creates
      // folder x, then folder y inside it.
      if (pCreate) {
        final int vIdx = pUri.indexOf('/', pStart);
        final String vName = vIdx > 0 ? pUri.substring(pStart, vIdx) : pUri.substring(pStart);
        final XSourceFolder vResult = new XSourceFolder(fZipTree, vName);
        fChilds.add(vResult);
        if (vIdx > 0) {
          return vResult.findUri(pUri, vIdx + 1, true);
        } else
          return vResult;
      }
      // Returns IHSourceElem.NULL rather than null when nothing matches and creation is off.
      return IHSourceElem.NULL;
    }

    private final HZipTree fZipTree;

  }

  /**
   * File node for one zip entry, or for the whole zip when built with a null path.
   */
  public static class XSourceFile extends HSourceElemFile {

    /**
     * -1 means the size is unknown and will be fetched by hGetSize.
     */
    int fSize = -1;
    protected String fName = null;
    /**
     * Null for the whole-zip file; otherwise it holds the transform type plus the entry's "path".
     */
    HTransformParams fParams = null;

    public XSourceFile(HZipTree pZipTree, String pZipName, int pSize) throws Exception {
      fZipTree = pZipTree;
      fSize = pSize;
      if (pZipName != null) {
        fParams = HTransformParams.hNewParamsTransformOfType(((HModuleViewDeflatedZip) pZipTree.fModule).fZipTransformType);
        fParams.hPut("path", pZipName);
        final int vIdx = pZipName.lastIndexOf('/');
        // The display name is the last segment: "a/b/c.txt" gives "c.txt", and a name with no
        // slash (vIdx -1) is kept whole.
        fName = pZipName.substring(vIdx + 1);
      } else {
        fName = ((HModuleViewDeflatedZip) pZipTree.fModule).fZipFileName;
      }
    }

    public InputStream hGetInputStream() throws Exception {
      return fZipTree.fWsp.hGetRepository().hGetContentAccess().hReadStream(fZipTree.fItemDef.hGetId(), null, null, fParams, null);
    }

    public int hGetSize() throws Exception {
      if (fSize < 0) {
        // Only sizes below zero are looked up. The result is cached, and a null resource
        // definition counts as length 0.
        final IHResourceDef vDef = fZipTree.fWsp.hGetRepository().hGetContentAccess().hGetResourceDef(fZipTree.fItemDef.hGetId(), null, null, fParams, null);
        fSize = vDef != null ? vDef.hGetLength() : 0;
      }
      return fSize;
    }

    private final HZipTree fZipTree;
  }

}
