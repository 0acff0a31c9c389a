package com.velvevo.m.co.dialog.webdav;

import com.velvevo.s.fw.util.xml.IHXmlWriter;

import java.util.ArrayList;
import java.util.List;

/**
 * Contient le résultat d'une requete Webdav Copy ou Move ou DELETE. 
 */
public class WResultatCopyMoveDel extends WResultatMultiStatus {

  protected ArrayList fResponses = null;
  protected String fUrlPrefix = null;

  /**
   * Construit un résultat Webdav sans réponse.
   */
  public WResultatCopyMoveDel() {
  }
  /**
   * Construit un résultat Webdav en indiquant la capacité interne des réponses
   * @param pIndiceMax : capacité max
   */
  public WResultatCopyMoveDel(int pIndiceMax) {
    // Only sets the initial capacity; the list still starts empty.
    fResponses = new ArrayList(pIndiceMax);
  }

  /**
   * Nombre de réponses.
   * @return int : nombre de HResponseCopyMoveDel
   */
  public int hCountResponses() {
    // The list stays null until the first response is added, so the count is 0 and hGetResponses
    // returns null.
    return fResponses == null ? 0 : fResponses.size();
  }
  /**
   * Liste des réponses.
   * @return List de HResponseCopyMoveDel
   */
  public List hGetResponses() {
    return fResponses;
  }
  /**
   * Préfixe appliqué à l'url dans les réponses.
   * @return String : préfixe HRef
   */
  public String hGetUrlPrefix() {
    return fUrlPrefix;
  }

  /**
   * Permet de préfixer les href de la réponse.
   * @param urlPrefix
   */
  public void hSetUrlPrefix(String urlPrefix) {
    fUrlPrefix = urlPrefix;
  }

  /**
   * Ajoute une réponse 
   * - de copie
   * - de déplacement
   * - de suppression
   * @param pResponse
   */
  public void hAddResponse(HResponseCopyMoveDel pResponse) {
    if(fResponses == null) {
      fResponses = new ArrayList();
    }
    fResponses.add(pResponse);
  }

  /**
   * Ecrit les réponses dans le XmlWriter.
   */
  public void xWriteResponses(IHXmlWriter pOut) throws Exception {
    HResponseCopyMoveDel response;
    // At least one response must have been added, otherwise fResponses is still null here.
    for(int i = 0; i < fResponses.size(); i++) {
      response = (HResponseCopyMoveDel)fResponses.get(i);
      pOut.hWriteOpenTag("response");

      if(response.hCountHRef() == 1) {
        pOut.hWriteTag("href", fUrlPrefix == null ? response.hGetFirstHRef() : fUrlPrefix + response.hGetFirstHRef());

      } else {
        final List listHRef = response.hGetListHRef();
        for(int j = 0; j < listHRef.size(); j++) {
          if (fUrlPrefix == null) {
            pOut.hWriteTag("href", (String)listHRef.get(j));
          } else {
            // The prefix and href are written as adjacent text in one element, e.g. prefix "/dav"
            // and href "/a.txt" give "/dav/a.txt".
            pOut.hWriteOpenTag("href");
            pOut.hWriteText(fUrlPrefix);
            pOut.hWriteText((String)listHRef.get(j));
            pOut.hWriteCloseTag("href");
          }
        }
      }
      
      // The numeric status is turned into a status line by HWebdavCodes.
      pOut.hWriteTag("status", HWebdavCodes.hGetStatusText(response.hGetStatus()));
      final String description = response.hGetDescription();
      // The description element is written only when one was set.
      if(description != null){
        pOut.hWriteTag("responsedescription", description);
      }
      pOut.hWriteCloseTag("response");
    }
  }
}
