/*
 * Null-object data that stands for an absent value: each read gives an empty string, an empty text
 * node, the mime text/plain and no written output, and it is never a resource reference. Computing
 * it returns the same instance. The value and reference setters throw, the SAX setters return
 * false and wSetMime ignores its argument. Deserialization is redirected to the shared IData.NULL
 * instance.
 */
package com.velvevo.m.co.donnee;

import com.velvevo.m.co.composant.IHComposantType;
import com.velvevo.m.co.composant.IWComposant;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.co.service.IWService;
import com.velvevo.s.co.source.IHSource;
import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.s.fw.util.xml.HExtraitSaxHandler;
import com.velvevo.xsldom.xalan.stree.TextImpl;

import java.io.ObjectStreamException;
import java.io.Writer;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class WDonneeNull implements IAgentData, IServiceData, IComputedData,Cloneable {  
    
	/**
	 * Any two WDonneeNull instances compare equal, so a comparison does not depend on which
	 * instance is held.
	 */
	public boolean equals(Object pObject)  { 
	      return (pObject instanceof WDonneeNull);
	}
	public final IComputedData compute(IHDialog pDialog, Object pDefinition, Object pArguments, boolean pAsDom) throws Exception {
		return this;	 
	}
	public final int getLevel()    	{ return 1;}  
	public final String getString(IHDialog pDialog, Object pDefinition, Object pArguments){
			return "";
	}
	public Node getNode(IHDialog pDialog, Object pDefinition, Object pArguments)throws Exception {
		// A new empty text node is created on each call, so each caller gets its own node object.
		return new TextImpl(null, "");
	}
	public final String getUrlRes(IHDialog pDialog, Object pDefinition, Object pArguments) throws Exception {
	   	// Getting a resource URL always throws, which matches isResRef returning false.
	   	throw new Exception("Cette donnée n'est pas une ressource statique.");
	}
	public final boolean isResRef(IHDialog pDialog, Object pDefinition, Object pArguments){
		return false;
	 }
	public final String getMime(IHDialog pDialog, Object pDefinition, Object pArguments) throws Exception {
		 return "text/plain";
	 }
	public final void writeValue(Writer pWriter, IHDialog pDialog, Object pDefinition, Object pArguments) throws Exception {
		 // rien
	 }

	/**
	* Conserve l'instance IData.NULL lors de la désérialisation.
	*/
	public final Object readResolve() throws ObjectStreamException { return IData.NULL;}  
	    
    /**
     * Aucune initialisation liée au composant : retourne cette donnée.
     */
    public final IAgentData wSetComposant(IWComposant pComposant, Element pAgentDef, IHSource pAgentPath) throws Exception {
    	return this;
    }     
    
	/**
	 * Returns false without reading the extract, so the data stays constant.
	 */
	public final boolean wSetValueParSaxHandler(IHComposantType pComposantType, HExtraitSaxHandler pExtraitSax, IHContextDonnee pContextDonnee) throws Exception {
		return false; // on garde les constantes
	}

	/**
	 * The reference, string and service setters all throw because an empty value has nothing to
	 * store, so callers must not try to fill a WDonneeNull.
	 */
	public final void wSetValueParRef(IHComposantType pComposantType, IHSource pSource) throws Exception {
		throw HLogMgr.hNewException("Méthode sans objet pour une donnée Null.");
	}

	public final boolean wSetValueParSaxHandler(IWService pService, HExtraitSaxHandler pExtraitSax, IHSource pSource) throws Exception {
		return false; // on garde les constantes
	}

	public final void wSetValueParRef(IWService pService, IHSource pSource) throws Exception {
		throw HLogMgr.hNewException("Méthode sans objet pour une donnée Null.");    	
	}

	/**
	 * The mime is fixed at text/plain, so the argument is ignored.
	 */
	public final void wSetMime(String pMime) {}

	public final void wSetValue(IHComposantType pComposantType, String pStringValue, IHContextDonnee pContextDonnee) throws Exception {
		throw HLogMgr.hNewException("Méthode sans objet pour une donnée Null.");    	
	}
	public final void wSetValue(IWService pService, String pStringValue, IHSource pSource) throws Exception {
		throw HLogMgr.hNewException("Méthode sans objet pour une donnée Null.");	 
	}

	public final String getMime() throws Exception {
		return "text/plain";
	}

	public final String getUrlRes() throws Exception {
		throw new Exception("Cette donnée n'est pas une ressource statique.");
	}

	public final String getString() throws Exception {
		return "";
	}

	public Node getNode() throws Exception {
		return new TextImpl(null, "");
		}

	public final boolean isResRef() throws Exception {
		return false;
	}

	public void writeValue(Writer pWriter) throws Exception {
		// rien !    	
	}
}
