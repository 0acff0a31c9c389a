package com.velvevo.s.co.transform.oo;

import com.velvevo.serializer.simple.IXmlWriter;
import com.velvevo.serializer.simple.XmlWriterAppendable;
import com.velvevo.src.ISrcContent;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.alternateurl.SrcFeatureAlternateUrl;
import com.velvevo.src.helpers.base.SrcNodeReadOnlyBase;
import com.velvevo.src.helpers.util.SrcNodeNull;

import eu.velvevo.fw.mime.MimeMgr;
import eu.velvevo.fw.stream.StreamUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Lecture, construction et export d'un fichier Open Document (archive zip et son manifest), sur les
 * sources ISrcContent / ISrcNode.
 * <br>Les entrées sont rangées par chemin, sans "/" de tête : un chemin finissant par "/" est un
 * dossier associé à son type mime (String), les autres sont des fichiers associés à leur contenu
 * (ISrcContent).
 */
public class OdFile {

  /**
   * Prefix match: every entry under META-INF is left out of export and of includes, because the
   * manifest is rebuilt.
   */
  public static final String ODPATH_METAINF = "META-INF/";
  public static final String ODPATH_MANIFEST = "META-INF/manifest.xml";
  public static final String ODPATH_THUMBNAILS = "Thumbnails/";
  public static final String ODPATH_SETTINGS = "settings.xml";
  public static final String ODPATH_MIMETYPE = "mimetype";
  public static final String ODPATH_META = "meta.xml";

  /**
   * Manifest attributes are read by this namespace URI, not by their prefix.
   */
  protected static final String NS_MANIFEST = "urn:oasis:names:tc:opendocument:xmlns:manifest:1.0";

  /**
   * Type of the whole document, taken from the manifest entry "/" or else from the mimetype entry.
   * Export writes it as the mimetype entry.
   */
  protected String fMainMime = null;

  /**
   * Insertion order is kept, and it is the order in which entries are written on export.
   */
  protected Map<String, Object> fEntries = new LinkedHashMap<String, Object>();

  /** Zips ouverts par ce fichier, fermés par close(). */
  protected List<ZipFile> fZipFilesToClose = null;

  /** Copies temporaires des sources qui ne sont pas des fichiers locaux, supprimées par close(). */
  protected List<File> fTmpFiles = null;

  public void initFromOdFile(File pFrom) throws Exception {
    // Drops earlier entries and releases earlier zips first. A path that is not a file leaves this
    // object empty.
    close();
    if (pFrom.isFile()) xInitFromZip(xOpenZip(pFrom));
  }

  public void initFromOdFile(ISrcContent pFrom) throws Exception {
    close();
    // Statut 1 : la source est un fichier
    if (pFrom.getContentStatus() == 1) xInitFromZip(xOpenZip(pFrom));
  }

  protected void xInitFromZip(ZipFile pZip) throws Exception {
    Map<String, String> vManifest = xReadManifest(pZip);
    // The manifest wins. The mimetype entry is used only when the manifest gives no type.
    fMainMime = vManifest.get("/");
    for (Enumeration<? extends ZipEntry> vEntries = pZip.entries(); vEntries.hasMoreElements();) {
      ZipEntry vEntry = vEntries.nextElement();
      String vPath = xPath(vEntry);
      // Le manifest est reconstruit à l'export, les vignettes ne sont pas reprises.
      if (vPath.equals(ODPATH_MANIFEST) || vPath.startsWith(ODPATH_THUMBNAILS)) continue;
      if (vPath.equals(ODPATH_MIMETYPE)) {
        if (fMainMime == null || fMainMime.length() == 0) fMainMime = xReadMime(pZip, vEntry);
      } else if (vPath.endsWith("/")) {
        // A folder maps to its type from the manifest, or to null if it is not declared.
        fEntries.put(vPath, vManifest.get(vPath));
      } else {
        // The zip stays open in fZipFilesToClose, because export reads the content from it.
        fEntries.put(vPath, new ZipEntryContent(pZip, vEntry, vManifest.get(vPath)));
      }
    }
  }

