/*
 * Builds a read-only virtual folder tree from an XML declaration stored as the view-source item's
 * content, which may first be run through the module's XSL. Each ajoutItem element becomes a
 * wAddItem call that mounts an item's source server on an XSource node, creating the folder path
 * given by its url attribute. hFindElemByUri loads the tree lazily, walks the declared folders
 * segment by segment, and hands the rest of the URI to the deepest matched node. That node tries
 * its own servers, then climbs to its ancestors. wRemove drops the tree so that the next lookup
 * rebuilds it, and a static pool reuses Xerces SAX parsers across instances.
 */
package com.velvevo.m.bdp.module.viewvirtualfolder;

import com.velvevo.m.bdp.item.HItemDefVers;
import com.velvevo.m.bdp.item.HItemDefVersRes;
import com.velvevo.m.bdp.module.viewsource.HSourceItem;
import com.velvevo.m.bdp.module.viewsource.WViewSourceCache;
import com.velvevo.s.co.source.HSourceElem;
import com.velvevo.s.co.source.HSourceElemFolder;
import com.velvevo.s.co.source.HSourceElemTransform;
import com.velvevo.s.co.source.IHSourceElem;
import com.velvevo.s.co.source.IHSourceFilterName;
import com.velvevo.s.co.source.IHSourceServer;
import com.velvevo.s.co.transform.HTransformParams;
import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.s.fw.utils.stream.IHStream;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.transform.Transformer;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.xerces.parsers.SAXParser;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Gère une liste arborescente d'éléments source (HItemDeclRes).<br>
 * Le fichier déclarant ces composants peut être:<br>
 * * <b>xml</b> au format (chaque élément déclaré sera montré à la racine du
 * module vue):
 *
 * <pre>&lt;ajoutItem espace=&quot;monEspace&quot; code=&quot;monCode&quot; transform=&quot;xsl=prenomNom.xsl&quot; url=&quot;/Folder1
 * &quot; /&gt;&quot;
 * &lt;ajoutItem espace=&quot;monEspace&quot; code=&quot;monCode&quot; uriRes=&quot;/content/monFichier.html&quot; transform=&quot;xsl=prenomNom.xsl&quot; url=&quot;/Folder1/Folder2&quot; /&gt;
 * </pre>
 *
 * * <b>xsl</b> qui doit produire à partir du fichier source le flux présentant
 * une arborescence d'élément au format (voir {@link #wAddItem(String,String,String,String,String)}), les éléments seront déclarés par défaut au niveau de la racine du dossier virtuel (comme dans le format xml), mais il est possible d'utilisé l'attribut url pour placer les éléments dans une arborescence déclaré dans la même source.
 */
public class HVirtualFolder extends WViewSourceCache {

   /**
    * Parser pool shared by every instance; it is read and written only inside blocks synchronized
    * on the list itself, through xGetXmlReader and xFreeXmlReader.
    */
   protected static ArrayList sPoolSaxParsers = new ArrayList();

   /**
    * Liste des {@link XFolderRes} qui indique les servers d'éléments à
    * monter
    */
   protected ArrayList fListRes = null;

   /**
    * Arborescence des sources à donner à l'élément racine
    */
   protected XSource fSourceRoot = null;
   /**
    * True while wLoadTree runs. Since wLoadTree and wRemove both lock this instance, only a
    * wRemove call made on the loading thread itself can see it true, and that call is then
    * ignored.
    */
   protected boolean fReload = false;

   /**
    * Node of the virtual tree. fServer holds either one IHSourceServer with a String root in
    * fUriRootRes, or parallel arrays IHSourceServer[] and Object[] of equal length. A node whose
    * fSourceChilds is non-null behaves as a folder; any other node stands for its server's
    * element.
    */
   public class XSource extends HSourceElem {
      /**
       * Null only for the root created in wLoadTree, which stops the upward search in wFindElem
       * and the prefix walk in hGetNameChilds.
       */
      XSource fParent;
      String fName;
      Object fServer; // IHSourceServer ou IHSourceServer[]
      /**
       * A null root, or a null array entry, means the server is queried with the requested URI
       * unchanged.
       */
      Object fUriRootRes; // String ou Object[]
      ArrayList fSourceChilds;

      public XSource(XSource pParent, String pName) {
         super();
         fParent = null;
         fName = null;
         fServer = null;
         fUriRootRes = null;
         fSourceChilds = null;
         fParent = pParent;
         fName = pName;
      }

