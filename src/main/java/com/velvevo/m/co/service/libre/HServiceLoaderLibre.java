/*
 * Builds a WServiceLibre from an XML service description through SAX callbacks. The root element's
 * code attribute creates and initialises the service, and the pagesortie, attribut and
 * authentification child elements store a value from xNewDonnee on it. Unrecognised elements go to
 * the parent loader, whose boolean result is returned; every element handled here returns true.
 */
package com.velvevo.m.co.service.libre;

import com.velvevo.m.co.service.HServiceLoader;

import eu.velvevo.fw.log.LogMgr;

import org.xml.sax.Attributes;

public class HServiceLoaderLibre extends HServiceLoader {
  /** nom d'element de la page de sortie. */
  public static final String TAG_PAGESORTIE = "pagesortie";

  public static final String TAG_AUTHENTIFICATION = "authentification";

  public final static String TAG_ATTRIBUT = "attribut";

  public final static String TAG_ATTRIBUT_ATT_CODE = "code";

  @Override
  final protected boolean xStartElement(String pUri,String pLocalName,String pQName,Attributes pAttributes) throws Exception{
    boolean vResult = true;
    if(isRootElt()){
      String vCode = pAttributes.getValue("code");
      if(vCode != null){
        try{
          // The new service is assigned before wInit, so it stays current even when initialisation
          // throws; the error is only logged.
          fCurrentService = new WServiceLibre();
          if(fPrescription != null)
            fCurrentService.wInit(fPrescription,vCode);
          else fCurrentService.wInit(fUnivers,vCode);
        }catch(Exception e){
          LogMgr.publishException(e,"Le chargement du service '" + vCode + "' a échoué lors de la lecture de la source '"
              + fCurrentDocSource + "'.");
        }
      }else //mise en log de l'erreur
      LogMgr.publishException(new StringBuilder().append("Un tag '").append(pLocalName).append("' du document source [").append(
          fCurrentDocSource).append("] n'a pas pas d'attribut '").append("code").append("'.").toString());
    }else if(TAG_PAGESORTIE == pLocalName){
      ((WServiceLibre)fCurrentService).xSetPageSortie(xNewDonnee(pAttributes));
    }else if(TAG_ATTRIBUT == pLocalName){
      ((WServiceLibre)fCurrentService).hAddAttribut(pAttributes.getValue(TAG_ATTRIBUT_ATT_CODE),xNewDonnee(pAttributes));
    }else if(TAG_AUTHENTIFICATION == pLocalName){
      ((WServiceLibre)fCurrentService).xSetNeedAuthentification(xNewDonnee(pAttributes));
    }else{
      vResult = super.xStartElement(pUri,pLocalName,pQName,pAttributes);
    }
    return vResult;
  }

}