  /** Le contenu d'un fichier de l'archive, null s'il n'y est pas. */
  public ISrcContent getSourceEntry(String pPath) {
    if (pPath.startsWith("/")) pPath = pPath.substring(1);
    Object vEntry = fEntries.get(pPath);
    // Folders map to a String, so they give null just like missing paths.
    return vEntry instanceof ISrcContent ? (ISrcContent) vEntry : null;
  }

  public void addFile(String pPath, ISrcContent pFile) throws Exception {
    if (pPath.startsWith("/")) pPath = pPath.substring(1);
    // Replaces any entry at the same path. The content is read only at export.
    fEntries.put(pPath, pFile);
  }

  /**
   * Ajoute un fichier, ou un dossier et tout son contenu. Un chemin vide place le contenu du
   * dossier à la racine de l'archive.
   */
  public void addFileOrFolder(String pPath, ISrcNode pFile, String pFolderMime) throws Exception {
    if (pPath.startsWith("/")) pPath = pPath.substring(1);
    // Statuses other than 1 and 2, such as -1 for a missing source, add nothing.
    int vStatus = pFile.getContentStatus();
    // Statut 2 : dossier, statut 1 : fichier
    if (vStatus == 2) {
      // An empty path adds no folder entry, so the children land at the archive root.
      if (pPath.length() > 0) {
        if (!pPath.endsWith("/")) pPath = pPath.concat("/");
        // A missing folder type is stored as "", which is written as an empty media type.
        fEntries.put(pPath, pFolderMime != null ? pFolderMime : "");
      }
      // Children are added recursively under the folder path with their own names, and their
      // folder type is left empty.
      List<ISrcNode> vChildren = pFile.listChildrenNodes(new ArrayList<ISrcNode>());
      if (vChildren != null) {
        for (ISrcNode vChild : vChildren) addFileOrFolder(pPath.concat(vChild.getSrcName()), vChild, null);
      }
    } else if (vStatus == 1) {
      // The trailing slash is dropped so that a file is never taken for a folder.
      if (pPath.endsWith("/")) pPath = pPath.substring(0, pPath.length() - 1);
      fEntries.put(pPath, pFile);
    }
  }

  /** Retire un dossier et tout ce qu'il contient. */
  public void removeFolder(String pPath) {
    if (pPath.startsWith("/")) pPath = pPath.substring(1);
    // The trailing slash stops "a" from also removing "ab/...". The folder entry itself is removed
    // as well.
    if (!pPath.endsWith("/")) pPath = pPath.concat("/");
    for (Iterator<String> vIt = fEntries.keySet().iterator(); vIt.hasNext();) {
      // Removing through the iterator avoids ConcurrentModificationException while walking the
      // keys.
      if (vIt.next().startsWith(pPath)) vIt.remove();
    }
  }

  /**
   * Inclut un document Open Document comme sous-dossier pPath (un objet OLE par exemple) : ses
   * entrées y sont copiées hors META-INF, vignettes et, si pRemoveSettings, settings.xml ; le dossier
   * prend le type mime principal du document inclus.
   */
  public void includeOd(String pPath, ISrcContent pFrom, boolean pRemoveSettings) throws Exception {
    // Only a file source is read; anything else adds nothing.
    if (pFrom.getContentStatus() != 1) return;
    if (!pPath.endsWith("/")) pPath = pPath.concat("/");
    // The zip stays open until close(), because the copied entries are read from it at export.
    ZipFile vZip = xOpenZip(pFrom);
    Map<String, String> vManifest = xReadManifest(vZip);
    String vMainMime = vManifest.get("/");
    for (Enumeration<? extends ZipEntry> vEntries = vZip.entries(); vEntries.hasMoreElements();) {
      ZipEntry vEntry = vEntries.nextElement();
      String vPath = xPath(vEntry);
      if (vPath.equals(ODPATH_MIMETYPE)) {
        if (vMainMime == null || vMainMime.length() == 0) vMainMime = xReadMime(vZip, vEntry);
      } else if (!xSkipInInclude(vPath, pRemoveSettings)) {
        // Every path gets the pPath prefix: "content.xml" under "Object 1/" becomes "Object
        // 1/content.xml".
        fEntries.put(pPath.concat(vPath), vPath.endsWith("/") ? vManifest.get(vPath) : new ZipEntryContent(vZip, vEntry, vManifest.get(vPath)));
      }
    }
    // Les dossiers déclarés par le manifest sans entrée propre dans le zip
    for (Map.Entry<String, String> vDecl : vManifest.entrySet()) {
      String vPath = vDecl.getKey();
      // The check length > 1 skips the "/" entry, whose type is given to the folder itself below.
      if (vPath.endsWith("/") && vPath.length() > 1 && !xSkipInInclude(vPath, pRemoveSettings)) fEntries.put(pPath.concat(vPath), vDecl.getValue());
    }
    // The folder takes the main type of the included document, so the manifest marks it as a
    // sub-document.
    if (vMainMime != null) fEntries.put(pPath, vMainMime);
  }