      /**
       * Linear search by exact name; returns null when there is no child list or no match.
       */
      protected XSource wGetChild(String pName) {
         XSource vChild = null;
         if (fSourceChilds != null) {
            for (int i = 0; i < fSourceChilds.size(); i++) {
               XSource vSource = (XSource)fSourceChilds.get(i);
               if (vSource.fName.equals(pName)) {
                  vChild = vSource;
                  break;
               }
            }
         }
         return vChild;
      }

      /**
       * The child list is created only when the first child is added, so a non-null fSourceChilds
       * always has at least one entry. Repeated declarations of the same url reuse the existing
       * node instead of adding a duplicate.
       */
      protected XSource wGetOrCreateChild(String pName) {
         XSource vChild = null;
         if (fSourceChilds != null) {
            for (int i = 0; i < fSourceChilds.size(); i++) {
               XSource vSource = (XSource)fSourceChilds.get(i);
               if (vSource.fName.equals(pName)) {
                  vChild = vSource;
                  break;
               }
            }
         }
         if (vChild == null) {
            vChild = new XSource(this, pName);
            if (fSourceChilds == null) fSourceChilds = new ArrayList();
            fSourceChilds.add(vChild);
         }
         return vChild;
      }

      /**
       * A null server clears everything already mounted. The first server is stored as is; each
       * later one converts the storage to arrays and is appended at the end. For example, mounting
       * A with root "/r" and then B with null gives fServer = [A, B] and fUriRootRes = ["/r",
       * null].
       */
      protected void wSetServer(IHSourceServer pServer, String pUriRootRes) {
         if (pServer == null) {
            fServer = null;
            fUriRootRes = null;
         } else if (fServer == null) {
            fServer = pServer;
            fUriRootRes = pUriRootRes;
         } else {
            int vSize = (fServer instanceof IHSourceServer) ? 1 : ((IHSourceServer[])fServer).length;
            IHSourceServer[] vServers = new IHSourceServer[vSize + 1];
            Object[] vUriRootRes = new Object[vSize + 1];
            if (vSize == 1) {
               vServers[0] = (IHSourceServer)fServer;
               vUriRootRes[0] = fUriRootRes;
            } else {
               for (int i = 0; i < ((IHSourceServer[])fServer).length; i++) {
                  vServers[i] = ((IHSourceServer[])fServer)[i];
                  vUriRootRes[i] = ((Object[])fUriRootRes)[i];
               }
            }
            vServers[vSize] = pServer;
            vUriRootRes[vSize] = pUriRootRes;
            fServer = vServers;
            fUriRootRes = vUriRootRes;
         }
      }
      /**
       * Resolves a URI relative to this node. With one server, the root, if any, is prefixed. With
       * several servers, they are tried in mounting order and the first result whose status is not
       * -1 is returned. On failure, the parent is asked with "/" plus this node's name prepended.
       * For example, Folder2 under Folder1 asked for "/a.html" falls back to Folder1 with
       * "/Folder2/a.html", then to the root with "/Folder1/Folder2/a.html".
       */
      protected IHSourceElem wFindElem(String pUriRes) throws Exception {
         IHSourceElem vResult = IHSourceElem.NULL;
         if (fServer != null) {
            if (fServer instanceof IHSourceServer) {
               if (fUriRootRes == null) {
                  vResult = ((IHSourceServer)fServer).hFindElemByUri(pUriRes);
               } else {
                  String vUri;
                  vUri = new StringBuffer(((String)fUriRootRes).length() + pUriRes.length()).append(fUriRootRes).append(pUriRes).toString();
                  vResult = ((IHSourceServer)fServer).hFindElemByUri(vUri);
               }
            } else {
               IHSourceServer[] vServers = ((IHSourceServer[])fServer);
               for (int i = 0; i < vServers.length; i++) {

                  String vUri = (String)((Object[])fUriRootRes)[i];
                  if (vUri != null) {
                     vUri = new StringBuffer(vUri.length() + pUriRes.length()).append(vUri).append(pUriRes).toString();
                  } else {
                     vUri = pUriRes;
                  }
                  vResult = vServers[i].hFindElemByUri(vUri);
                  if (vResult.hGetStatus() != -1) return vResult;
               }
            }
         }
         // A node with no server keeps IHSourceElem.NULL here, so whether it defers to its parent
         // depends on the status that constant reports.
         if (vResult.hGetStatus() == -1 && fParent != null) {
            String vUri = new StringBuffer(fName.length() + 1 + pUriRes.length()).append('/').append(fName).append(pUriRes).toString();
            vResult = fParent.wFindElem(vUri);
         }
         return vResult;
      }

