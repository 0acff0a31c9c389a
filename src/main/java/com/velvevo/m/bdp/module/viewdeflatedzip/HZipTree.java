/*
 * Caches, for one item, an in-memory tree of a zip's contents that is served as source content.
 * wLoadEntries runs from findContentByUri and from file reads. It fetches the item definition once
 * and, when its status is 1, builds the root XSourceFolder through init. init can add an entry for
 * the zip file itself, then parses, either into a named content folder or into the root, the XML
 * produced by reading the item through the module's zip transform. Folder and file nodes use the
 * enclosing cache's fItemDef, fModule and fWsp, and wRemove clears fItemDef so that the next
 * access rebuilds the tree.
 */
package com.velvevo.m.bdp.module.viewdeflatedzip;

import com.velvevo.m.bdp.item.HItemDefVers;
import com.velvevo.m.bdp.item.IHItemDef;
import com.velvevo.m.bdp.itemcontent.IHResourceDef;
import com.velvevo.m.bdp.module.viewsource.HModuleViewSourceCache;
import com.velvevo.m.bdp.module.viewsource.WViewSourceCache;
import com.velvevo.s.co.transform.HTransformParams;
import com.velvevo.s.fw.util.xml.HPoolXmlReader;
import com.velvevo.src.ISrcContent;
import com.velvevo.src.helpers.base.SrcContentFileBase;
import com.velvevo.src.helpers.base.SrcContentFolderBase;

import eu.velvevo.fw.log.LogMgr;
import eu.velvevo.fw.log.TraceMgr;
import eu.velvevo.fw.log.TracePoint;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Cache du contenu décompressé d'un zip, sous la forme d'une arborescence
 * de ISrcNode.
 */
public class HZipTree extends WViewSourceCache {
  /**
   * Gates the debug message published on each refresh.
   */
  public static TracePoint sTrace = TraceMgr.register(HZipTree.class.getName(), "Trace du refresh d'un ZipTree");
  /**
   * Null means the tree is not loaded yet; wLoadEntries sets it, and both a failed load and
   * wRemove clear it.
   */
  protected IHItemDef fItemDef = null;
  /**
   * Stays null when the item status is not 1, so every lookup then returns ISrcContent.NULL.
   */
  protected XSourceFolder fSourceRoot = null;

  /** Construit un objet racine d'une arborescence proche de ISrcNode.
   * Le programme s'appuie sur SrcContentFolderBase qu'il étend.
   * Les enfants sont consitutés de XSourceFolder et de XSourceFile.
   * Il s'appuie sur un fichier décrivant ces entrées. */
  public class XSourceFolder extends SrcContentFolderBase {
    /** Le nom du noeud */
    protected String fName = null;
    /** Liste des enfants de ce dossier */
    protected List fChilds = new ArrayList<>();

    public XSourceFolder(String pName) {
      fName = pName;
    }

    @Override
    public long getLastModifWithChildren() throws Exception {
      return fLastUpdate;
    }

    /**
     * Collects child names into a new list in insertion order: 0 gives all children, 1 gives files
     * only, and any other value gives folders only.
     */
    public List listChildrenNames(List pListToAppend, int pStatusChilds) throws Exception {
      ArrayList vResult = null;
      vResult = new ArrayList<>();
      if (pStatusChilds == 0) {
        for (int i = 0; i < fChilds.size(); i++) {
          Object vCh = fChilds.get(i);
          // Every child is either an XSourceFolder or an XSourceFile, so the cast in the else
          // branch relies on that.
          String vName =  (vCh instanceof XSourceFolder) ? ((XSourceFolder)vCh).fName : ((XSourceFile)vCh).fName;
          vResult.add(vName);
        }
      } else if (pStatusChilds == 1) {
        for (int i = 0; i < fChilds.size(); i++) {
          Object vCh = fChilds.get(i);
          if(vCh instanceof XSourceFile){
            String vName =  ((XSourceFile)vCh).fName;
            vResult.add(vName);
          }
        }
      } else {
        for (int i = 0; i < fChilds.size(); i++) {
          Object vCh = fChilds.get(i);
          if(vCh instanceof XSourceFolder){
            String vName =  ((XSourceFolder)vCh).fName;
            vResult.add(vName);
          }
        }
      }
      return vResult;
    }