  /** Inclut un autre OdFile, déjà chargé, comme sous-dossier pPath. */
  public void includeOd(String pPath, OdFile pFrom, boolean pRemoveSettings) throws Exception {
    if (!pPath.endsWith("/")) pPath = pPath.concat("/");
    // Entry values are shared, not read again, so the included OdFile must stay open until this
    // one is exported.
    for (Map.Entry<String, Object> vEntry : pFrom.fEntries.entrySet()) {
      if (!xSkipInInclude(vEntry.getKey(), pRemoveSettings)) fEntries.put(pPath.concat(vEntry.getKey()), vEntry.getValue());
    }
    if (pFrom.fMainMime != null) fEntries.put(pPath, pFrom.fMainMime);
  }

  protected boolean xSkipInInclude(String pPath, boolean pRemoveSettings) {
    // These are prefix tests on paths relative to the included document, so only a top-level
    // settings.xml is matched.
    return pPath.startsWith(ODPATH_METAINF) || pPath.startsWith(ODPATH_THUMBNAILS) || (pRemoveSettings && pPath.startsWith(ODPATH_SETTINGS));
  }

  public void export(File pTo) throws Exception {
    // The file stream is closed along with the zip stream by export(ZipOutputStream).
    export(new FileOutputStream(pTo));
  }

  public void export(OutputStream pTo) throws Exception {
    export(new ZipOutputStream(pTo));
  }

  /**
   * Ecrit l'archive : le mimetype en premier et non compressé (comme le veut le format), puis les
   * autres entrées et enfin le manifest, construit au fil de l'écriture. Le flux est toujours fermé.
   */
  public void export(ZipOutputStream pZip) throws Exception {
    try {
      // One timestamp is used for every entry of the archive.
      long vTime = System.currentTimeMillis();
      StringBuilder vManifestBuf = new StringBuilder();
      IXmlWriter vManifest = new XmlWriterAppendable(vManifestBuf);
      vManifest.writeHeaderXml("UTF-8");
      vManifest.writeStartTag("manifest:manifest");
      vManifest.writeAttribute("xmlns:manifest", NS_MANIFEST);
      vManifest.writeEndOpenTag();
      xAddManifestEntry(vManifest, "/", fMainMime);
      // ASCII bytes. A null main type gives an empty mimetype entry.
      byte[] vMime = (fMainMime != null ? fMainMime : "").getBytes(StandardCharsets.US_ASCII);
      CRC32 vCrc = new CRC32();
      vCrc.update(vMime);
      ZipEntry vMimeEntry = new ZipEntry(ODPATH_MIMETYPE);
      vMimeEntry.setTime(vTime);
      // A STORED entry needs its size and CRC set before putNextEntry, or ZipOutputStream throws.
      vMimeEntry.setMethod(ZipEntry.STORED);
      vMimeEntry.setSize(vMime.length);
      vMimeEntry.setCrc(vCrc.getValue());
      pZip.putNextEntry(vMimeEntry);
      pZip.write(vMime);
      pZip.closeEntry();
      for (Map.Entry<String, Object> vEntry : fEntries.entrySet()) {
        String vPath = vEntry.getKey();
        // This method writes mimetype and META-INF itself, so copies of them among the entries are
        // skipped.
        if (vPath.equals(ODPATH_MIMETYPE) || vPath.startsWith(ODPATH_METAINF)) continue;
        ZipEntry vZipEntry = new ZipEntry(vPath);
        vZipEntry.setTime(vTime);
        // A folder is written as an empty zip entry named with its trailing slash.
        if (vPath.endsWith("/")) {
          xAddManifestEntry(vManifest, vPath, (String) vEntry.getValue());
          pZip.putNextEntry(vZipEntry);
        } else {
          ISrcContent vContent = (ISrcContent) vEntry.getValue();
          String vMimeType = MimeMgr.extractMimeFromContentType(vContent.getContentType());
          // When the content gives no type, it is guessed from the path extension.
          if (vMimeType == null || vMimeType.length() == 0) vMimeType = MimeMgr.getDefaultMimeMgr().searchMimeFromUrl(vPath);
          xAddManifestEntry(vManifest, vPath, vMimeType);
          // Content entries use the stream's default method, deflated.
          pZip.putNextEntry(vZipEntry);
          // The stream is unbuffered and is closed after each entry.
          InputStream vIn = vContent.newInputStream(false);
          try {
            StreamUtils.write(vIn, pZip);
          } finally {
            vIn.close();
          }
        }
        pZip.closeEntry();
      }
      // The manifest is written last because it lists every entry written above.
      vManifest.writeCloseTag("manifest:manifest");
      ZipEntry vManifestEntry = new ZipEntry(ODPATH_MANIFEST);
      vManifestEntry.setTime(vTime);
      pZip.putNextEntry(vManifestEntry);
      pZip.write(vManifestBuf.toString().getBytes(StandardCharsets.UTF_8));
      pZip.closeEntry();
    } finally {
      pZip.close();
    }
  }

