package com.velvevo.m.co.service;

import com.velvevo.m.co.agent.IWADialog;
import com.velvevo.m.co.agent.IWAgent;
import com.velvevo.m.co.context.IHContext;
import com.velvevo.m.co.context.IHContextInteractif;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.co.dialog.IHInitParamsQS;
import com.velvevo.m.co.instance.IWInstFormation;
import com.velvevo.m.co.prescription.IWPrescription;
import com.velvevo.m.co.univers.IWUnivers;
import com.velvevo.m.co.user.IWUser;
import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.s.fw.utils.HParamsQueryString;

import java.io.Writer;
import java.util.ArrayList;
import java.util.Map;
import java.util.StringTokenizer;

/** Implementation abstraite de qq methodes
 */
public abstract class HSDialog implements IWSDialog, IHContext{

  protected IHContext fContext = null;
  
  protected IWService fService=null;
  
	private String fCdAction = null;
	protected String fParam1 = null;
  
  protected IHDialog fDialogPrec = null;
  
  /**
   * Chain rule: xPostExecute runs only when xExecute keeps this dialog. Any other dialog returned
   * is executed in turn, and the last dialog of the chain is returned. Each hop adds one level of
   * recursion.
   */
  public final IHDialog hExecute() throws Exception{
    IHDialog vNewDialog = this;
    //Executons l'action du New Dialog
    vNewDialog = xExecute();
    // si xExecute() = this executons le Post-Execute
    if(vNewDialog==this){ 
      vNewDialog = xPostExecute();
    } 
    // Si le dialog initial demande l'exécution d'un autre dialog, nous l'exécutons et retournons son retour.
    if(vNewDialog!=this){
      vNewDialog = vNewDialog.hExecute(); 
    }
    return vNewDialog;
  }

  public HSDialog(IWService pService){
    fService = pService;
    // The context defaults to the dialog itself. hSetContext restores this default when given
    // null.
    fContext = this;
  }

	/**
	 * Unlike hExecute, the returned dialog is always executed, even when xRetourUser returns this.
	 */
	public final IHDialog hExecuteRetourUser() throws Exception{
    IHDialog vNewDialog = this;
    //Invoquons le traitement de retour
    vNewDialog = xRetourUser();
    // On execute le dialog en retour même si vNewDialog = this
    vNewDialog = vNewDialog.hExecute(); // Execution directe de IHDialog.execute
    return vNewDialog;
	}
  
	public final IWUser hGetUser(){
    // A user is available only through an interactive context. Otherwise null.
    if(fContext instanceof IHContextInteractif) return ((IHContextInteractif)fContext).hGetUser();
    else return null;
  }
  
	public final String hGetCdAction(){
		// An unset or empty cdaction falls back to the subclass default.
		return fCdAction!=null? fCdAction : wGetDefaultCdAction();
	}
  
  public final String hGetCdUnivers(){
    return ((IWService)fService).hGetUnivers().hGetCode();
  }
  
  /**
   * Initialise les paramètres du dialogue depuis le dialogue précédent 
   */
  public void hInitFromDialogPrec(IHDialog pDialogPrec){
    hSetDialogPrec(pDialogPrec);
    hSetContext(pDialogPrec.hGetContext());
  }

	/**
	 * Follows the predecessors back to the first dialog, the one that has none.
	 */
	public final IHDialog hGetDialogInitial(){
    IHDialog v = this;
    while(v.hGetDialogPrec()!=null) v = v.hGetDialogPrec();
    return v;
  }

	public final IHDialog hGetDialogPrec(){
    return fDialogPrec;
  }

	public final String hGetParam(){
    return fParam1;
  }

  /**
   * Retourne l'initialiseur de paramètres du type demandé, ou null.
   */
  public Object hGetParamsInitializer(Class pTypeParams){
    // By default there is no initializer, so hInitFromQueryString stops after cdaction and param.
    return null;
  }

	public final IWService hGetService(){
		return this.fService;
	}

	public final IWUnivers hGetUnivers(){
		return fService.hGetUnivers();
	}

  public Object hGetProducer(){
    return fService;
  }
	/**
	 * Only the first value of each parameter is kept. For example, "cdaction=GoTo&param=/u/srv"
	 * sets cdaction "GoTo" and param "/u/srv". The full map then goes to the initializer, if one
	 * is provided.
	 */
	public final void hInitFromQueryString(String pQueryString) throws Exception{
		Map vParams = HParamsQueryString.hParseQueryString(pQueryString);
		String[] vArray;
    
		vArray = (String[])vParams.get("cdaction");
		if(vArray!=null) this.hSetCdAction(vArray[0]);
    
		vArray = (String[])vParams.get("param");
		if(vArray!=null) this.hSetParam(vArray[0]);
    
    IHInitParamsQS vInit = (IHInitParamsQS)hGetParamsInitializer(IHInitParamsQS.class);
    if(vInit!=null){
      vInit.hInitFromMap(this, vParams);
    }
	}
  
