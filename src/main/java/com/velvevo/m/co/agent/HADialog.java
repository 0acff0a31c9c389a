/*
 * Base for dialogs bound to one agent: a dialog carries the agent it runs, the ancestor agents it
 * was reached through, a context, a link to the dialog before it, an action code and a parameter.
 * hExecute dispatches on the action code through xExecute and keeps executing each new dialog
 * returned until one returns itself. hGoTo and hGoToAgent turn a path-like url into a service
 * dialog, a new agent dialog or an agent, resolving agent refs from the current agent, its
 * ancestors or another instance's root agent. The hWriteUrl methods write the hier list and agent
 * back out as such a url. The class is also its own default context, holding variables and an
 * execution stack.
 */
package com.velvevo.m.co.agent;

import com.velvevo.m.co.context.IHContext;
import com.velvevo.m.co.context.IHContextInteractif;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.co.dialog.IHInitParamsQS;
import com.velvevo.m.co.instance.IWInstFormation;
import com.velvevo.m.co.prescription.IWPrescription;
import com.velvevo.m.co.service.IWSDialog;
import com.velvevo.m.co.service.IWService;
import com.velvevo.m.co.univers.IWUnivers;
import com.velvevo.m.co.user.IUser;
import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.s.fw.utils.HParamsQueryString;
import com.velvevo.s.fw.utils.HPoolBuffer;
import com.velvevo.xsldom.xpath.objects.XObject;

import eu.velvevo.universe.execframe.IExecFrame;
import eu.velvevo.universe.execframe.httpservlet.IReaderHttpRequest;

import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Subclasses supply the default action code and may override the w and x hooks to change
 * navigation.
 */
public abstract class HADialog implements IWADialog, IHContext{	
	/**
	 * Agent this dialog runs; the instance, prescription and universe getters all go through it,
	 * so it must be set before they are called.
	 */
	protected IWAgent fAgent=null;
	/**
	 * Ancestor agents, outermost first, written before fAgent in urls; GetNext and GetPrec return
	 * to its last entry. Null until hSetHier or hInitFromDialogPrec sets it.
	 */
	protected List fHier=null;
	/**
	 * Context handed to chained dialogs; it starts as this dialog and hSetContext never leaves it
	 * null.
	 */
	protected IHContext fContext=null;
	/**
	 * Dialog this one was reached from; following these links back ends at the initial dialog.
	 */
	protected IHDialog fDialogPrec=null;
	/**
	 * Null means the subclass default from wGetDefaultCdAction applies.
	 */
	private String fCdAction=null;
	/**
	 * Free parameter; for the GoTo action it holds the target url.
	 */
	protected String fParam1=null;
	
	public HADialog() {
		fContext=this;
	}
	
	/**
	 * If the action stays on this dialog the post-execute hook runs; any other dialog returned by
	 * either step is executed in turn, recursively, so the result is the last dialog that kept
	 * itself.
	 */
	public final IHDialog hExecute() throws Exception {
		IHDialog dialog=xExecute();
		if (dialog==this){
			dialog=xPostExecute();
		}
		if (dialog!=this) {
			dialog=dialog.hExecute();
		}
		return dialog;
	}
	
	/**
	 * Executes the dialog xRetourUser picks, which is this one unless overridden.
	 */
	public final IHDialog hExecuteRetourUser() throws Exception{
		return xRetourUser().hExecute();
	}

	/**
	 * Only an interactive context knows a user; any other context gives null.
	 */
	public final IUser hGetUser() {
		if (fContext instanceof IHContextInteractif){
			return ((IHContextInteractif)fContext).hGetUser();
		} else {
			return null;
		}
	}
	public final IWAgent hGetAgent() {return fAgent;}
	public final XObject hGetAgentXObject() {return new XObject(fAgent);}
	public final String hGetCdAction() {return fCdAction!=null ? fCdAction : wGetDefaultCdAction();}
	public final String hGetCdUnivers() {return fAgent.hGetInstance().hGetPrescription().hGetUnivers().hGetCode();}
	/**
	 * Walks the fDialogPrec links back to the first dialog, which is this one when there is none.
	 */
	public final IHDialog hGetDialogInitial() {
		IHDialog dialog=this;
		while (dialog.hGetDialogPrec()!=null) {dialog=dialog.hGetDialogPrec();	}
		return dialog;
	}
	public final IHDialog hGetDialogPrec() {return fDialogPrec;}
	protected abstract String wGetDefaultCdAction();


