package com.velvevo.m.co.service.sortie;

import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.co.donnee.IData;
import com.velvevo.m.co.service.HSDialog;

import eu.velvevo.fw.log.LogMgr;

/**
 * Dialogue of an output service. Afficher, the default action, gives the output page set on the
 * service, or sPageSortieDefault when none is set.
 */
public class HSDialogSortie extends HSDialog {
  public static final String CDACTION_AFFICHER = "Afficher";

  /** E : page de sortie par défaut. */
  public static String sPageSortieDefault = "/serv/sortie.jsp";

  //page de sortie..
  private String fPageResultat = null;

  public HSDialogSortie(WServiceSortie pService){
    super(pService);
  }

  final public Object hGetPageResultat(){
    return fPageResultat;
  }

  /**
   * Retourne la valeur de la donnée défiinsant le besoin d'authentification pour ce service.
   * <br/>La valeur de cette donnée est lue sur le service. C'est une donnée déterminant
   * si l'accès au service nécessite ou non d'être authentifié au préalable. 
   * <br/>Le test retourne faux si la valeur de cette donnée est "N" sinon s'il retourne vrai.
   * @return vrai si une autentification est requise, faux sinon.
   */
  @Override
  public final boolean hNeedAuthentification(){
    // Starts true so that any failure while reading the data keeps authentication required. Only
    // "N", in any case, turns it off.
    boolean vResult = true;
    try{
      vResult = !"N".equalsIgnoreCase(((WServiceSortie)fService).hGetNeedAuthentification().getString(this,fService,null));
    }catch(Exception e){
      LogMgr.publishException(e);
    }
    return vResult;
  }

  @Override
  final protected String wGetDefaultCdAction(){
    return CDACTION_AFFICHER;
  }

  @Override
  final protected IHDialog xExecute() throws Exception{
    IHDialog vResult = this;
    if(hGetCdAction().equals(CDACTION_AFFICHER)){
      IData vPage = ((WServiceSortie)fService).hGetPageSortie();
      // IData.NULL marks a page not set on the service. It is compared by identity, so only that
      // marker selects the default page.
      if(vPage != IData.NULL){
        fPageResultat = vPage.getString(this,fService,null);
      }else fPageResultat = sPageSortieDefault;
    }else vResult = super.xExecute();
    // A page that evaluates to null is returned as it is.
    return vResult;
  }
}
