package com.velvevo.m.co.donnee;

import com.velvevo.m.co.composant.IHComposantType;
import com.velvevo.m.co.composant.IWComposant;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.co.service.IWService;
import com.velvevo.s.co.source.IHSource;
import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.s.fw.util.mime.HMimeMgr;
import com.velvevo.s.fw.util.xml.HExtraitSaxHandler;
import com.velvevo.s.fw.utils.stream.HStream;

import java.io.Reader;
import java.io.Writer;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

 /**
  * Donnée fixe d'agent ou de service : un contenu constant (String, ou IHSource si le contenu est trop volumineux
  * pour être gardé en mémoire) et un type mime.
  */
 public class WDonneeFixe implements IAgentData, IServiceData, IComputedData,Cloneable {

	 /**
	  * Encoding par défaut des sources référencées lorsque le mime ne précise pas de charset.
	  */
	 static public String sEncodingFileRef = "UTF-8"; 

	 /**
	  * Si sCopyRef = true, le contenu d'une source référencée est lu et stocké via xSetStaticValue.
	  * Sinon la référence à la source est conservée.
	  */
	 static public boolean sCopyRef = false; 

	 /**
     * String,
     *      contenu stocké directement en mémoire.
     * IHSource,
     *      ressource contenant la valeur (contenu référencé ou trop volumineux, écrit dans l'espace de publications).
     */
	 protected Object fContent = ""; // le contenu du texte sera un String ou une IHSource
	 
     /**
      * Null means no mime was set. The dialog getMime then answers "text/plain", getMime() returns
      * null, and xGetEncoding falls back to sEncodingFileRef.
      */
     protected String fMime = null;
	    
     
     
     /**
      * Aucune initialisation liée au composant : retourne cette donnée.
      */
     public final IAgentData wSetComposant(IWComposant pComposant, Element pAgentDef, IHSource pAgentPath) throws Exception {
     	return this;
     }     
	 public final IComputedData compute(IHDialog pDialog, Object pDefinition, Object pArguments, boolean pAsDom) throws Exception {
		 return this;	 
	 }

	 /**
	  * Une donnée fixe est son propre résultat de calcul.
	  */
	 public final int getLevel()    	{ return 1;}
     /**
      * Any non-String content is taken to be an IHSource. It is read whole into memory, decoded
      * with the encoding derived from fMime, and its size is passed to the read.
      */
     public final String getString(IHDialog pDialog, Object pDefinition, Object pArguments) throws Exception {
	    	if (fContent.getClass() != String.class) {
	    		return HStream.hGetString(((IHSource)fContent).hGetReader(xGetEncoding()), ((IHSource)fContent).hGetSize());
	    	} else {
	    		return (String) fContent;
	    	}
	 }
	 public Node getNode(IHDialog pDialog, Object pDefinition, Object pArguments) throws Exception {
		 return HDonneeUtils.hGetNodeFromString(this, pDialog, pDefinition, pArguments);
	}
	 /**
	  * Only referenced content has a URI. Inline String content throws.
	  */
	 public final String getUrlRes(IHDialog pDialog, Object pDefinition, Object pArguments) throws Exception {
		if (fContent.getClass() != String.class) {
			return ((IHSource)fContent).hGetUri();
		} else {
			throw new Exception("Cette donnée n'est pas une ressource statique.");
		}
	 }
     public final boolean isResRef(IHDialog pDialog, Object pDefinition, Object pArguments) throws Exception {
		  return fContent.getClass() != String.class;
	 }
     public final String getMime(IHDialog pDialog, Object pDefinition, Object pArguments) throws Exception {
		  return ((fMime == null) ? "text/plain" : fMime);
	 }

	 /**
	  * Stocke un nouveau contenu constant.
	  */
	 public void wSetValue(IHComposantType pComposantType, String pStringValue, IHContextDonnee pContextDonnee) throws Exception {
     	// Goes through xSetStaticValue so that the size rule and any subclass substitution apply.
     	xSetStaticValue(pComposantType, pStringValue);
	 }
     public final void wSetValue(IWService pService, String pStringValue, IHSource pSource) throws Exception {
     	xSetStaticValue(pService, pStringValue);
	 }
     /**
      * Streams the source to the writer without loading it first. A null reader is reported with
      * the source's own description.
      */
     public final void writeValue(Writer pWriter, IHDialog pDialog, Object pDefinition, Object pArguments) throws Exception {
	    	if (fContent.getClass() != String.class) {
	    		Reader lReader = ((IHSource)fContent).hGetReader(xGetEncoding());
	    		if (lReader == null) throw HLogMgr.hNewException("Impossible de trouver la source : " + fContent);
	    		HStream.hWrite(lReader, pWriter);		
	    	} else {
	    		pWriter.write((String)fContent);
	    	}
     }

	 /**
	  * Returns the raw field, which is null when no mime was set, unlike the dialog variant.
	  */
	 public String getMime() throws Exception   { return fMime;}

	 /**
	  * Returns false, so the SAX extract is not taken and the current constant stays.
	  */
	 public final boolean wSetValueParSaxHandler(IHComposantType pComposantType, HExtraitSaxHandler pExtraitSax, IHContextDonnee pContextDonnee) throws Exception {
		  return false; // on garde les constantes
	 }
     /**
      * With sCopyRef, the source is decoded with the current mime's encoding, so wSetMime must
      * come first. The copy then follows the size rule and may be written back to a publication
      * resource. Otherwise the source object itself becomes the content.
      */
     public final void wSetValueParRef(IHComposantType pComposantType, IHSource pSource) throws Exception {
     	if (sCopyRef){
    		xSetStaticValue(pComposantType,HStream.hGetString(pSource.hGetReader(xGetEncoding())));
     	} else {
     		fContent = pSource;
     	}
     }

     public final boolean wSetValueParSaxHandler(IWService pService, HExtraitSaxHandler pExtraitSax, IHSource pSource) throws Exception {
		  return false; // on garde les constantes
	 }
     public final void wSetValueParRef(IWService pService, IHSource pSource) throws Exception {
    	if (sCopyRef){
    		xSetStaticValue(pService,HStream.hGetString(pSource.hGetReader(xGetEncoding())));
     	} else {
     		fContent = pSource;
     	}    	
     }
     /**
      * The mime is interned. Null clears it, which restores the "text/plain" answer and the
      * default encoding.
      */
     public void wSetMime(String pMime) {
    	 fMime = (pMime == null) ? null : pMime.intern();
     }

     /**
      * Throws whatever the content is, a referenced source included.
      */
     public String getUrlRes() throws Exception {
    	throw new Exception("Cette donnée n'est pas une ressource statique.");
     }
     public String getString() throws Exception {
    	if (fContent.getClass() != String.class) {
    		return HStream.hGetString(((IHSource)fContent).hGetReader(xGetEncoding()), ((IHSource)fContent).hGetSize());
    	} else {
    		return (String) fContent;
    	}
     }
     public Node getNode() throws Exception {
    	 return HDonneeUtils.hGetNodeFromString(this);
     }     
     public boolean isResRef() throws Exception  {
    	 return fContent.getClass() != String.class;
     }
     public void writeValue(Writer pWriter) throws Exception {
    	if (fContent.getClass() != String.class) {
    		HStream.hWrite(((IHSource)fContent).hGetReader(xGetEncoding()), pWriter);		
    	} else {
    		pWriter.write((String)fContent);
    	}
     }
     
	 // Renvoie le toString de cette classe
	public final String toString(){
		String lString="";
		lString += "<donnee type=\"" + this.getClass().getName().substring(this.getClass().getName().lastIndexOf(".")+1) + "\">";
		if (fContent != null) lString += "<contenu><![CDATA["+fContent+"]]></contenu>";
		if (fMime != null) lString += "<mime>" + fMime + "</mime>";
    	if (fContent.getClass() != String.class) {    	
    		lString += "<ressource>oui</ressource>";
    	} else {
    		lString += "<ressource>non</ressource>";
    	}
		lString += "</donnee>";
		return lString;
	}

	 /**
	  * En version simple on ne regarde que la longueur pour voir si cela correspond à l'occupation mémoire de la chaine.
	  * On ne regarde pas à l'intérieur pour savoir si la chaine est trop sérialisée. 
	  */
	 protected void xSetStaticValue(IHComposantType pComposantType, String pValue) throws Exception {
		 // Null is stored as "". Length counts chars, and only strictly longer values leave
		 // memory. With a limit of 1000, a 1000-char value stays a String and a 1001-char value
		 // goes to a new publication resource encoded with xGetEncoding().
		 if (pValue == null) {
			fContent = "";
		 } else if (pValue.length() > pComposantType.hGetUnivers().hGetContenuMgr().hGetMaxSizeDonneeInMem(pComposantType)) {
			 // The empty resource is created first, then looked up in the publication space and
			 // filled.
			 String lIdRes = pComposantType.wNewPublicationRessource(""); // creation d'un fichier vide
			 IHSource lSource = pComposantType.hGetUnivers().hGetEspacePublications().hFindSource(lIdRes);
			 Writer lOs = lSource.hGetWriter(xGetEncoding());
			 lOs.write(pValue);
			 lOs.close();
			 fContent = lSource;
		 } else {
			fContent = pValue; 
		 }
	 }
	 
	 /**
	  * En version simple on ne regarde que la longueur pour voir si cela correspond à l'occupation mémoire de la chaine.
	  * On ne regarde pas à l'intérieur pour savoir si la chaine est trop sérialisée. 
	  */
	 protected void xSetStaticValue(IWService pService, String pValue) throws Exception {
		 if (pValue == null) {
			 fContent = "";
		 } else if (pValue.length() > pService.hGetUnivers().hGetContenuMgr().hGetMaxSizeDonneeInMem(pService)) {
			 String lIdRes = pService.wNewPublicationRessource(""); // creation d'un fichier vide
			 IHSource lSource = pService.hGetUnivers().hGetEspacePublications().hFindSource(lIdRes);
			 Writer lOs = lSource.hGetWriter(xGetEncoding());
			 lOs.write(pValue);
			 lOs.close();
			 fContent = lSource;
		 } else {
			fContent = pValue; 
		 }
	 }
	 
	/**
	 * The same encoding is used to write and to read a resource, so changing the mime after
	 * storing changes how it is decoded.
	 */
	protected String xGetEncoding() {
		String lEncoding = null;
		if (fMime != null) lEncoding = HMimeMgr.hGetCharsetFromContentType(fMime);
		if (lEncoding == null) lEncoding = sEncodingFileRef;
		return lEncoding;
	} 
}