	public final List hGetHier() {return fHier;}

	public final String hGetIdInstance() {return fAgent.hGetInstance().hGetID();}
	public final IWInstFormation hGetInstance() {return fAgent.hGetInstance();}
	public final String hGetParam() {return fParam1;}
	/**
	 * Hook for subclasses; null here means query-string init sets only cdaction and param.
	 */
	public Object hGetParamsInitializer(Class pParamClass) {
		return null;
	}
	
	public final IWUnivers hGetUnivers() {return fAgent.hGetInstance().hGetPrescription().hGetUnivers();}

	public Object hGetProducer(){
		return fAgent;
	}
	
	/**
	 * The part after '?' is kept as a query string for the new dialog. /u, /s and /p name services
	 * of the universe, the current prescription or a named prescription; any other url resolves an
	 * agent and returns its dialog, or null when the last ref finds no agent.
	 */
	public IHDialog hGoTo(String pUrl) throws Exception {
		String urlRestant=pUrl;
		String queryString=null;
		int pos1=urlRestant.indexOf('?');
		if (pos1 >=0) {
			queryString = urlRestant.substring(pos1+1);
			urlRestant = urlRestant.substring(0, pos1);
		}
		IWAgent agent=null;
		List hier=null;
		
		if (urlRestant.startsWith("/u")) {
			IWService service=null;
			// Skips the prefix and the separator after it: '/u/abc' gives 'abc'.
			String codeEtId= urlRestant.substring("/u".length()+1);
			service= hGetUnivers().hGetService(codeEtId);
			if (service==null){
				throw HLogMgr.hNewException("L'url d'acces '"+pUrl+"' ne pointe sur aucun service d'univers.");
			}
			IWSDialog dialog=service.hNewDialog(this);
			if (queryString!=null){
				dialog.hInitFromQueryString(queryString);
			}
			return dialog;
			
		} else if (urlRestant.startsWith("/s")) {
			IWService service=null;
			String codeEtId= urlRestant.substring("/s".length()+1);
			service= hGetInstance().hGetPrescription().hGetService(codeEtId);
			if (service==null){
				throw HLogMgr.hNewException("L'url d'acces '"+pUrl+"' ne pointe sur aucun service de le prescription en cours.");
			}
			IWSDialog dialog=service.hNewDialog(this);
			if (queryString!=null){
				dialog.hInitFromQueryString(queryString);
			}
			return dialog;
			
		} else if (urlRestant.startsWith("/p")) {
			IWService service=null;
			IWPrescription presc=null;
			// The first token is the prescription code, the second the service code: '/p/P1/S2'
			// gives 'P1' then 'S2'.
			StringTokenizer st=new StringTokenizer(urlRestant.substring("/p".length()+1), "/");
			String codePresc=st.nextToken();
			presc=hGetUnivers().hGetContenuMgr().hGetPrescription(codePresc);
			if (presc==null) {
				throw HLogMgr.hNewException("La prescription de code '"+codePresc+"' d\u00e9finie dans l'url '"+pUrl+"' n'existe pas.");
			}
			service=presc.hGetService(st.nextToken());
			if (service==null){
				throw HLogMgr.hNewException("L'url d'acces '"+pUrl+"' ne pointe sur aucun service de le prescription"+presc+"'.");
			}
			IWSDialog dialog=service.hNewDialog(this);
			if (queryString!=null){
				dialog.hInitFromQueryString(queryString);
			}
			return dialog;
		} else {
			IWADialog dialog=null;
			String IdInstance=null;
			agent=fAgent;
			hier=null;
			// '/i/ID/@x' switches to the root agent of instance ID; the rest must begin with '/@'
			// and is parsed below as an absolute path.
			if (urlRestant.startsWith("/i")){
				String tmp=urlRestant.substring("/i".length()+1);
				int pos=tmp.indexOf('/');
				if (pos<0) {throw HLogMgr.hNewException("L'url d'acces '"+pUrl+"' semble mal form\u00e9e.");}
				IdInstance=tmp.substring(0, pos);
				IWInstFormation instance=hGetUnivers().hGetInstancesMgr().hGetInstanceById(IdInstance);
				if (instance==null){
					throw HLogMgr.hNewException("L'instance d'ID '"+IdInstance+"' d\u00e9finie dans l'url '"+pUrl+"' n'existe pas.");
				}
				agent=instance.hGetAgentRoot();
				tmp=tmp.substring(pos);
				if (!tmp.startsWith("/@")) {throw HLogMgr.hNewException("L'url d'acces '"+pUrl+"' semble mal form\u00e9e. Un agent principal '/@xxx' doit \u00eatre d\u00e9clar\u00e9 apr\u00e8s la sp\u00e9cification d'un instance.");}
				urlRestant=tmp;
			}
			// Sets the starting hier: '/@' starts empty, '//' keeps this hier, '...' climbs, '@'
			// and '.@/' add the current agent, anything else keeps this hier. Each branch makes a
			// new list, so this dialog's hier is not changed.
			if (urlRestant.startsWith("/@")){
				hier=new ArrayList();
				urlRestant=urlRestant.substring(1);
			} else if (urlRestant.startsWith("//")){
				hier=new ArrayList(hGetHier());
				urlRestant=urlRestant.substring(1);
			} else if (urlRestant.startsWith("...")) {
				hier=new ArrayList(hGetHier());
				// Each '...' and its separator (4 chars) pops the last ancestor into agent.
				// Example: hier [A,B], agent C, url '.../.../@x' leaves agent A, an empty hier and
				// url '@x'.
				do{
					if (hier.size()>0) {agent=(IWAgent)hier.remove(hier.size()-1);}
					if (urlRestant.length()>3) {
						urlRestant=urlRestant.substring(4);
					} else { 
						urlRestant="";
					}
					
				} while (urlRestant.startsWith("..."));
				// A remaining '@' ref names a child of the agent reached, so that agent becomes
				// the last ancestor again; in the example hier becomes [A].
				if (urlRestant.startsWith("@")){
					hier.add(agent);
				}
			} else if (urlRestant.startsWith("@")) {
				hier=new ArrayList(hGetHier());
				hier.add(hGetAgent());
			} else if (urlRestant.startsWith(".@/")) {
				hier=new ArrayList(hGetHier());
				hier.add(hGetAgent());				
				urlRestant=urlRestant.substring(3);
			} else {
				hier=new ArrayList(hGetHier());
			}
			// Each '/@' splits off a ref; the agent it reaches joins hier and is the base for the
			// next. For '@a/@b' from agent C, a is resolved from C and added, then '@b' is
			// resolved from a.
			int pos3=urlRestant.indexOf("/@");
			while (pos3>=0){
				String chem=urlRestant.substring(0, pos3);
				urlRestant=urlRestant.substring(pos3+1);
				agent=agent.hGetAgentParRef(chem);
				hier.add(agent);
				pos3=urlRestant.indexOf("/@");
			}
			// The last ref gives the target; the new dialog shares this context, links back to
			// this dialog and takes the hier built above.
			agent=agent.hGetAgentParRef(urlRestant);
			if (agent!=null) {
				dialog=agent.hNewDialog();
				dialog.hSetContext(hGetContext());
				dialog.hSetDialogPrec(this);
				dialog.hSetHier(hier);
				if (queryString!=null){
					dialog.hInitFromQueryString(queryString);
				}
			}
			return dialog;
		}
	}
	