      /**
       * The element the node itself stands for, which is its server's element at the root URI.
       */
      protected IHSourceElem wGetElem() throws Exception {
         if (fServer == null) return IHSourceElem.NULL;
         else if (!fServer.getClass().isArray()) {
            return ((IHSourceServer)fServer).hFindElemByUri((String)fUriRootRes);
         } else {
            // With several servers, the last one mounted is used here, whereas wFindElem tries
            // them from first to last.
            int vLast = Array.getLength(fServer) - 1; // Attention à l'ordre
            IHSourceServer vServ = (IHSourceServer)Array.get(fServer, vLast);
            return vServ.hFindElemByUri((String)Array.get(fUriRootRes, vLast));
         }
      }

      /**
       * Folder nodes have no content and return null; leaf nodes forward to wGetElem. The same
       * split is used by the getters below.
       */
      @Override
      public InputStream hGetInputStream() throws Exception {
         if (fSourceChilds != null) return null;
         else return wGetElem().hGetInputStream();
      }

      /**
       * Folders report the enclosing view's fLastUpdate, so they change only when that value
       * changes.
       */
      @Override
      public long hGetLastModifWithChilds() throws Exception {
         if (fSourceChilds != null) return HVirtualFolder.this.fLastUpdate;
         else return wGetElem().hGetLastModifWithChilds();
      }

      /**
       * Merges three sources of names: declared child names whose status matches (equal, or any
       * positive status when 0 is asked), then the names listed by the servers of this node and of
       * each ancestor. Duplicates are dropped, so the first occurrence keeps its place.
       */
      @Override
      public List hGetNameChilds(int pStatusChilds, IHSourceFilterName pFilter) throws Exception {
         List vResult = null;
         if (fSourceChilds != null) {
            for (int i = 0; i < fSourceChilds.size(); i++) {
               XSource vSource = (XSource)fSourceChilds.get(i);
               int vStatus = vSource.hGetStatus();
               if ((vStatus == pStatusChilds || pStatusChilds == 0 && vStatus > 0) && (pFilter == null || pFilter.hIsAccepted(this, vSource.fName))) {
                  if (vResult == null) vResult = new ArrayList();
                  vResult.add(vSource.fName);
               }
            }

         }
         // Parcours le chemin et récupère la liste des éléments de chaque
         // source selon l'arborescence.
         String vPrefixUri = null;
         // The prefix grows by one segment per level climbed. For Folder2 under Folder1, Folder2's
         // servers are asked for their own root, Folder1's for root plus "/Folder2", and the
         // root's for "/Folder1/Folder2".
         for (XSource vSource = this; vSource != null; vSource = vSource.fParent) {
            if (vSource.fServer != null) {
               if (vSource.fServer instanceof IHSourceServer) {
                  String vUri = (String)vSource.fUriRootRes;
                  if (vPrefixUri != null) vUri = vUri != null ? vUri.concat(vPrefixUri) : vPrefixUri;
                  vResult = xAddList(vResult, ((IHSourceServer)vSource.fServer).hFindElemByUri(vUri).hGetNameChilds(pStatusChilds, pFilter));
               } else {
                  final IHSourceServer[] vServers = (IHSourceServer[])vSource.fServer;
                  // Servers are walked from last mounted to first, so names from later mounts come
                  // first in the merged list.
                  for (int i = vServers.length - 1; i >= 0; i--) {
                     String vUri = (String)((Object[])vSource.fUriRootRes)[i];
                     if (vPrefixUri != null) vUri = vUri != null ? vUri.concat(vPrefixUri) : vPrefixUri;
                     vResult = xAddList(vResult, vServers[i].hFindElemByUri(vUri).hGetNameChilds(pStatusChilds, pFilter));
                  }
               }
            }
            if (vSource.fParent != null) {
               if (vPrefixUri != null) vPrefixUri = new StringBuffer(1 + vSource.fName.length() + vPrefixUri.length()).append('/').append(vSource.fName).append(vPrefixUri).toString();
               else vPrefixUri = "/".concat(vSource.fName);
            }
         }
         // Returns the shared empty list when nothing matched, so callers must not add to the
         // result.
         return vResult == null ? Collections.EMPTY_LIST : vResult;
      }

