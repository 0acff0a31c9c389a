/*
 * Holds the setup of one component class, known by its code: the Class objects for its agent,
 * component, component type, dialog and loader, a map from state to result page, a map of free
 * parameters, and its associated classes. Each class setter loads the named class with
 * Class.forName and builds one instance to check that it implements the expected interface. Only
 * then does it store the Class. The URN starts as "/" plus the code, and
 * wSetClasseComposantHebergeur rebuilds it under a host class.
 */
package com.velvevo.m.co.classecomp;

import com.velvevo.m.co.agent.IWADialog;
import com.velvevo.m.co.agent.IWAgent;
import com.velvevo.m.co.composant.IHComposantTypeLoader;
import com.velvevo.m.co.composant.IHComposantType;
import com.velvevo.m.co.composant.IWComposant;

import eu.velvevo.fw.log.LogMgr;

import java.util.HashMap;

public class HClasseComposant implements IWClasseComposant, Cloneable{
	
	
	/**
	 * Interned by wSetCode; the URN is built from it.
	 */
	protected String fCode = null;
	
	/**
	 * Path of codes from the outermost host down to this class. For example, a class "b" hosted
	 * under URN "/a" gets "/a/b".
	 */
	protected String fUrn = null;

	
	protected Class fAgentClasse = null;
	
	protected Class fCompTypeClasse = null;
	
	protected Class fComposantClasse = null;
	
	protected Class fDialogueClasse = null;
	
	protected Class fLoaderClasse = null;	
	
	/**
	 * Maps a state name to its result page; created by the first wAddPageResultat, so it stays
	 * null if none is added.
	 */
	protected HashMap fResultats = null;
	
	protected HashMap fParams = null;
	
	/**
	 * Associated classes in the order they were added; each addition grows the array by one slot.
	 */
	protected IWClasseComposant[] fClasseCompAssocs = null;
	
    private static final long serialVersionUID = -3465402072062661840L;

	
	public HClasseComposant(String pCode){
		wSetCode(pCode);
		// Initial URN for a top-level class: code "x" gives "/x". A null code has already failed
		// in wSetCode through intern.
		fUrn = "/"+pCode;
	}
	
	public Class hGetAgentClasse(){return this.fAgentClasse;}
	
	public IWClasseComposant hGetClasseCompAssoc(String pCode){
		// Scans from the last element, so when two associated classes share a code the one added
		// last is returned; null when nothing matches or nothing was added.
		if(this.fClasseCompAssocs  != null) for(int i=this.fClasseCompAssocs.length-1;i>=0;i--) if(this.fClasseCompAssocs[i].hGetCode().equals(pCode)) return this.fClasseCompAssocs[i];
		return null;
	}
	
	public String hGetCode(){return this.fCode;}
	
	public Class hGetComposantClasse(){return this.fComposantClasse;}
	

	public Class hGetCompTypeClasse() {
        return fCompTypeClasse;
    }

	public Class hGetDialogClasse() {
        return fDialogueClasse;
    }
	
	public Class hGetLoaderClasse(){return this.fLoaderClasse;}
	
	public final String hGetPageResultat(String pState){
		// With no mapping the state name itself comes back: state "ok" with no entry returns "ok".
		if(this.fResultats== null) return pState;
		String lRenvoi = (String)this.fResultats.get(pState);
		return (lRenvoi == null)? pState : lRenvoi;
	}
	
	public Object hGetParam(String pParamName){return (this.fParams== null)? null : this.fParams.get(pParamName);}
	
	public final String hGetUrn(){return this.fUrn;}
	
	/**
	 * Each call copies into a new array one element longer, so it costs linear time; duplicates
	 * are not checked.
	 */
	public void wAddClasseCompAssoc(IWClasseComposant pClasseComp){
		if(this.fClasseCompAssocs == null){
			this.fClasseCompAssocs = new IWClasseComposant[]{pClasseComp};
		}else{
			IWClasseComposant[] lNewRunners = new IWClasseComposant[this.fClasseCompAssocs.length+1];
			System.arraycopy(this.fClasseCompAssocs, 0, lNewRunners, 0, this.fClasseCompAssocs.length);
			lNewRunners[this.fClasseCompAssocs.length] = pClasseComp;
			this.fClasseCompAssocs = lNewRunners;
		}
	}
	
	public void wAddPageResultat(String pState, Object pPage){
		if(this.fResultats == null) this.fResultats = new HashMap();
		this.fResultats.put(pState, pPage);
	}
	
	public void wAddParam(String pKey, Object pValue){
		if(this.fParams== null) this.fParams = new HashMap();
		this.fParams.put(pKey, pValue);
	}
	