  public boolean hNeedAuthentification(){
    return true;
  }
  
  /**
   * Positionne la cdAction au sein du dialog.
   */
	public final void hSetCdAction(String pCdAction){
    // An empty string is stored as null, so hGetCdAction uses the default.
    if(pCdAction!=null && pCdAction.length()>0 ) fCdAction = pCdAction;
    else fCdAction=null;
  }
  
  /**
   * Position le dialogue precedent au sein du dialog.
   */
	public final void hSetDialogPrec(IHDialog pDialogPrec){
    fDialogPrec = pDialogPrec;
  }

  /**
   * Positionne la valeur du paramètre du dialog.
   */
	public final void hSetParam(String pParam){
    fParam1 = pParam;
  }

	public final void hWriteUrlInUnivers(Writer pWriter) throws Exception{
    pWriter.write(((IWService)fService).hGetUrn());
	}

  /**
   * Méthode interne. retourne la valeur de l'attribut cdaction pour le dialogue du service, lorsque celle-ci n'est pas renseignée.
   * Defini comme abstraite afin de forcer les classes à définir leur ma valeur par défaut de cdaction.
   */
  protected abstract String wGetDefaultCdAction();
    
	public String toString(){
		return "Dialogue du service=[" + fService + "]; Class=" + this.getClass().getName();
	}

  /**
   * Execution interne. Cette méthode est utilisée pour effectuer la partie du traitement correspondant à la cdAction du dialogue.
   */
  protected IHDialog xExecute() throws Exception{
    IHDialog vNewDialog = this;
  	String vCdAction = hGetCdAction();
    // For GoTo, the dialog parameter is the target URL given to hGoTo.
    if("GoTo".equals(vCdAction)){
      vNewDialog = hGoTo(fParam1);
    }
    return vNewDialog;
  }
  /**
   * Execution interne. Cette méthode est utilisée pour effectuer la partie du traitement correspondant à la cdAction du dialogue.
   * Post Traitement d'un dialogue 
   */
  protected IHDialog xPostExecute() throws Exception{
    return this;
  }

  /**
   * Execution interne. Cette méthode est utilisée pour effectuer la partie du traitement correspondant à la cdAction du dialogue.
   */
  protected IHDialog xRetourUser() throws Exception{
    return this;
  }  

  public final String hGetUrlInUnivers() throws Exception{
    return fService.hGetUrn();
  }