      /**
       * Creates the list when it is null and appends only values not already present, using a
       * linear contains check. Callers must keep the returned list, because it may be a new one.
       */
      protected List xAddList(List pList, List pListToAdd) {
         if (pList == null) pList = new ArrayList();
         if (pListToAdd != null) for (int i = 0; i < pListToAdd.size(); i++) {
            String vVal = (String)pListToAdd.get(i);
            if (!pList.contains(vVal)) {
               pList.add(vVal);
            }
         }
         return pList;
      }

      /**
       * Nodes are read-only: no output streams, and no create or remove below.
       */
      @Override
      public OutputStream hGetOutputStream() throws Exception {
         return null;
      }

      @Override
      public OutputStream hGetOutputStreamAppend() throws Exception {
         return null;
      }

      @Override
      public int hGetSize() throws Exception {
         if (fSourceChilds != null) return 0;
         else return wGetElem().hGetSize();
      }

      /**
       * Folder nodes always report status 2, which is also what hGetNameChilds compares with
       * pStatusChilds for declared children.
       */
      @Override
      public int hGetStatus() throws Exception {
         if (fSourceChilds != null) return 2;
         else return wGetElem().hGetStatus();
      }

      @Override
      public String hGetUrlFileFormat() throws Exception {
         if (fSourceChilds != null) return null;
         else return wGetElem().hGetUrlFileFormat();
      }

      @Override
      public String hGetUrlHttpFormat() throws Exception {
         if (fSourceChilds != null) return null;
         else return wGetElem().hGetUrlHttpFormat();
      }

      /**
       * Every node, folder or leaf, returns this same fixed rights value.
       */
      @Override
      public int hGetRights() throws Exception {
         return 131;
      }

      @Override
      public boolean hNewFile() throws Exception {
         return false;
      }

      @Override
      public boolean hNewFolder() throws Exception {
         return false;
      }

      @Override
      public boolean hRemove() throws Exception {
         return false;
      }

      /**
       * Only leaf nodes can be transformed; folders return null.
       */
      @Override
      public IHStream hTransform(HTransformParams pTransform) throws Exception {
         if (fSourceChilds != null) return null;
         else return wGetElem().hTransform(pTransform);
      }


   }


   /**
    * Turns each ajoutItem element into one wAddItem call with its five attributes, passing null
    * for any attribute that is absent. It matches on pLocalName only and ignores every other
    * element. Elements are handled in document order, which sets the server order used by
    * wSetServer.
    */
   public class XVirtualFolderSaxHandler extends DefaultHandler {
      public static final String TAG_ADDITEM = "ajoutItem";
      public static final String TAG_XXX_ATT_SPACE = "espace";
      public static final String TAG_XXX_ATT_CODE = "code";
      public static final String TAG_XXX_ATT_URIRES = "uriRes";
      public static final String TAG_XXX_ATT_TRANSFORM = "transform";
      public static final String TAG_XXX_ATT_URL = "url";

      @Override
      public void startElement(String pNamespaceURI, String pLocalName, String pQName, Attributes pAtts) throws SAXException {
         if (pLocalName.equals(TAG_ADDITEM)) {
            String vSpace = pAtts.getValue(TAG_XXX_ATT_SPACE);
            String vCode = pAtts.getValue(TAG_XXX_ATT_CODE);
            String vUriRes = pAtts.getValue(TAG_XXX_ATT_URIRES);
            String vTransform = pAtts.getValue(TAG_XXX_ATT_TRANSFORM);
            String vUrl = pAtts.getValue(TAG_XXX_ATT_URL);
            HVirtualFolder.this.wAddItem(vSpace, vCode, vUriRes, vTransform, vUrl);
         }
      }
   }

   /**
    * Source virtuelle racine
    */
   public class XSourceRoot extends HSourceElemFolder {

      @Override
      public List hGetNameChilds(int pStatusChilds, IHSourceFilterName pFilter) throws Exception {
         List vList = new ArrayList();
         for (int i = 0; i < fListRes.size(); i++) {
            XFolderRes vFolder = (XFolderRes)fListRes.get(i);
            int vStatus = vFolder.hFindSourceElem(vFolder.fUriRootRes).hGetStatus();
            if (vStatus > 0 && (vStatus == pStatusChilds || pStatusChilds == 0)) {
               String vName = vFolder.fUriRootRes.substring(1);
               if (pFilter == null || pFilter.hIsAccepted(this, vName)) vList.add(vName);
            }
         }
         return vList;
      }

      @Override
      public long hGetLastModifWithChilds() throws Exception {
         return HVirtualFolder.this.fLastUpdate;
      }
   }


