package com.velvevo.m.co.service.libre;

import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.co.dialog.IHInitParamsQS;
import com.velvevo.m.co.dialog.IHInitParamsServlet;
import com.velvevo.m.co.service.HSDialog;
import com.velvevo.s.fw.utils.HParamsQueryString;

import eu.velvevo.fw.log.LogMgr;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * Dialogue d'un service libre : l'action "Afficher" retourne la page de sortie paramétrée sur le service. <br/>
 * Les paramètres reçus (query string, servlet ou ajout direct) sont conservés dans le dialogue.
 */
public class HSDialogLibre extends HSDialog implements IHInitParamsQS,IHInitParamsServlet{
  public static final String CDACTION_AFFICHER = "Afficher";

  protected String fPageResultat = null;

  /**
   * Stays null until a parameter is added or a parameter map is received.
   */
  protected Map fParams = null;

  public HSDialogLibre(WServiceLibre pService){
    super(pService);
  }

  /**
   * Ajoute un paramètre au dialogue avec la valeur donnée. S'il existe déjà un paramètre de ce nom, il est remplacé.
   * @param pCodeParam code du paramètre
   * @param pValueParam valeur du paramètre.
   */
  public void hAddParam(String pCodeParam,Object pValueParam){
    // The map is created on the first add. A later add with the same code replaces the value.
    if(fParams == null)
      fParams = new HashMap();
    fParams.put(pCodeParam,pValueParam);
  }

  final public Object hGetPageResultat(){
    return fPageResultat;
  }

  /**
   * Retourne la valeur de la donnée (interprétée dans l'environnement du dialogue et du service). <br/>
   * @param pCode le code de la donnée.
   * @return la valeur interprétée dans l'environnement du dialogue et du service.
   */
  public String hGetAttribut(String pCode) throws Exception{
    return ((WServiceLibre)fService).hGetAttribut(pCode).getString(this,fService,null);
  }

  /**
   * Retourne le paramètre donné. <br/>
   * S'il n'y a pas de paramètre retourne null. <br/>
   * @param pCodeParam le code du paramètre.
   * @return le paramètre ou null.
   */
  public Object hGetParam(String pCodeParam){
    if(fParams == null)
      return null;
    return fParams.get(pCodeParam);
  }

  @Override
  public Object hGetParamsInitializer(Class pClass){
    // This dialogue is its own parameter initializer for every class asked for.
    return this;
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
      vResult = !"N".equalsIgnoreCase(((WServiceLibre)fService).hGetNeedAuthentification().getString(this,fService,null));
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
      fPageResultat = ((WServiceLibre)fService).hGetPageSortie().getString(this,fService,null);
    }else vResult = super.xExecute();
    // A missing page is an error. Both Afficher with a page evaluating to null and a parent
    // handling that returns this without setting a page throw here.
    if(vResult == this && fPageResultat == null)
      throw LogMgr.newException("Le code action '" + hGetCdAction()
          + "' est inconnu ou le service de ce dialogue est mal paramétré : " + this);
    return vResult;
  }

  @SuppressWarnings("unchecked")
  public void hInitFromMap(IHDialog pDialog,Map pMap) throws Exception{
    // The first map received is kept as is, not copied. Later maps are merged into it, and their
    // keys override earlier values.
    if(fParams != null)
      fParams.putAll(pMap);
    else fParams = pMap;
  }

  /* (non-Javadoc)
   * @see com.velvevo.m.co.dialog.IHInitParamsQS#hInitFromQueryString(com.velvevo.m.co.dialog.IHDialog, java.lang.String)
   */
  public void hInitFromQueryString(IHDialog pDialog,String pQueryString) throws Exception{
    // The parsed query string is merged like any other map.
    hInitFromMap(pDialog,HParamsQueryString.hParseQueryString(pQueryString));
  }

  /* (non-Javadoc)
   * @see com.velvevo.m.co.dialog.IHInitParamsServlet#hInitFromServlet(com.velvevo.m.co.dialog.IHDialog, javax.servlet.http.HttpServletRequest, java.lang.String)
   */
  public void hInitFromServlet(IHDialog pDialog,HttpServletRequest pRequest,String pResiduPath) throws Exception{
    hInitFromMap(pDialog,new HashMap(pRequest.getParameterMap()));
  }

  /* (non-Javadoc)
   * @see com.velvevo.m.co.dialog.IHInitParamsServlet#hIsInitFromServletTotalManage()
   */
  public boolean hIsInitFromServletTotalManage(){
    return false;
  }
}
