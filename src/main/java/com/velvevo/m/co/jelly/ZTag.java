/*
 * Base class for the Jelly tags that gives them a shared way to reach the current dialog, agent
 * and service. These are stored in the Jelly context as "vDialog", "vAgent" and "vService". Each
 * wGetRef method turns an argument into an object: it may be the object itself, a wrapper around
 * it, or a string path resolved against the context object. The Default variants fall back to the
 * context object when that gives null. doTag runs the subclass's xDoTag and rethrows other
 * failures as JellyTagException.
 */
package com.velvevo.m.co.jelly;

import com.velvevo.m.co.agent.IWADialog;
import com.velvevo.m.co.agent.IWAgent;
import com.velvevo.m.co.agent.IWAgentAvecResultat;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.co.service.IWSDialog;
import com.velvevo.m.co.service.IWService;
import com.velvevo.s.fw.log.HLogMgr;

import org.apache.commons.jelly.JellyTagException;
import org.apache.commons.jelly.MissingAttributeException;
import org.apache.commons.jelly.TagSupport;
import org.apache.commons.jelly.XMLOutput;

public abstract class ZTag extends TagSupport{
	
	public IHDialog wGetRefDialog(Object pRefDialog) throws Exception{
		IHDialog vDialZBD = null;
		if (pRefDialog==null) return vDialZBD;
		// A string is a path passed to the context dialog's hGoTo. An argument of any other type
		// gives null.
		if (pRefDialog instanceof IHDialog) vDialZBD = (IHDialog)pRefDialog;
		else	if (pRefDialog instanceof String) vDialZBD = wGetDialogFromCtx().hGoTo((String)pRefDialog);
		return vDialZBD;
	}

	public IHDialog wGetRefDialogDefault(Object pRefDialog) throws Exception{
		IHDialog vDialZBD = wGetRefDialog(pRefDialog);
		if (vDialZBD==null) vDialZBD = wGetDialogFromCtx();
		return vDialZBD;
	}

	public IWAgent wGetRefAgent(Object pRefDialog) throws Exception{
		IWAgent vAgent = null;
		if (pRefDialog==null) return vAgent;
		if (pRefDialog instanceof IWADialog) vAgent = ((IWADialog)pRefDialog).hGetAgent();
		else	if (pRefDialog instanceof IWAgent) vAgent = (IWAgent)pRefDialog;
		else if (pRefDialog instanceof String) {
			vAgent = wGetAgentFromCtx();
			if (vAgent != null) vAgent = vAgent.hGetAgentParRef((String)pRefDialog);
		}
		return vAgent;
	}

	public IWAgent wGetRefAgentDefault(Object pRefDialog) throws Exception{
		IWAgent vAgent = wGetRefAgent(pRefDialog);
		if (vAgent==null) vAgent = wGetAgentFromCtx();
		return vAgent;
	}

	public IWService wGetRefService(Object pRefService) throws Exception{
		IWService vService = null;
		if (pRefService==null) return vService;
		if (pRefService instanceof IWService) vService = (IWService)pRefService;
		else	if (pRefService instanceof IWSDialog) vService = ((IWSDialog)pRefService).hGetService();
		else	if (pRefService instanceof String) {
			IHDialog vDial = wGetDialogFromCtx().hGoTo((String)pRefService);
			// A string path is kept only when the dialog it reaches also implements IWSDialog.
			// Otherwise the result stays null.
			if (vDial!=null && vDial instanceof IWSDialog) vService = ((IWSDialog)vDial).hGetService();
		}
		return vService;
	}

	public IWService wGetRefServiceDefault(Object pRefService) throws Exception{
		IWService vService = wGetRefService(pRefService);
		if (vService==null) vService = wGetServiceFromCtx();
		return vService;
	}

	public IHDialog wGetDialogFromCtx() throws Exception{
		return (IHDialog) getContext().getVariable("vDialog");
	}

	public IWAgent wGetAgentFromCtx() throws Exception{
		return (IWAgent) getContext().getVariable("vAgent");
	}

	public IWAgentAvecResultat wGetAgentAvecResultat(IWAgent pAgent){
		IWAgent vAgent = pAgent;
		while (vAgent!=null && !(vAgent instanceof IWAgentAvecResultat)) vAgent=vAgent.hGetAgentPere();
		return (IWAgentAvecResultat) vAgent;
	}

	public IWService wGetServiceFromCtx() throws Exception{
		return (IWService) getContext().getVariable("vService");
	}

	/**
	 * Execute la méthode xDoTag() en ajoutant une gestion des erreurs (en particulier ajout d'information sur la classe de la balise jelly)
	 */
	public void doTag(XMLOutput pParentOutput) throws MissingAttributeException, JellyTagException{
		try{
			xDoTag(pParentOutput);
		}catch (MissingAttributeException ex) {
			throw ex;
		}catch(JellyTagException ex){
			throw ex;
		}catch (Exception ex) {
			// Any other exception is wrapped with the failing tag's class name, and its text is
			// taken from HLogMgr.
			String vMsg = HLogMgr.hGetMessage(ex).hGetString();
			throw new JellyTagException("Echec à l'execution du tag Jelly :" + getClass().getName() + "\n" + vMsg, ex);
		}
	}

	/**
	 * Méthode à implémenter, utiliser par de la méthode doTag
	 */
	protected abstract void xDoTag(XMLOutput pParentOutput) throws Exception;

}