	/**
	 * Resolves a url to an agent without creating a dialog or changing any hier; service urls are
	 * rejected and the query string is ignored.
	 */
	public final IWAgent hGoToAgent(String pUrl) throws Exception{
		String urlRestant=pUrl;
		int pos1=urlRestant.indexOf('?');
		if (pos1 >=0) {
			urlRestant = urlRestant.substring(0, pos1);
		}
		if (urlRestant.startsWith("/u")) {
			throw HLogMgr.hNewException("L'url '"+pUrl+"' npointe sur un service, non sur un agent.");			
		} else if (urlRestant.startsWith("/s")) {
			throw HLogMgr.hNewException("L'url '"+pUrl+"' npointe sur un service, non sur un agent.");			
		} else if (urlRestant.startsWith("/p")) {
			throw HLogMgr.hNewException("L'url '"+pUrl+"' npointe sur un service, non sur un agent.");			
		} else {	
			IWAgent agentBase=null;
			String IdInstance=null;
			agentBase=fAgent;
			if (urlRestant.startsWith("/i")){
				String tmp=urlRestant.substring("/i".length()+1);
				int pos=tmp.indexOf('/');
				if (pos<0) {throw HLogMgr.hNewException("L'url d'acces '"+pUrl+"' semble mal form\u00e9e.");}
				IdInstance=tmp.substring(0, pos);
				IWInstFormation instance=hGetUnivers().hGetInstancesMgr().hGetInstanceById(IdInstance);
				if (instance==null){
					throw HLogMgr.hNewException("L'instance d'ID '"+IdInstance+"' d\u00e9finie dans l'url '"+pUrl+"' n'existe pas.");
				}
				agentBase=instance.hGetAgentRoot();
				tmp=tmp.substring(pos);
				if (!tmp.startsWith("/@")) {throw HLogMgr.hNewException("L'url d'acces '"+pUrl+"' semble mal form\u00e9e. Un agent principal '/@xxx' doit \u00eatre d\u00e9clar\u00e9 apr\u00e8s la sp\u00e9cification d'un instance.");}
				urlRestant=tmp;
			}
			// When an '@' sits past the start, only the last ref is resolved from the base agent,
			// keeping a doubled '@@' before it: '/@a/@b' gives '@b'.
			int pos3=urlRestant.lastIndexOf('@');
			if (pos3>1) {
				if (urlRestant.charAt(pos3-1)=='@'){
					pos3--;
				}
				
				urlRestant=urlRestant.substring(pos3);
			} else if (urlRestant.startsWith("//")){
				urlRestant=urlRestant.substring(1);
			} else if (urlRestant.startsWith("...")) {
				// Counts one ancestor back per '...' without changing hier: with hier [A,B],
				// '.../.../x' ends at i=0 and resolves x from A. An empty hier leaves the base on
				// the current agent.
				int i=hGetHier().size();
				do{
					if (i>0) {i--;}
					if (urlRestant.length()>3) {
						urlRestant=urlRestant.substring(4);
					} else { 
						urlRestant="";
					}
					
				} while (urlRestant.startsWith("..."));
				if (i<hGetHier().size()){
					agentBase=(IWAgent)hGetHier().get(i);
				}
			} else if (urlRestant.startsWith(".@/")) {
				urlRestant=urlRestant.substring(3);
			}
			return agentBase.hGetAgentParRef(urlRestant);
		}
	}

