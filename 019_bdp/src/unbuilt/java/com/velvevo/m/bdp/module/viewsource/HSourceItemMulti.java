/*
 * Exposes one item's multi-resource content, in one content format, as a source tree. This root
 * folder resolves URIs and lists top-level names, and the inner folder and file classes do the
 * same for a single resource definition. Every lookup, listing, read and URL goes back to the
 * workspace repository's content access, keyed by item id, content format and resource URI.
 * Nothing is cached here, and a trailing slash on a URI marks a folder.
 */
package com.velvevo.m.bdp.module.viewsource;

import com.velvevo.m.bdp.item.HItemDefVers;
import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.m.bdp.itemcontent.IHResourceDef;
import com.velvevo.s.co.source.HSourceElemFile;
import com.velvevo.s.co.source.HSourceElemFolder;
import com.velvevo.s.co.source.IHSourceElem;
import com.velvevo.s.co.source.IHSourceFilterName;
import com.velvevo.s.co.source.IHSourceServer;
import com.velvevo.s.co.transform.HTransformParams;
import com.velvevo.s.fw.utils.stream.HVirtualStream;
import com.velvevo.s.fw.utils.stream.IHStream;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Dossier racine du contenu multi-ressources d'un item.
 */
public class HSourceItemMulti extends HSourceElemFolder implements IHSourceServer {
  protected IHWorkspace fWsp = null;
  protected HItemDefVers fItem = null;
  protected String fContentFormat = null;

  public HSourceItemMulti(HItemDefVers pItem, IHWorkspace pWsp, String pContentFormat){
    fWsp = pWsp;
    fItem = pItem;
    fContentFormat = pContentFormat;
  }

  @Override
  public IHSourceElem hFindElemByUri(String pUriRes) throws Exception {
    // A null or empty URI designates the root itself.
    if(pUriRes == null || pUriRes.length() == 0) return this;
    IHResourceDef tResDef = fWsp.hGetRepository().hGetContentAccess().hGetResourceDef(fItem.fId, fContentFormat, pUriRes, null, null);
    // On a miss, the lookup is retried with the trailing slash toggled: "img" retries as "img/",
    // and "img/" retries as "img".
    if(tResDef == null) {
      if(pUriRes.endsWith("/")) tResDef = fWsp.hGetRepository().hGetContentAccess().hGetResourceDef(fItem.fId, fContentFormat, pUriRes.substring(0,pUriRes.length()-1), null, null);
      else tResDef = fWsp.hGetRepository().hGetContentAccess().hGetResourceDef(fItem.fId, fContentFormat, pUriRes + "/", null, null);
    }    
    // The NULL element is returned when neither spelling resolves.
    if(tResDef == null) return IHSourceElem.NULL;
    // Folder or file is chosen from the resolved definition's URI, not from the requested one, so
    // a request for "img" that matched "img/" yields a folder.
    if(tResDef.hGetUriRes().endsWith("/")) return new XSourceItemFolder(tResDef);
    else return new XSourceItemFile(tResDef);
  }

  @Override
  public final void hRefresh() throws Exception {
  }

  @Override
  public List hGetNameChilds(int pKind, IHSourceFilterName pFilter) throws Exception {
    List tFileList = new ArrayList();
    // Listing starts at "/", so each returned URI carries a leading slash that is stripped below:
    // "/a.png" gives "a.png" and "/img/" gives "img". Each listed URI must be non-empty for the
    // charAt check.
    fWsp.hGetRepository().hGetContentAccess().hListUriRes(tFileList, fItem.fId, fContentFormat,"/", true, null);
    // The list is filtered in place: i advances only when an entry is kept, because a removal
    // shifts the next entry into slot i. A pKind of 0 accepts both files and folders.
    int i = 0;
    while(i < tFileList.size()){
      String tUri = (String)tFileList.get(i);
      // 2 : dossier, 1 : fichier
      int tKind = (tUri.charAt(tUri.length() - 1) == '/') ? 2 : 1;
      String tName; 
      if (tKind == 1) tName = tUri.substring(1);
      else tName = tUri.substring(1, tUri.length() - 1);
      if (pKind == 0 || pKind == tKind) {
        if (pFilter == null || pFilter.hIsAccepted(this, tName)) {
          tFileList.set(i++, tName);
        } else { // Filter : rien
          tFileList.remove(i);
        }
      } else { // type : rien
        tFileList.remove(i);
      }
    }
    return tFileList;
  }

  @Override
  public IHStream hTransform(HTransformParams pTransfoParams) throws Exception {
    // A null resource URI reads the item content as a whole; a null stream yields a null result
    // rather than an empty stream.
    InputStream tInputStream = fWsp.hGetRepository().hGetContentAccess().hReadStream(fItem.fId, fContentFormat, null, pTransfoParams, null);
    return (tInputStream != null) ? new HVirtualStream(tInputStream) : null;
  }