    /** Complète les enfants : le fichier zip, le dossier de contenu ou les entrées décrites par la transformation du zip. */
    protected XSourceFolder init(boolean pWithZipFile, boolean pWithContentFolder) throws Exception {
      if(pWithZipFile){
        // A null zip name makes the node take the module's zip file name and leave fParams null,
        // so it reads the item untransformed; its size -1 is resolved on demand.
        fChilds.add(new XSourceFile(null,-1));
      }
      if(pWithContentFolder){
        // The sub-folder's init(false, false) takes the transform branch, so the zip entries are
        // parsed into this content folder rather than into the root.
        fChilds.add(new XSourceFolder(((HModuleViewDeflatedZip)fModule).fFolderName).init(false, false));
      } else {
        String vTypTransform = ((HModuleViewDeflatedZip) fModule).fZipTransformType;
        // Reads the item through the module's zip transform type; the stream is XML whose entry
        // elements list each zip path and size.
        InputStream vInputStream = fWsp.hGetContentAccess().hReadStream(fItemDef,null,HTransformParams.hNewParamsTransformOfType(vTypTransform), null);
        try{
          XMLReader vXmlReader = HPoolXmlReader.hGet().hGetXmlReader(true,false);
          // The parser adds every node it creates beneath this folder.
          vXmlReader.setContentHandler(new XZipMapParser(this));
          vXmlReader.parse(new InputSource(vInputStream));
          HPoolXmlReader.hGet().hFreeXmlReader(vXmlReader);
        } finally {
          if(vInputStream != null){
            vInputStream.close();
          }
        } 
      }
      return this;
    }
    
    /**
     * Resolves pUri from index pStart by matching child names segment by segment. A folder matches
     * when its name is followed by the end of the string or by '/', and the search then recurses
     * after the slash. A file matches only when its name ends the string. Example: for 'a/b.txt'
     * from 0, folder 'a' matches, the search recurses at index 2, and file 'b.txt' matches.
     */
    protected ISrcContent findUri(String pUri, int pStart, boolean pCreate) {
      for (int i = 0; i < fChilds.size(); i++) {
        Object vCh = fChilds.get(i);
        if (vCh instanceof XSourceFolder) {
          String vName = ((XSourceFolder) vCh).fName;
          if (pUri.regionMatches(pStart, vName, 0, vName.length())) {
            int vEnd = pStart + vName.length();
            if (pUri.length() == vEnd) {
              return (ISrcContent) vCh;
            } else if(pUri.charAt(vEnd) == '/') {
              return ((XSourceFolder) vCh).findUri(pUri, vEnd + 1, pCreate);
            }
          }
        } else {
          String vName = ((XSourceFile) vCh).fName;
          if (pUri.length() == pStart + vName.length() && pUri.regionMatches(pStart, vName, 0, vName.length())) {
            return ((ISrcContent) vCh);
          }
        }
      }
      // With pCreate, the first unmatched segment becomes a new folder and the rest of the path is
      // resolved beneath it, creating each missing folder; for 'x/y' this adds 'x', then 'y' under
      // it.
      if (pCreate) {
        int vIdx = pUri.indexOf('/', pStart);
        String vName = vIdx > 0 ? pUri.substring(pStart, vIdx) : pUri.substring(pStart);
        XSourceFolder vResult = new XSourceFolder(vName);
        fChilds.add(vResult);
        if (vIdx > 0) {
          return vResult.findUri(pUri, vIdx + 1, true);
        } else {
          return vResult;
        }
      } else {
        return ISrcContent.NULL;
      }
    }
  }

  public class XSourceFile extends SrcContentFileBase {
    int fSize = -1;
    protected String fName = null;
    HTransformParams fParams = null;

    /**
     * pZipName is the entry path inside the zip. The node is named after its last segment, and its
     * reads pass that path as the 'path' transform parameter; for example, 'docs/a.txt' gives the
     * name 'a.txt'.
     */
    public XSourceFile(String pZipName, int pSize) throws Exception {
      super();
      fSize = pSize;
      if (pZipName != null) {
        fParams = HTransformParams.hNewParamsTransformOfType(((HModuleViewDeflatedZip) fModule).fZipTransformType);
        fParams.hPut("path", pZipName);
        int vIdx = pZipName.lastIndexOf('/');
        fName = pZipName.substring(vIdx + 1);
      } else {
        fName = ((HModuleViewDeflatedZip) fModule).fZipFileName;
      }
    }

    /**
     * Constitution d'un flux en entrée
     */
    public InputStream newInputStream(boolean pEnsureBuffered) throws Exception {
      // Loads the tree first so that fItemDef is set before it is used in the read.
      wLoadEntries();
      return fWsp.hGetContentAccess().hReadStream(fItemDef, null, fParams, null);
    }

    /** Le nombre d'octets qui constitue l'objet. */
    public int getContentSize() throws Exception {
      // Only a negative size triggers the lookup, and the parser always passes the listed size, so
      // in practice only the zip-file node is sized here; a missing definition caches 0.
      if(fSize < 0){
        wLoadEntries();
        IHResourceDef vDef = fWsp.hGetContentAccess().hGetResourceDef(fItemDef, null, fParams, null);
        fSize = vDef != null?vDef.hGetLength():0;
      }
      return fSize;
    }