	/**
	 * Errors are published to the log and give null instead of being thrown.
	 */
	public final IHDialog hGoToNext() {
		IHDialog dialog=null;
		try {
			dialog=wGoToNext();
		} catch (Exception ex) {
			HLogMgr.hPublishException(ex);
		}
		return dialog;
	}
	
	/**
	 * Copies the previous dialog's hier so later changes to either list stay apart; a previous
	 * dialog that is not an agent dialog gives an empty hier.
	 */
	public void hInitFromDialogPrec(IHDialog pDialog) {
		hSetDialogPrec(pDialog);
		hSetContext(pDialog.hGetContext());
		if (pDialog instanceof IWADialog) {
			hSetHier(new ArrayList(((IWADialog)pDialog).hGetHier()));
		} else {
			hSetHier(new ArrayList());
		}
	}
	

	/**
	 * Only the first value of 'cdaction' and 'param' is used; the whole map then goes to the
	 * subclass initializer, if any.
	 */
	public final void hInitFromQueryString(String pQueryString) throws Exception{
		//On met d'abord à jour les paramètres standards.
		Map params=HParamsQueryString.hParseQueryString(pQueryString);
		String[] valeurs;
		valeurs=(String[])params.get("cdaction");
		if (valeurs!=null) {
			hSetCdAction(valeurs[0]);
		}
		valeurs=(String[])params.get("param");
		if (valeurs!=null) {
			hSetParam(valeurs[0]);
		}
		IHInitParamsQS initP=(IHInitParamsQS)hGetParamsInitializer(IHInitParamsQS.class);
		if (initP!=null) initP.hInitFromMap(this, params);
	}

	/**
	 * An empty code counts as none, so hGetCdAction falls back to the default.
	 */
	public final void hSetCdAction(String pCdAction) {
		if (pCdAction!=null && pCdAction.length()>0){
			fCdAction=pCdAction;
		} else {
			fCdAction=null;
		}
	}

	/**
	 * Null resets the context to this dialog.
	 */
	public void hSetContext(IHContext pContext) {
		fContext=pContext;
		if (fContext==null) {
			fContext=this;
		}
	}

	public final void hSetDialogPrec(IHDialog pIDialogPrec) {fDialogPrec = pIDialogPrec;}
	public final void hSetHier(List pHier) {fHier = pHier;}
	public final void hSetLangue(String lang) {
	}
	public final void hSetParam(String pParam) {fParam1=pParam;}