  @Override
  public long hGetLastModifWithChilds() throws Exception {
    // TODO à améliorer, prendre la / les dates de dernière modif du contenu
    return fItem.fModifDt.getTime();
  }

  @Override
  public String hGetUrlFileFormat() throws Exception {
    return fWsp.hGetRepository().hGetContentAccess().hGetUrlFileFormat(fItem.fId, fContentFormat, null, null, null);
  }

  /**
   * Un folder du dossier contenu du pack (hors les item en multi-page). On utilise ResDef
   */
  public class XSourceItemFolder extends HSourceElemFolder {
    /**
     * The folder's URI, ending with a slash, serves as the prefix for its children's URIs.
     */
    IHResourceDef fResDef = null;

    public XSourceItemFolder(IHResourceDef pResDef){
      fResDef = pResDef;
    }

    @Override
    public final List hGetNameChilds(int pKind, IHSourceFilterName pFilter) throws Exception {
      List tFileList = new ArrayList();
      String tUri = fResDef.hGetUriRes();
      // Only direct children are listed here; hListUriRes is called with the same true flag as in
      // the root listing.
      fWsp.hGetRepository().hGetContentAccess().hListUriRes(tFileList, fItem.fId, fContentFormat , tUri, true, null);
      int i = 0;
      while(i < tFileList.size()){
        String tChildUri = (String)tFileList.get(i);
        // 2 : dossier, 1 : fichier
        int tKind = (tChildUri.charAt(tChildUri.length() - 1) == '/') ? 2 : 1;
        String tName;
        // The parent URI is cut from the front of each child: with parent "/img/", "/img/a.png"
        // gives "a.png" and "/img/sub/" gives "sub". Each child URI must start with the parent
        // URI.
        if (tKind == 1) tName = tChildUri.substring(tUri.length());
        else tName = tChildUri.substring(tUri.length(), tChildUri.length() - 1);
        if (pKind == 0 || pKind == tKind) {
          if (pFilter == null || pFilter.hIsAccepted(this, tName)) {
            tFileList.set(i++, tName);
          } else { // Filter : rien
            tFileList.remove(i);
          }
        } else { // type : rien
          tFileList.remove(i);
        }
      }
      return tFileList;
    }

    @Override
    public final IHStream hTransform(HTransformParams pTransfoParams) throws Exception {
      InputStream tInputStream = fWsp.hGetRepository().hGetContentAccess().hReadStream(fItem.fId, fContentFormat, fResDef.hGetUriRes(), pTransfoParams, null);
      return (tInputStream != null) ? new HVirtualStream(tInputStream) : null;
    }

    @Override
    public String hGetUrlFileFormat() throws Exception {
      return fWsp.hGetRepository().hGetContentAccess().hGetUrlFileFormat(fItem.fId, fContentFormat, fResDef.hGetUriRes(), null, null);
    }
  }

  /**
   * Un fichier du dossier contenu du pack (hors les item en multi-page). On utilise ResDef
   */
  public class XSourceItemFile extends HSourceElemFile {
    IHResourceDef fResDef = null;

    public XSourceItemFile(IHResourceDef pResDef){
      fResDef = pResDef;
    }

    @Override
    public final InputStream hGetInputStream() throws Exception {
      // Unlike hTransform, the raw stream is read with no transform parameters.
      return fWsp.hGetRepository().hGetContentAccess().hReadStream(fItem.fId, fContentFormat, fResDef.hGetUriRes(), null, null);
    }

    @Override
    public final int hGetSize() throws Exception {
      // Size comes from the resource definition, so no stream is opened.
      return fResDef.hGetLength();
    }

    @Override
    public final IHStream hTransform(HTransformParams pTransfoParams) throws Exception {
      InputStream tInputStream = fWsp.hGetRepository().hGetContentAccess().hReadStream(fItem.fId, fContentFormat, fResDef.hGetUriRes(), pTransfoParams, null);
      return (tInputStream != null) ? new HVirtualStream(tInputStream) : null;
    }

    @Override
    public final long hGetLastModifWithChilds() throws Exception {
      // The date comes from the resource definition, unlike the root, which uses the item's
      // modification date.
      return fResDef.hGetLastModif().getTime();
    }

    @Override
    public String hGetUrlFileFormat() throws Exception {
      return fWsp.hGetRepository().hGetContentAccess().hGetUrlFileFormat(fItem.fId, fContentFormat, fResDef.hGetUriRes(), null, null);
    }
  }
}