  protected void xAddManifestEntry(IXmlWriter pManifest, String pPath, String pMime) throws Exception {
    pManifest.writeStartTag("manifest:file-entry");
    // A null type is written as an empty attribute.
    pManifest.writeAttribute("manifest:media-type", pMime == null ? "" : pMime);
    pManifest.writeAttribute("manifest:full-path", pPath);
    pManifest.writeEndEmptyTag();
  }

  /**
   * Ferme les zips ouverts et supprime les copies temporaires : les entrées lues dans ces zips ne
   * sont plus lisibles, l'export doit donc précéder close().
   */
  public void close() throws Exception {
    // Entries are cleared first, because those read from the zips become unreadable once the zips
    // close.
    fEntries.clear();
    if (fZipFilesToClose != null) {
      for (ZipFile vZip : fZipFilesToClose) vZip.close();
      fZipFilesToClose = null;
    }
    if (fTmpFiles != null) {
      for (File vFile : fTmpFiles) vFile.delete();
      fTmpFiles = null;
    }
  }

  protected ZipFile xOpenZip(File pFile) throws Exception {
    // Registered so that close() releases the file handle.
    ZipFile vZip = new ZipFile(pFile);
    if (fZipFilesToClose == null) fZipFilesToClose = new ArrayList<ZipFile>();
    fZipFilesToClose.add(vZip);
    return vZip;
  }

  /** Le zip du fichier local de la source, ou d'une copie temporaire de son contenu. */
  protected ZipFile xOpenZip(ISrcContent pSrc) throws Exception {
    // A source with a local file path is opened in place. Otherwise its content is copied to a
    // temporary file, because ZipFile needs a file.
    String vPath = SrcFeatureAlternateUrl.getFilePath(pSrc);
    if (vPath != null) return xOpenZip(new File(vPath));
    File vTmp = File.createTempFile("odFile", ".zip");
    if (fTmpFiles == null) fTmpFiles = new ArrayList<File>();
    // Registered before the copy, so close() deletes it even if the copy fails.
    fTmpFiles.add(vTmp);
    InputStream vIn = pSrc.newInputStream(false);
    try (OutputStream vOut = new FileOutputStream(vTmp)) {
      StreamUtils.write(vIn, vOut);
    } finally {
      vIn.close();
    }
    return xOpenZip(vTmp);
  }

  protected static String xPath(ZipEntry pEntry) {
    String vPath = pEntry.getName();
    // The leading slash is removed so that names match the keys of fEntries.
    return vPath.startsWith("/") ? vPath.substring(1) : vPath;
  }