    @Override
    public long getLastModifWithChildren() throws Exception {
      return fLastUpdate;
    }
  }

  /** Parseur SAX chargé d'analyser le fichier donnant sous forme de xml le contenu du zip
   * et de construire l'arborescence */
  public class XZipMapParser extends DefaultHandler {
    protected XSourceFolder fFolderRootContent = null;

    public XZipMapParser(XSourceFolder pRoot) {
      fFolderRootContent = pRoot;
    }
    
    @Override
    public void startElement(String pNamespaceURI, String pLocalName, String pQName, Attributes pAtts) throws SAXException {
      try {
        if (pLocalName == "entry") {
          String vPathName = pAtts.getValue("name");
          // A name without a trailing '/' is a file; its parent path is resolved with creation, so
          // folders absent from the listing are created implicitly.
          if(!vPathName.endsWith("/")) {
            long vSize = 0;
            try {
              // A missing or unparsable size attribute throws here and leaves the size at 0.
              vSize = Long.parseLong(pAtts.getValue("size"));
            } catch (Exception ex) {
            }
            XSourceFolder vParent = fFolderRootContent;
            int vIdx = vPathName.lastIndexOf('/');
            if (vIdx >= 0) {
              vParent = (XSourceFolder) fFolderRootContent.findUri(vPathName.substring(0, vIdx), 0, true);
            }
            vParent.fChilds.add(new XSourceFile(vPathName, (int) vSize));
          }  else {
            // Directory entry: for 'a/b/', vEnd is 3 and the previous slash is at 1, so the name
            // is 'b' and the parent is 'a'. For 'b/', vIdx is -1 and the folder goes under the
            // root.
            String vName = vPathName;
            XSourceFolder vParent = fFolderRootContent;
            int vEnd = vPathName.length();
            vEnd--;
            int vIdx = vPathName.lastIndexOf('/', vEnd - 1);
            vName = vPathName.substring(vIdx+1,vEnd);
            if (vIdx >= 0) {
              vParent = (XSourceFolder) fFolderRootContent.findUri(vPathName.substring(0, vIdx), 0, true);
            }
            vParent.fChilds.add(new XSourceFolder(vName));
          }
        }
      } catch (Exception ex) {
        // Any failure is logged and rethrown as a SAXException, which ends the parse and
        // propagates out of init and wLoadEntries.
        LogMgr.publishException(ex);
        throw new SAXException(ex);
      }
    }
  }

  public HZipTree(HItemDefVers pItemFolder, HModuleViewSourceCache pModule) {
    super(pItemFolder, pModule);
  }

  public ISrcContent findContentByUri(String pUri) throws Exception {
    assert pUri != null;
    wLoadEntries();
    if (fSourceRoot != null) {
      if(pUri == null){
        return ISrcContent.NULL;
      } else if(pUri.length() == 0){
        // The empty uri designates the root folder itself.
        return fSourceRoot;
      } else {
        // Lookup here never creates nodes, so an unknown path yields ISrcContent.NULL.
        return fSourceRoot.findUri(pUri, 1/*On se débarasse du / de départ*/, false);
      }
    } 
    return ISrcContent.NULL;
  }

  /** Charge le fichier décrivant l'arborescence du zip.
   * Le contenu de ce fichier est soit le fichier lui-même, soit une transformation du zip.
   * Les informations de cette description sont les uri le composant et le nombre d'octets. */
  protected synchronized void wLoadEntries() throws Exception {
    try {
      // The tree is built only while fItemDef is unset, so repeated calls reuse it until wRemove
      // or a failure clears fItemDef.
      if(fItemDef == null){
        fSourceRoot = null;
        fItemDef = fWsp.hGetItemDef(fItemViewSource.getUri(),null);
        if(fItemDef.hGetStatus() == 1){
          HModuleViewDeflatedZip vModule = (HModuleViewDeflatedZip) fModule;
          // A zip-file entry is added only when the module names a zip file; without a content
          // folder name, the entries are parsed directly into the root.
          fSourceRoot = new XSourceFolder(null).init(vModule.fZipFileName != null, vModule.fFolderName != null);
        }
      }
    } catch (Exception ex) {
      // Clearing fItemDef on failure makes the next call retry the whole load instead of keeping a
      // partial tree.
      fItemDef = null;
      throw ex;
    }
  }

  @Override
  public boolean refresh() throws Exception {
    super.refresh();
    if(sTrace.isEnabled()){
      sTrace.publishDebug("Refresh Zip tree : "+fItemViewSource.getUri());
    }
    return true;
  }
  
  @Override
  final protected synchronized void wRemove(){
    super.wRemove();
    // Makes the next access rebuild the tree from the current item.
    fItemDef = null;
  }  
}