	/**
	 * A failed load is rethrown with a message added by LogMgr.addMessage. newInstance needs an
	 * accessible no-argument constructor and runs it once only for the type check, after which the
	 * instance is dropped. fAgentClasse changes only when every step succeeds.
	 */
	public void wSetAgentClasse(String pNomClasse)throws Exception{
		Object lObject = null;
		Class lClasse = null;
		try{lClasse = Class.forName(pNomClasse);}
		catch(Exception ex){throw (Exception)LogMgr.addMessage(ex, "La classe Agent '"+pNomClasse+"' d\u00e9finie dans la classe de composant '"+this.fCode+"'  n'existe pas.");}
		// Exceptions from newInstance itself pass up without the added message.
		lObject = lClasse.newInstance();
		if(!(lObject instanceof IWAgent)) throw LogMgr.newException("La classe "+pNomClasse+" d\u00e9finie dans la classe de composant '"+this.fCode+"' n'est pas de type agent.");
		this.fAgentClasse = lClasse;
	}
	
    public void wSetClasseComposantHebergeur(IWClasseComposant pClasseHebergeuse){
        // Copies the host's URN at call time, so it must run after the host's URN is final. Host
        // "/a" with code "b" gives "/a/b".
        this.fUrn = pClasseHebergeuse.hGetUrn()+"/"+this.fCode;
    }

	/**
	 * Interning makes equal codes share one String instance; a null code throws
	 * NullPointerException.
	 */
	public void wSetCode(String pCode){this.fCode = pCode.intern();}
	
	/**
	 * Same load, instantiate and check steps as wSetAgentClasse, here requiring IWComposant.
	 */
	public void wSetComposantClasse(String pNomClasse)throws Exception{
		Object lObject = null;
		Class lClasse = null;
		try{lClasse = Class.forName(pNomClasse);}
		catch(Exception ex){throw (Exception)LogMgr.addMessage(ex, "La classe Composant '"+pNomClasse+"' d\u00e9finie dans la classe de composant '"+this.fCode+"'  n'existe pas.");}
		lObject = lClasse.newInstance();
		if(!(lObject instanceof IWComposant)) throw LogMgr.newException("La classe "+pNomClasse+" d\u00e9finie dans la classe de composant '"+this.fCode+"' n'est pas de type Composant.");
		this.fComposantClasse = lClasse;
	}
	
	/**
	 * Same steps, requiring IHComposantType.
	 */
	public void wSetCompTypeClasse(String pNomClasse)throws Exception {
		Object lObject = null;
		Class lClasse = null;

		try {
			lClasse = Class.forName(pNomClasse);
		} catch (Exception ex) {
			throw (Exception) LogMgr.addMessage(ex,
					"La classe Composant Type '" + pNomClasse
							+ "' d\u00e9finie dans la classe de composant '"
							+ this.fCode + "'  n'existe pas.");
		}
		lObject = lClasse.newInstance();
		if (!(lObject instanceof IHComposantType))
			throw LogMgr.newException("La classe " + pNomClasse
					+ " d\u00e9finie dans la classe de composant '" + this.fCode
					+ "'  n'est pas de type Composant Type.");
        this.fCompTypeClasse = lClasse;
	}

	/**
	 * Same steps, requiring IWADialog.
	 */
	public void wSetDialogClasse(String pNomClasse)throws Exception{
		Object lObject = null;
		Class lClasse = null;
		try{lClasse = Class.forName(pNomClasse);}
		catch(Exception ex){throw (Exception)LogMgr.addMessage(ex, "La classe Dialogue '"+pNomClasse+"' d\u00e9finie dans la classe de composant '"+this.fCode+"' n'existe pas.");}
		lObject = lClasse.newInstance();
		if(!(lObject instanceof IWADialog)) throw LogMgr.newException("La classe "+pNomClasse+" d\u00e9finie dans la classe de composant '"+this.fCode+"'  n'est pas de type Dialogue.");
		this.fDialogueClasse = lClasse;
	}
	
	/**
	 * Same steps, requiring IHComposantTypeLoader.
	 */
	public void wSetLoaderClasse(String pNomClasse)throws Exception{
		Object lObject = null;
		Class lClasse = null;
		try{lClasse = Class.forName(pNomClasse);}
		catch(Exception ex){throw (Exception)LogMgr.addMessage(ex, "La classe Lecteur '"+pNomClasse+"' d\u00e9finie dans la classe de composant '"+this.fCode+"' n'existe pas.");}
		lObject = lClasse.newInstance();
		if(!(lObject instanceof IHComposantTypeLoader)) throw LogMgr.newException("La classe "+pNomClasse+" d\u00e9finie dans la classe de composant '"+this.fCode+"' n'est pas de type Lecteur.");
		this.fLoaderClasse = lClasse;
	}
}
