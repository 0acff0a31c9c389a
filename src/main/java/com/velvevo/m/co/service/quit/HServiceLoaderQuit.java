/*
 * Builds a WServiceQuit from an XML service description through SAX callbacks. The root element's
 * code attribute creates the service and initialises it against fPrescription, or against fUnivers
 * when no prescription is set. An urlredirection child element stores a value from xNewDonnee as
 * the service's redirection page, and every other element is handed to the parent loader.
 */
package com.velvevo.m.co.service.quit;

import com.velvevo.m.co.service.HServiceLoader;

import eu.velvevo.fw.log.LogMgr;

import org.xml.sax.Attributes;

public class HServiceLoaderQuit extends HServiceLoader {
  
  public static final String TAG_URLREDIRECTION = "urlredirection";

  @Override
  final protected boolean xStartElement(String pUri,String pLocalName,String pQName,Attributes pAttributes) throws Exception{
    boolean vResult = true;
    if(isRootElt()){
      String vCode = pAttributes.getValue("code");
      // Without a code attribute no service is created; the missing attribute is logged and the
      // method still returns true.
      if(vCode != null){
        try{
          fCurrentService = new WServiceQuit();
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
    }else if(TAG_URLREDIRECTION == pLocalName){
      ((WServiceQuit)fCurrentService).xSetPageRedirection(xNewDonnee(pAttributes));
    }else{
      vResult = super.xStartElement(pUri,pLocalName,pQName,pAttributes);
    }
    return vResult;
  }

}