	/**
	 * Writes '/' and the path of each ancestor, then of this agent, then any subclass parameters:
	 * hier [A,B] on C gives '/pA/pB/pC' with pX each agent's path. fHier must be set.
	 */
	public final void hWriteUrlInInstance(Writer pOut) throws Exception{
		int i=0;
		for (i=0; i<fHier.size();i++){
			pOut.write('/');
			pOut.write(((IWAgent)fHier.get(i)).hGetAgentPath());
		}
		pOut.write('/');
		pOut.write(fAgent.hGetAgentPath());
		wWriteUrlParam(pOut);
	}
	/**
	 * Borrows a pooled writer and gives it back in finally, even when writing fails; the url is
	 * copied out of its buffer before that.
	 */
	public final String hGetUrlInInstance() throws Exception {
		StringWriter strOut = HPoolBuffer.get().hGetStringWriter();
		StringBuffer buf = null;
		try {
			hWriteUrlInInstance(strOut);
			buf = strOut.getBuffer();
            String url = buf.substring(0);
            return url;
		} finally {
            HPoolBuffer.get().hFreeStringWriter(strOut);
            strOut = null;
        }
	}
	public final String hGetUrlInUnivers() throws Exception {
		StringWriter strOut = HPoolBuffer.get().hGetStringWriter();
		StringBuffer buf = null;
		try {
			hWriteUrlInUnivers(strOut);
			buf = strOut.getBuffer();
            String url = buf.substring(0);
            return url;
		} finally {
            HPoolBuffer.get().hFreeStringWriter(strOut);
            strOut = null;
        }
	}
	/**
	 * The instance url prefixed with '/i/' and the instance ID, the form hGoTo resolves through
	 * its '/i' branch.
	 */
	public final void hWriteUrlInUnivers(Writer pOut) throws Exception {
		int i;
		pOut.write("/i");
		pOut.write('/');
		pOut.write(hGetInstance().hGetID());
		for (i=0; i<fHier.size();i++){
			pOut.write('/');
			pOut.write(((IWAgent)fHier.get(i)).hGetAgentPath());
		}
		pOut.write('/');
		pOut.write(fAgent.hGetAgentPath());
		wWriteUrlParam(pOut);
	}
	
	/**
	 * Pseudo-XML for logs: one open 'hier' element per ancestor, then as many closing tags.
	 */
	public String toString() {
		StringBuffer chaine= new StringBuffer(256);
		chaine.append("<dialogue cdAction=\"");
		chaine.append(hGetCdAction());
		chaine.append("\" param=\"");
		chaine.append(fParam1);
		chaine.append("\" classe=\"");
		chaine.append(getClass().getName());
		chaine.append("\">");
		chaine.append(fAgent);
		if (fHier!=null){
			int i;
			for (i=0; i<fHier.size();i++){
				chaine.append("<hier agent=\"");
				chaine.append(((IWAgent)fHier.get(i)).hGetAgentPath());
				chaine.append("\">");
			}
			for (i=0; i<fHier.size();i++){
				chaine.append("</hier>");
			}
		}
		chaine.append("</dialogue>");
		return chaine.toString();
	}
	/**
	 * Stays on this dialog while its agent reports itself active for it, else moves on as GoToNext
	 * does.
	 */
	protected IHDialog wGetNext() throws Exception {
		IHDialog dialog=null;
		if (fAgent.hIsActif(this)) {
			dialog=this;
		} else {
			dialog=wGoToNext();
		}
		return dialog;
	}

	/**
	 * Same as wGetNext, moving back instead.
	 */
	protected IHDialog wGetPrec() throws Exception {
		IHDialog dialog=null;
		if (fAgent.hIsActif(this)) {
			dialog=this;
		} else {
			dialog=wGoToPrec();
		}
		return dialog;
	}

	/**
	 * fParam1 holds the url; an unresolved agent is an error here, unlike hGoTo's null.
	 */
	protected IHDialog wGoTo() throws Exception {
		IHDialog dialog=hGoTo(fParam1);
		if (dialog==null) {
			throw HLogMgr.hNewException("L'url '"+fParam1+"' ne correspond \u00e0 aucun agent dans le contexte du dialogue " + this);
		}
		return dialog;
	}

