/*
 * Fixed XML data held as a DOM node rather than as text. Reads return the node itself or its
 * serialization through HDonneeUtils, and computing it returns the same instance. The node is
 * filled from a SAX extract, which is turned into a DOM document, or directly through wSetNode;
 * the string and reference setters leave it unchanged. It is never a resource reference, and its
 * mime defaults to text/xml.
 */
package com.velvevo.m.co.donnee;

import com.velvevo.m.co.composant.IHComposantType;
import com.velvevo.m.co.composant.IWComposant;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.co.service.IWService;
import com.velvevo.src.ISrcNode;
import com.velvevo.xsldom.xpath.XPathContext;

import eu.velvevo.fw.util.xml.FragmentSaxHandlerBase;

import java.io.Writer;

import org.w3c.dom.Node;

public class WDonneeNodeFix implements IAgentData, IServiceData, IComputedData,Cloneable {
	/**
	 * Starts as IData.NULL_NODE rather than null, so reads made before any value is set still get
	 * a node.
	 */
	protected Node fNode = IData.NULL_NODE;
    /**
     * wSetMime restores this default when it is given null.
     */
    protected String fMime = "text/xml";
    
    /**
     * Aucune initialisation liée au composant : retourne cette donnée.
     */
    public final IAgentData wSetComposant(IWComposant pComposant, XPathContext pContext) throws Exception {
    	return this;
    }     
	 public final IComputedData compute(IHDialog pDialog, Object pDefinition, Object pArguments, boolean pAsDom) throws Exception {
		return this;	 
	}

	 /**
	  * Une donnée fixe est son propre résultat de calcul.
	  */
	public final int getLevel()    	{ return 1;}
    public final String getString(IHDialog pDialog, Object pDefinition, Object pArguments) throws Exception {
   	 	// The string is produced by serializing the node on each call and is not cached.
   	 	return HDonneeUtils.hGetStringFromNode(this);
    }
	public Node getNode(IHDialog pDialog, Object pDefinition, Object pArguments) throws Exception {
    	return fNode;
	}
	public final String getUrlRes(IHDialog pDialog, Object pDefinition, Object pArguments) throws Exception {
   		throw new Exception("Cette donnée n'est pas une ressource statique.");
	}
	public final boolean isResRef(IHDialog pDialog, Object pDefinition, Object pArguments) throws Exception {
		return false;
	}
	public final String getMime(IHDialog pDialog, Object pDefinition, Object pArguments) throws Exception {
		 return ((fMime == null) ? "text/plain" : fMime);
	 }
	public final void writeValue(Writer pWriter, IHDialog pDialog, Object pDefinition, Object pArguments) throws Exception {
   	    // Writes the serialized node, so the output matches what getString returns.
   	    HDonneeUtils.hWriteFromNode(this, pWriter);
     }
	
    
    // Renvoie le toString de cette classe
    public final String toString(){
    	String lString="";
    	lString += "<donnee type=\"" + this.getClass().getName().substring(this.getClass().getName().lastIndexOf(".")+1) + "\">";
    	if (fNode != null) {
    		try {
				// A serialization error is swallowed so that toString never throws; in that case
				// the contenu element is left out.
				lString += "<contenu>"+HDonneeUtils.hGetStringFromNode(fNode)+"</contenu>";
			} catch (Exception e) {
			}
    	}
    	if (fMime != null) lString += "<mime>" + fMime + "</mime>";
    	lString += "</donnee>";
    	return lString;
    }
    
    
	public final void wSetValueParRef(IHComposantType pComposantType, ISrcNode pSource) throws Exception {
		// rien
	}
	/**
	 * The extract's XMLReader is handed to an XSaxHandlerToDom, and the document it yields
	 * replaces the node. Unlike WDonneeNull, it returns true after taking the value.
	 */
	public final boolean wSetValueParSaxHandler(IHComposantType pComposantType, FragmentSaxHandlerBase pExtraitSax, IHContextDonnee pContextDonnee) throws Exception {
		XSaxHandlerToDom lTrans = new XSaxHandlerToDom(); 
		lTrans.hSetXmlReader(pExtraitSax.getXMLReader());
		fNode = lTrans.hGetDocument();
		return true;
	}
	public final void wSetValueParRef(IWService pService, ISrcNode pSource) throws Exception {
		// rien
	}
	public final boolean wSetValueParSaxHandler(IWService pService, FragmentSaxHandlerBase pExtraitSax, ISrcNode pSource) throws Exception {
		XSaxHandlerToDom lTrans = new XSaxHandlerToDom(); 
		lTrans.hSetXmlReader(pExtraitSax.getXMLReader());
		fNode = lTrans.hGetDocument();
		return true;
	}
	public void wSetMime(String pMime) {
	    // Null resets the mime to text/xml, so fMime is never set to null here.
	    fMime = (pMime == null) ? "text/xml" : pMime.intern();
	}
	/**
	 * String values are ignored, so the content can only come from a SAX extract or from wSetNode.
	 */
	public void wSetValue(IHComposantType pComposantType, String pValue, IHContextDonnee pContextDonnee) throws Exception {
		// rien
	}
	public final void wSetValue(IWService pService, String pValue, ISrcNode pSource) throws Exception {
		// rien
	}
	/**
	 * Stores the given node reference, so later changes made to that node show in this data.
	 */
	public void wSetNode(IHComposantType pComposantType, Node pDOMValue, IHContextDonnee pContextDonnee) throws Exception {
		fNode = pDOMValue;
		
	}
	
	public String getUrlRes() throws Exception {
		throw new Exception("Cette donnée n'est pas une ressource statique.");
	}
	public String getString() throws Exception {
		return HDonneeUtils.hGetStringFromNode(this);
	}
	public Node getNode() throws Exception {
		return fNode;
	}
	public boolean isResRef() throws Exception {
		return false;
	}
	public String getMime() throws Exception {
		return fMime;
	}
	public void writeValue(Writer pWriter) throws Exception {
		HDonneeUtils.hWriteFromNode(this, pWriter);
	}
}