   public HVirtualFolder(HItemDefVers pItemFolder, HModuleViewVirtualFolder pModule) {
      super(pItemFolder, pModule);
   }

   /**
    * Takes the most recently returned parser from the pool. When the pool is empty, it builds a
    * new one with validation, external DTD loading and external entities turned off. Every reader
    * obtained here must be handed back through xFreeXmlReader.
    */
   protected static final XMLReader xGetXmlReader() throws Exception {
      synchronized (sPoolSaxParsers) {
         int vSize = sPoolSaxParsers.size();
         if (vSize > 0) return (SAXParser)sPoolSaxParsers.remove(vSize - 1);
         else {
            SAXParser vResult = new SAXParser();
            vResult.setFeature("http://xml.org/sax/features/validation", false);
            vResult.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            vResult.setFeature("http://xml.org/sax/features/external-general-entities", false);
            vResult.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            return vResult;
         }
      }
   }

   /**
    * Resets the parser before pooling it; the caller must not use the reader after this call.
    */
   protected static final void xFreeXmlReader(XMLReader pReader) {
      synchronized (sPoolSaxParsers) {
         ((SAXParser)pReader).reset();
         sPoolSaxParsers.add(pReader);
      }

   }

   /**
    * Does nothing once the tree exists; the instance lock makes concurrent first lookups build it
    * only once. Load and parse errors are logged, not thrown, so a partly filled tree is kept
    * until wRemove clears it.
    */
   protected synchronized void wLoadTree() throws Exception {
      if (fSourceRoot == null) {
         fReload = true;
         // The root must exist before parsing, because the handler's wAddItem calls go through
         // xGetOrCreateSource, which starts from fSourceRoot.
         fSourceRoot = new XSource(null, "");
         InputStream vInputStream = null;
         try {
            vInputStream = fWsp.hGetRepository().hGetContentAccess().hReadStream(fItemViewSource.fId, null, null, null, null);

            // With an XSL, the transformer's output feeds SAX events straight to the handler, so
            // the stored file only needs to produce ajoutItem elements after transformation.
            if (((HModuleViewVirtualFolder)fModule).fXsl != null) {
               Transformer vTransformer = ((HModuleViewVirtualFolder)fModule).fXsl.newTransformer();
               vTransformer.transform(new StreamSource(vInputStream), new SAXResult(new XVirtualFolderSaxHandler()));
            } else {
               XMLReader vReader = xGetXmlReader();
               try {
                  vReader.setContentHandler(new XVirtualFolderSaxHandler());
                  vReader.parse(new InputSource(vInputStream));
               } finally {
                  // The parser goes back to the pool even when parsing fails.
                  xFreeXmlReader(vReader);
               }
            }

         } catch (Exception e) {
            HLogMgr.hPublishException(e, new StringBuffer().append("Echec au chargement du dossier virtuel : ").append(fItemViewSource).toString());
         } finally {
            if (vInputStream != null) vInputStream.close();
         }
         fReload = false;
      }
   }

   /**
    * Clears the tree and fListRes unless a load is in progress on this thread; the next
    * hFindElemByUri then rebuilds it.
    */
   @Override
   protected synchronized void wRemove() {
      if (!fReload) {
         super.wRemove();
         fListRes = null;
         fSourceRoot = null;
      }
   }