	/**
	 * Builds a dialog for the last ancestor from this one and removes from its hier the entry at
	 * this dialog's last hier index, the place that ancestor holds; the GetNext code then lets it
	 * stay or move on. With no ancestor it goes to wRetourAccueil, which throws unless overridden.
	 */
	protected IHDialog wGoToNext() throws Exception {
		IHDialog dialog;
		if (fHier.size()>0){
			dialog=((IWAgent)fHier.get(fHier.size()-1)).hNewDialog(this);
			((IWADialog)dialog).hGetHier().remove(fHier.size()-1);
			dialog.hSetCdAction("GetNext");
		} else {
			dialog=wRetourAccueil();		
		}
		return dialog;
	}
	/**
	 * Mirror of wGoToNext, using the GetPrec code.
	 */
	protected IHDialog wGoToPrec() throws Exception {
		IHDialog dialog;
		if (fHier.size()>0){
			dialog=((IWAgent)fHier.get(fHier.size()-1)).hNewDialog(this);
			((IWADialog)dialog).hGetHier().remove(fHier.size()-1);
			dialog.hSetCdAction("GetPrec");
		} else {
			dialog=wRetourAccueil();		
		}
		return dialog;
	}
	
	/**
	 * Hands over to a quit dialog built from this one.
	 */
	protected IHDialog wQuit() throws Exception{
		IWADialog dialog;
		dialog=new HDialogQuitter(this);
		dialog.hSetCdAction("Quit");
		return dialog;
	}
	/**
	 * No home service here, so returning home fails.
	 */
	protected IHDialog wRetourAccueil() throws Exception {
		throw HLogMgr.hNewException("L'univers '"+hGetCdUnivers()+"' ne déclare pas de service d'accueil vers lequel retourner depuis le dialogue "+this);
	}

	/**
	 * Hook for extra url parameters; the base writes nothing and returns false.
	 */
	protected boolean wWriteUrlParam(Writer pOut) throws Exception{
		return false;
	}

	/**
	 * Maps the action code to a navigation step; a null or unknown code keeps this dialog, which
	 * hExecute then post-processes.
	 */
	protected IHDialog xExecute() throws Exception {
		IHDialog dialog=this;
		String cdAction=hGetCdAction();
		if ("GoToNext".equals(cdAction)) {
			dialog=wGoToNext();
		} else if ("GetNext".equals(cdAction)) {
			dialog=wGetNext();
		} else if ("GoToPrec".equals(cdAction)) {
			dialog=wGoToPrec();
		} else if ("GetPrec".equals(cdAction)) {
			dialog=wGetPrec();
		} else if ("GoTo".equals(cdAction)) {
			dialog=wGoTo();
		} else if ("Quit".equals(cdAction)) {
			dialog=wQuit();
		} else if ("RetourAccueil".equals(cdAction)){
			dialog=wRetourAccueil();
		}
		return dialog;
	}

	protected IHDialog xPostExecute() throws Exception {return this;}

	protected IHDialog xRetourUser() throws Exception {return this;}

	/**
	 * @see com.velvevo.m.co.context.IHContext#hGetContext()
	 */
	public IHContext hGetContext() {
		return fContext;
	}

	public Object hGet(String pKey) {
		return null;
	}

	/**
	 * Context variables, created on the first non-null set.
	 */
	protected Map fVars=null;
	/**
	 * Execution stack, created on the first push; pop and get rely on an earlier push.
	 */
	protected List fExecStack=null;

	public Object hGetVar(String pName) {return fVars!=null ? fVars.get(pName) : null;}
	/**
	 * A null value removes the variable instead of storing it.
	 */
	public void hSetVar(String pName, Object pValue) {
		if (pValue==null) {
			if (fVars!=null) fVars.remove(pName);
		} else {
			if (fVars==null) fVars=new HashMap();
			fVars.put(pName, pValue);
		}
	}
	public void hExecStackPush(Object pObject) {
		if (fExecStack==null) fExecStack=new ArrayList();
		fExecStack.add(pObject);
	}
	public void hExecStackPop() {fExecStack.remove(fExecStack.size()-1);}
	public Object hExecStackGet(int pIndex) {return fExecStack.get(pIndex);}
	public int hExecStackSize() {return fExecStack!=null ? fExecStack.size() : 0;}
	/** Page résultat du dialogue : aucune par défaut, les dialogues qui en ont une la redéfinissent. */
	public Object hGetPageResultat() {return null;}
	/** Lecteur de la requête http : l'initialiseur de paramètres du dialogue pour ce type. */
	public Object getParamsInitializer(IExecFrame pExecFrame) {return hGetParamsInitializer(IReaderHttpRequest.class);}
	/** Résultat du dialogue : par défaut sa page résultat. */
	public Object getDialogResult(IExecFrame pExecFrame) {return hGetPageResultat();}
}