  protected static String xReadMime(ZipFile pZip, ZipEntry pEntry) throws Exception {
    // At most 50 bytes are read, then trimmed. The mimetype entry holds a short ASCII type.
    InputStream vIn = pZip.getInputStream(pEntry);
    try {
      // 50 caractères au plus
      return new String(vIn.readNBytes(50), StandardCharsets.UTF_8).trim();
    } finally {
      vIn.close();
    }
  }

  /** Les types mime du manifest, par chemin ("/" pour le document). */
  protected static Map<String, String> xReadManifest(ZipFile pZip) throws Exception {
    final Map<String, String> vMap = new LinkedHashMap<String, String>();
    ZipEntry vEntry = pZip.getEntry(ODPATH_MANIFEST);
    // With no manifest the map is empty, and types then come from the mimetype entry or stay null.
    if (vEntry == null) return vMap;
    SAXParserFactory vFactory = SAXParserFactory.newInstance();
    vFactory.setNamespaceAware(true);
    // The parser is namespace aware, so file-entry is matched by local name and its attributes by
    // namespace URI.
    XMLReader vReader = vFactory.newSAXParser().getXMLReader();
    // Le DOCTYPE du manifest nomme une DTD externe qui n'est pas chargée.
    vReader.setEntityResolver((pPublicId, pSystemId) -> new InputSource(new java.io.StringReader("")));
    vReader.setContentHandler(new DefaultHandler() {
      @Override
      public void startElement(String pUri, String pLocalName, String pQName, Attributes pAtts) {
        if ("file-entry".equals(pLocalName)) {
          String vPath = pAtts.getValue(NS_MANIFEST, "full-path");
          String vMime = pAtts.getValue(NS_MANIFEST, "media-type");
          // Entries with no path or an empty type are left out, so a lookup returns null for them.
          if (vPath != null && vMime != null && vMime.length() > 0) vMap.put(vPath, vMime);
        }
      }
    });
    InputStream vIn = pZip.getInputStream(vEntry);
    try {
      vReader.parse(new InputSource(vIn));
    } finally {
      vIn.close();
    }
    return vMap;
  }

  /** Un fichier de l'archive, lisible autant de fois que voulu tant que le zip est ouvert. */
  public static class ZipEntryContent extends SrcNodeReadOnlyBase {
    protected ZipFile fZipFile;
    protected ZipEntry fZipEntry;
    protected String fMimeType;

    public ZipEntryContent(ZipFile pZipFile, ZipEntry pZipEntry, String pMimeType) {
      fUri = "/" + xPath(pZipEntry);
      fZipFile = pZipFile;
      fZipEntry = pZipEntry;
      fMimeType = pMimeType;
    }

    @Override
    public InputStream newInputStream(boolean pBuffered) throws Exception {
      // Each call opens a new stream, which requires fZipFile to still be open.
      return fZipFile.getInputStream(fZipEntry);
    }

    public int getContentStatus() throws Exception {
      return 1;
    }

    public int getContentSize() throws Exception {
      // Returns -1 when the zip does not record the size.
      return (int) fZipEntry.getSize();
    }

    @Override
    public String getContentType() throws Exception {
      return fMimeType;
    }

    public long getLastModifWithChildren() throws Exception {
      return fZipEntry.getTime();
    }

    /**
     * A file has no children, so this returns null.
     */
    public List<String> listChildrenNames(List<String> pList, int pContentStatus) throws Exception {
      return null;
    }

    public ISrcNode findNodeByUri(String pUri) throws Exception {
      // Only its own uri is found. Any other uri gives a null node.
      return fUri.equals(pUri) ? this : new SrcNodeNull(pUri);
    }

    public ISrcContent findContentByUri(String pUri) throws Exception {
      return findNodeByUri(pUri);
    }

    public ISrcNode findNodeChild(String pChildName) throws Exception {
      return new SrcNodeNull(fUri + "/" + pChildName);
    }

    public List<ISrcNode> listChildrenNodes(List<ISrcNode> pList) throws Exception {
      return null;
    }
  }
}
