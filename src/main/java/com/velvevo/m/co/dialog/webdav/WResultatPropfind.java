package com.velvevo.m.co.dialog.webdav;

import com.velvevo.s.fw.util.xml.IHXmlWriter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import javax.servlet.http.HttpServletResponse;

/**
 * Résultat d'une requête PROPFIND Webdav : une réponse "multistatus" avec, pour chaque ressource
 * ajoutée, son url et ses propriétés (nom, type, taille, type mime, dates).
 */
public class WResultatPropfind extends WResultatMultiStatus {

  /**
   * Raw list of IHWebdavResource. The order of addition is the order of the responses.
   */
  protected List fRessources = new ArrayList();

  /**
   * Ajoute une ressource au résultat, dans l'ordre des réponses.
   */
  public void hAddResource(IHWebdavResource pResource) {
    fRessources.add(pResource);
  }

  /**
   * Nombre de ressources du résultat.
   */
  public int hGetSize() {
    return fRessources.size();
  }

  public List hGetListRessources() {
    // Returns the live list, so anything added to it is also written as a response.
    return fRessources;
  }

  /**
   * Une réponse par ressource : son url (href) et ses propriétés avec le status 200 ; les
   * propriétés non renseignées (null) ne sont pas écrites.
   */
  public void xWriteResponses(IHXmlWriter pOut) throws Exception {
    for (int i = 0; i < fRessources.size(); i++) {
      IHWebdavResource vResource = (IHWebdavResource) fRessources.get(i);
      pOut.hWriteOpenTag("response");
      pOut.hWriteTag("href", vResource.hGetPath());
      pOut.hWriteOpenTag("propstat");
      pOut.hWriteOpenTag("prop");
      if (vResource.hGetDisplayName() != null) pOut.hWriteTag("displayname", vResource.hGetDisplayName());
      // Only the collection type gets a collection resourcetype. Every other resource is written
      // as a plain one and always has a content length.
      if (IHWebdavResource.TYPE_RESOURCE_COLLECTION.equals(vResource.hGetResourceType())) {
        pOut.hWriteOpenTag("resourcetype");
        pOut.hWriteEmptyTag("collection");
        pOut.hWriteCloseTag("resourcetype");
      } else {
        pOut.hWriteEmptyTag("resourcetype");
        pOut.hWriteTag("getcontentlength", Integer.toString(vResource.hGetContentLength()));
        if (vResource.hGetContentType() != null) pOut.hWriteTag("getcontenttype", vResource.hGetContentType());
      }
      // creationdate is written in ISO 8601 and getlastmodified in RFC 1123, both in GMT.
      if (vResource.hGetCreationDate() != null) pOut.hWriteTag("creationdate", xFormatDate(vResource.hGetCreationDate(), "yyyy-MM-dd'T'HH:mm:ss'Z'"));
      if (vResource.hGetModifDate() != null) pOut.hWriteTag("getlastmodified", xFormatDate(vResource.hGetModifDate(), "EEE, dd MMM yyyy HH:mm:ss 'GMT'"));
      pOut.hWriteCloseTag("prop");
      // Every propstat carries 200; no property is ever reported with another status.
      pOut.hWriteTag("status", HWebdavCodes.hGetStatusText(HttpServletResponse.SC_OK));
      pOut.hWriteCloseTag("propstat");
      pOut.hWriteCloseTag("response");
    }
  }

  /** Date en GMT au format Webdav donné (creationdate : ISO 8601, getlastmodified : RFC 1123). */
  protected static String xFormatDate(Date pDate, String pPattern) {
    // A new formatter is built on each call because SimpleDateFormat is not thread-safe. Locale.US
    // keeps day and month names in English as RFC 1123 requires.
    SimpleDateFormat vFormat = new SimpleDateFormat(pPattern, Locale.US);
    // The zone must be GMT so the time matches the literal 'Z' and 'GMT' in the patterns.
    vFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
    return vFormat.format(pDate);
  }
}
