/*
 * Builds a WServiceSortie from an XML service description through SAX callbacks. The root
 * element's code attribute creates and initialises the service, and the contenu, pagesortie and
 * authentification child elements each store a value from xNewDonnee on it. Other elements go to
 * the parent loader.
 */
package com.velvevo.m.co.service.sortie;

import com.velvevo.m.co.service.HServiceLoader;

import eu.velvevo.fw.log.LogMgr;

import org.xml.sax.Attributes;

public class HServiceLoaderSortie extends HServiceLoader {
  /** nom d'element du contenu. */
	public static final String TAG_CONTENU = "contenu";
	/** nom d'element de la page de sortie. */
  public static final String TAG_PAGESORTIE = "pagesortie";
  public static final String TAG_AUTHENTIFICATION = "authentification";

  /**
   * The dialog's Afficher action reads the value stored from pagesortie; when the service returns
   * IData.NULL there, the dialog falls back to /serv/sortie.jsp.
   */
  @Override
  final protected boolean xStartElement(String pUri,String pLocalName,String pQName,Attributes pAttributes) throws Exception{
    boolean vResult = true;
    if(isRootElt()){
      String vCode = pAttributes.getValue("code");
      if(vCode != null){
        // An initialisation failure is logged rather than rethrown, so the parse continues.
        try{
          fCurrentService = new WServiceSortie();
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
    }else if(TAG_CONTENU == pLocalName){
      ((WServiceSortie)fCurrentService).xSetContenu(xNewDonnee(pAttributes));
    }else if(TAG_PAGESORTIE == pLocalName){
      ((WServiceSortie)fCurrentService).xSetPageSortie(xNewDonnee(pAttributes));
    }else if(TAG_AUTHENTIFICATION == pLocalName){
      ((WServiceSortie)fCurrentService).xSetNeedAuthentification(xNewDonnee(pAttributes));
    }else{
      vResult = super.xStartElement(pUri,pLocalName,pQName,pAttributes);
    }
    return vResult;
  }

}
