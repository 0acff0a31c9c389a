package com.velvevo.m.co.dialog.webdav;

import com.velvevo.s.fw.util.xml.IHXmlWriter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Contient le résultat d'une requete Webdav PROPFIND : les propriétés de chaque ressource ajoutée.
 */
public class WResultatPropfind extends WResultatMultiStatus {

  protected List fResources = new ArrayList();

  /**
   * Construit un résultat Propfind sans ressource.
   */
  public WResultatPropfind() {
  }

  /**
   * Ajoute une ressource, écrite dans l'ordre des ajouts.
   */
  public void hAddResource(HWebdavResource pResource) {
    fResources.add(pResource);
  }

  /**
   * Liste des ressources.
   * @return List de HWebdavResource
   */
  public List hGetListRessources() {
    return fResources;
  }

  /**
   * Nombre de ressources.
   */
  public int hGetSize() {
    return fResources.size();
  }

  /**
   * Ecrit une réponse par ressource : href, puis ses propriétés connues, en statut 200.
   */
  public void xWriteResponses(IHXmlWriter pOut) throws Exception {
    for (int i = 0; i < fResources.size(); i++) {
      final HWebdavResource vResource = (HWebdavResource) fResources.get(i);
      pOut.hWriteOpenTag("response");
      pOut.hWriteTag("href", vResource.hGetPath());
      pOut.hWriteOpenTag("propstat");
      pOut.hWriteOpenTag("prop");
      if (vResource.hGetDisplayName() != null) {
        pOut.hWriteTag("displayname", vResource.hGetDisplayName());
      }
      if (IHWebdavResource.TYPE_RESOURCE_COLLECTION.equals(vResource.hGetResourceType())) {
        pOut.hWriteOpenTag("resourcetype");
        pOut.hWriteEmptyTag("collection");
        pOut.hWriteCloseTag("resourcetype");
      } else {
        pOut.hWriteEmptyTag("resourcetype");
        // -1 : longueur inconnue, non écrite.
        if (vResource.hGetContentLength() >= 0) {
          pOut.hWriteTag("getcontentlength", String.valueOf(vResource.hGetContentLength()));
        }
        if (vResource.hGetContentType() != null) {
          pOut.hWriteTag("getcontenttype", vResource.hGetContentType());
        }
      }
      if (vResource.hGetCreationDate() != null) {
        pOut.hWriteTag("creationdate", xFormatDate("yyyy-MM-dd'T'HH:mm:ss'Z'", vResource.hGetCreationDate()));
      }
      if (vResource.hGetModifDate() != null) {
        pOut.hWriteTag("getlastmodified", xFormatDate("EEE, dd MMM yyyy HH:mm:ss 'GMT'", vResource.hGetModifDate()));
      }
      pOut.hWriteCloseTag("prop");
      pOut.hWriteTag("status", HWebdavCodes.hGetStatusText(200));
      pOut.hWriteCloseTag("propstat");
      pOut.hWriteCloseTag("response");
    }
  }

  /** Date en GMT, noms anglais (formats de la RFC 2518). */
  protected static String xFormatDate(String pPattern, Date pDate) {
    SimpleDateFormat vFormat = new SimpleDateFormat(pPattern, Locale.US);
    vFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
    return vFormat.format(pDate);
  }
}