	/**
	 * Effectue un appel qui change de service en retournant le dialog du nouveau service. </br>
	 * L'url pointe sur un des services de l'univers ou de la prescription courante. </br>
	 * Formats possibles :
	 * <ul>
	 * <li>Un document peut contenir un agent avec un attribut src=/u/service,
	 *     le document appartient donc à un tronc commun à l'univers.</li>
	 * <li>Un document peut contenir un agent avec un attribut src=/s/service,
	 *     le document appartient donc à un des tronc de la prescription en cours.</li>
	 * <li>Un document peut contenir un agent avec un attribut src=/p/<idprescription>/service,
	 *     pratique pour pointer sur une autre prescription. L'id de la prescription est donc inclu dans l'url.</li>
	 * <li>Un document peut contenir un agent avec un attribut src=/i/ <idinstance>/@idagent/@idintegre,
	 *     pratique pour pointer sur l'instance d'un service. L'id de l'instance et des agents est donc inclu dans l'url.</li>
	 * </ul>
	 */	
	public final IHDialog hGoTo(String pStrUrl) throws Exception {
		IHDialog vServDialog = null;
		String vQueryParams = null;
		String vUrl = pStrUrl;
		// The query part is split off and passed to the new dialog. "/u/srv?cdaction=x" gives URL
		// "/u/srv" and parameters "cdaction=x".
		int vQPidx = pStrUrl.indexOf('?');
		if(vQPidx>=0){
			vQueryParams = pStrUrl.substring(vQPidx+1);
			vUrl = pStrUrl.substring(0,vQPidx);
		}
		if(vUrl.startsWith("/u")){
			// Skips the prefix and one separator character: "/u/srv" gives service code "srv".
			String vCdService = vUrl.substring("/u".length()+1);
			IWService vNewService = hGetUnivers().hGetService(vCdService);
			if(vNewService==null){
				throw HLogMgr.hNewException( "L'url d'acces '"+pStrUrl+"' ne pointe sur aucun service d'univers.");
			}else{
				IWSDialog vDialog= vNewService.hNewDialog(this);
				if(vQueryParams!=null)vDialog.hInitFromQueryString(vQueryParams);
				vServDialog = vDialog;
			}
		}else if(vUrl.startsWith("/s")){
			IWPrescription vPresc = hGetService().hGetPrescription();
			if(vPresc!=null){
				String vCdService = vUrl.substring("/s".length()+1);
				IWService vNewService = vPresc.hGetService(vCdService);
				if(vNewService==null){
					throw HLogMgr.hNewException( "L'url d'acces '"+pStrUrl+"' ne pointe sur aucun service de le prescription en cours.");
				}else{
					IWSDialog vDialog= vNewService.hNewDialog(this);
					if(vQueryParams!=null)vDialog.hInitFromQueryString(vQueryParams);
					vServDialog = vDialog;
				}
			}else{
				throw HLogMgr.hNewException("L'url '"+pStrUrl+"' est utilisée dans un contexte qui ne possède pas de prescription en cours."+
						" Utiliser à la place une Url de la forme '/p/idPrescription/codeService'.");
			}
		}else if(vUrl.startsWith("/p")){
			// "/p/pr1/srv" gives prescription "pr1", then service "srv".
			StringTokenizer vSt = new StringTokenizer(vUrl.substring("/p".length()+1), "/");
			String vCdPrescription = vSt.nextToken();
			IWPrescription vPresc = (IWPrescription)hGetUnivers().hGetContenuMgr().hGetPrescription(vCdPrescription);
			if(vPresc!=null){
				String vCdService = vSt.nextToken();
				IWService vNewService = vPresc.hGetService(vCdService);
				if(vNewService==null){
					throw HLogMgr.hNewException( "L'url d'acces '"+pStrUrl+"' ne pointe sur aucun service de le prescription" + vPresc + "'.");
				}else{
					IWSDialog vDialog= vNewService.hNewDialog(this);
					if(vQueryParams!=null)vDialog.hInitFromQueryString(vQueryParams);
					vServDialog = vDialog;
				}
			}else{
				throw HLogMgr.hNewException("La prescription de code '"+vCdPrescription+"' définie dans l'url '"+pStrUrl+"' n'existe pas.");
			}
		}else if(vUrl.startsWith("/i")){
			IWAgent vAgent = null;
			ArrayList vHier = new ArrayList();
			// "/i/inst/@a/@b" gives "inst/@a/@b", where "inst" is the instance ID.
			String vChUrlAgentUrl = vUrl.substring("/i".length()+1);
			int vIUrlAgentUrl = vChUrlAgentUrl.indexOf('/');
			if(vIUrlAgentUrl<0){
				throw HLogMgr.hNewException( "L'url d'acces '"+pStrUrl+"' semble mal formée.");			
			}
			String vCdInstance = vChUrlAgentUrl.substring(0, vIUrlAgentUrl); 
			IWInstFormation vInstance = hGetUnivers().hGetInstancesMgr().hGetInstanceById(vCdInstance);
			if(vInstance==null){
				throw HLogMgr.hNewException("L'instance d'ID '"+vCdInstance+"' définie dans l'url '"+pStrUrl+"' n'existe pas.");
			}else{
			  vAgent = vInstance.hGetAgentRoot();
			}
			vChUrlAgentUrl = vChUrlAgentUrl.substring(vIUrlAgentUrl+1);
			if(!vChUrlAgentUrl.startsWith("@")){
				throw HLogMgr.hNewException("L'url d'acces '"+pStrUrl+"' semble mal formée. Un agent principal '@xxx'"+
						" doit être déclaré après la spécification d'un instance.");			
			}
			// Each "@ref" before a "/@" is resolved from the previous agent and recorded in the
			// hierarchy. "@a/@b" resolves "@a" here and keeps "@b". The '@' stays part of the
			// reference.
			vIUrlAgentUrl = vChUrlAgentUrl.indexOf("/@");
			while(vIUrlAgentUrl>=0){
				String vRefAgent = vChUrlAgentUrl.substring(0, vIUrlAgentUrl); 
				vChUrlAgentUrl = vChUrlAgentUrl.substring(vIUrlAgentUrl+1);
				vAgent =  vAgent.hGetAgentParRef(vRefAgent);
				vHier.add(vAgent);
				vIUrlAgentUrl = vChUrlAgentUrl.indexOf("/@");
			}
			// The last segment names the target agent. It is not added to the hierarchy.
			vAgent =  vAgent.hGetAgentParRef(vChUrlAgentUrl);
			IWADialog vADialog = vAgent.hNewDialog(this); 
			vADialog.hSetHier(vHier);
			if(vQueryParams!=null)vADialog.hInitFromQueryString(vQueryParams);
			vServDialog = vADialog;
		}else{
			throw HLogMgr.hNewException("L'url '"+pStrUrl+"' est mal formée : elle ne commence par aucun préfixe reconnu (u, p, s, i, ...) dans "+
					"un dialogue avec un service.");
		}
		return vServDialog;
	}
	
	public IHContext hGetContext(){
    return fContext;
  }

  public Object hGet(String pPName) {
    return null;
  }
  public void hSetContext(IHContext pContext) {
    fContext = pContext;
    if(fContext==null) fContext = this;
  }
}