   /**
    * Ajoute un item, si l'url est déclaré alors l'item est déclaré dans un sous
    * dossier.<br>
    * Un item transformé par un xsl devient une source simple qui ne se met pas
    * à jour,<br>
    * De plus les paramètres pourrait se calculer sur le fichier et donc
    * dynamique mais ne le sont pas.<br>
    */
   public void wAddItem(String pSpace, String pCode, String pUriRes, String pTransform, String pUrl) {
      // The target node is created before the item is resolved, so a declaration whose item cannot
      // be found still leaves an empty node at its url.
      try {
         XSource vSource = xGetOrCreateSource(pUrl);
         // A missing or empty space falls back to the view source's own space.
         if (pSpace == null || pSpace.length() == 0) {
            pSpace = fItemViewSource.fSpace;
         }
         // The transform attribute is parsed as a UTF-8 query string; a null or empty value means
         // no transform.
         HTransformParams vTransforms = pTransform != null && pTransform.length() > 0 ? HTransformParams.hNewParamsTransformByQueryString(pTransform, "UTF-8") : null;

         // A missing code, or a space that is still null after the fallback, clears every server
         // already mounted on the node.
         if (pSpace == null || pCode == null) {
            vSource.wSetServer(null, null);
         } else if (pUriRes == null && vTransforms == null) {
            HItemDefVersRes vItem = fWsp.hGetItemDefVersRes(pSpace, pCode, null);
            if (vItem != null) {
               // Registers the item as in use with the main view source when there is one.
               if (fViewSourceMain != null) fViewSourceMain.wAddItemInUse(vItem.fId);

               IHSourceServer vServer = HSourceItem.hGetSubSourceServer(vItem, fWsp, fCodeModuleDeleg, this);
               vSource.wSetServer(vServer, null);
            }
         } else {
            // Sous-ressource d'un item ou item transformé
            HItemDefVers vItem = fWsp.hGetItemDefVers(pSpace, pCode, null);
            if (vItem != null) {
               if (fViewSourceMain != null) fViewSourceMain.wAddItemInUse(vItem.fId);

               IHSourceServer vServer = HSourceItem.hGetSubSourceServer(vItem, fWsp, fCodeModuleDeleg, this);
               // With uriRes and no transform, the server is mounted with uriRes as its root. With
               // a transform, the element at uriRes is wrapped in HSourceElemTransform and mounted
               // with no root, so lookups below it go to that wrapper.
               if (vTransforms == null) {
                  vSource.wSetServer(vServer, pUriRes);
               } else {
                  vSource.wSetServer(new HSourceElemTransform(vServer.hFindElemByUri(pUriRes), vTransforms), null);
               }
            }
         }
      } catch (Exception e) {
         // Failures are logged per declaration, so one bad item does not stop the ones after it.
         HLogMgr.hPublishException(e, new StringBuffer().append("Echec à l'ajout d'un item dans le dossier virtuel pour l'url : ").append(pUrl).toString());
      }
   }

   /**
    * The first character is skipped as the leading slash, and each later segment becomes a child
    * node. For example, "/Folder1/Folder2" finds '/' at index 8, creates "Folder1" from
    * substring(1, 8), then "Folder2" from substring(9). A trailing slash yields a child with an
    * empty name, and a null or empty url maps to the root.
    */
   protected XSource xGetOrCreateSource(String pUrl) {
      if (pUrl != null && pUrl.length() != 0) {
         XSource vResult = fSourceRoot;
         int vStart = 1;
         int vEnd = pUrl.indexOf('/', vStart);
         while (vEnd > 0) {
            String vName = pUrl.substring(vStart, vEnd);
            vResult = vResult.wGetOrCreateChild(vName);
            vStart = vEnd + 1;
            vEnd = pUrl.indexOf('/', vStart);
         }
         String vName = pUrl.substring(vStart);
         vResult = vResult.wGetOrCreateChild(vName);
         return vResult;
      } else {
         return fSourceRoot;
      }
   }

   /**
    * Il n'y a qu'une seule racine
    */
   @Override
   public IHSourceElem hFindElemByUri(String pUri) throws Exception {
      // The tree is loaded before any lookup, and a null or empty URI returns the root node
      // itself.
      wLoadTree();
      if (pUri == null || pUri.length() == 0) return fSourceRoot;
      else {
         XSource vResult = fSourceRoot;
         int vStart = 1;
         int vEnd = pUri.indexOf('/', vStart);
         String vUriRes = null;
         // Walks declared children segment by segment. At the first segment with no declared
         // child, the rest of the URI, starting at the slash before that segment (index vStart -
         // 1), is resolved by the deepest matched node. For example, with only Folder1 declared,
         // "/Folder1/x/y.html" matches Folder1, and "/x/y.html" is passed to Folder1.wFindElem.
         while (vEnd > 0) {
            String vName = pUri.substring(vStart, vEnd);
            XSource vChild = vResult.wGetChild(vName);
            if (vChild == null) {
               vUriRes = vStart != 1 ? pUri.substring(vStart - 1) : pUri;
               break;
            }
            vResult = vChild;
            vStart = vEnd + 1;
            vEnd = pUri.indexOf('/', vStart);
         }
         if (vUriRes == null) {
            String vName = pUri.substring(vStart);
            XSource vChild = vResult.wGetChild(vName);
            if (vChild != null) {
               vResult = vChild;
            } else {
               vUriRes = vStart != 1 ? pUri.substring(vStart - 1) : pUri;
            }
         }
         // A fully matched path returns the XSource node itself; otherwise the node resolves the
         // remaining URI through its servers and then its ancestors.
         if (vUriRes == null) return vResult;
         else return vResult.wFindElem(vUriRes);
      }
   }
}
