/*
 * Builds a WServiceFile from an XML service description through SAX callbacks. The root element's
 * code attribute creates and initialises the service. The codeEspace, uriFile and authentification
 * child elements then each store a value from xNewDonnee on it, and any other element goes to the
 * parent loader.
 */
package com.velvevo.m.co.service.file;

import com.velvevo.m.co.service.HServiceLoader;

import eu.velvevo.fw.log.LogMgr;

import org.xml.sax.Attributes;

public class HServiceLoaderFile extends HServiceLoader {
  /** nom d'element du code de l'espace cherché. */
  public static final String TAG_CODESPACE = "codeEspace";

  public static final String TAG_URIFILE = "uriFile";
  
  /**
   * The file dialog reads the value stored from this element: any result other than "N" (case
   * ignored), or an error while reading it, means authentication is required.
   */
  public static final String TAG_AUTHENTIFICATION = "authentification";

  @Override
  final protected boolean xStartElement(String pUri,String pLocalName,String pQName,Attributes pAttributes) throws Exception{
    boolean vResult = true;
    // Initialisation uses fPrescription when it is set and fUnivers otherwise; a failure is only
    // logged, so parsing continues and true is returned.
    if(isRootElt()){
      String vCode = pAttributes.getValue("code");
      if(vCode != null){
        try{
          fCurrentService = new WServiceFile();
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
    }else if(TAG_CODESPACE == pLocalName){
      ((WServiceFile)fCurrentService).xSetCodeSpace(xNewDonnee(pAttributes));
    }else if(TAG_URIFILE == pLocalName){
      ((WServiceFile)fCurrentService).xSetUriFile(xNewDonnee(pAttributes));
    }else if(TAG_AUTHENTIFICATION == pLocalName){
      ((WServiceFile)fCurrentService).xSetNeedAuthentification(xNewDonnee(pAttributes));
    }else{
      vResult = super.xStartElement(pUri,pLocalName,pQName,pAttributes);
    }
    return vResult;
  }

}
