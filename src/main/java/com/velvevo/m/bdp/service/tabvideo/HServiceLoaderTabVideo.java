/*
 * Builds a WServiceTabVideo while a service definition XML document is parsed. The root element's
 * "code" attribute creates and initialises the service. Two child tags then supply the data
 * holding the repository service code and the file-viewing service code. Every other element goes
 * to the parent loader.
 */
package com.velvevo.m.bdp.service.tabvideo;

import com.velvevo.m.co.donnee.IServiceData;
import com.velvevo.m.co.service.HServiceLoader;
import com.velvevo.s.fw.log.HLogMgr;

import org.xml.sax.Attributes;

public class HServiceLoaderTabVideo extends HServiceLoader {

  public static final String TAG_CODESERVICE_REPOSITORY = "codeServiceRepository";
  public static final String TAG_CODESERVICE_VIEWDAV = "codeServiceVueWebdav";

  @Override
  protected final boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    boolean vResult = true;
    // A missing code or a failed init is published as an error, not thrown, so parsing goes on.
    if(pLocalName.equals(fTagRoot)) {
      // Création du service
      String vCode = pAttributes.getValue("code");
      if (vCode != null) {
        try {
          fCurrentService = new WServiceTabVideo();
          fCurrentService.wInit(fUnivers, vCode);
        } catch(Exception e) {
          HLogMgr.hPublishException(e, "Le chargement du service '"+vCode+"' a échoué lors de la lecture de la source '"+fCurrentDocSource+"'.");
        }
      } else {
        HLogMgr.hPublishException("Le tag '"+pLocalName+"' du document source ["+fCurrentDocSource+"] n'a pas pas d'attribut '"+"code"+"'.");
      }
    } else if(TAG_CODESERVICE_REPOSITORY.equals(pLocalName)) {
      // Création du code de service du sous-service
        IServiceData vNewDonnee = xNewDonnee(pAttributes);
        ((WServiceTabVideo)fCurrentService).xSetCodeServiceRepository(vNewDonnee);
    }
    else if(TAG_CODESERVICE_VIEWDAV.equals(pLocalName)) {
      // Création du code de service du sous-service
        IServiceData vNewDonnee = xNewDonnee(pAttributes);
        ((WServiceTabVideo)fCurrentService).xSetCodeServiceViewDav(vNewDonnee);
    } else {
      vResult = super.xStartElement(pUri, pLocalName, pQName, pAttributes);
    }
    return vResult;
  }
 
}
