/*
 * Abstract SAX handler base that turns elements carrying type, href and mime attributes into data
 * objects. xNewDonnee creates each data either from inline content or from an external file named
 * by href. Inline data that does not read the SAX stream itself becomes the pending data, and a
 * reusable text collector is attached to the reader to gather its content. xEndElementDonnee then
 * assigns that text, or an empty string, to the pending data and clears it. Prefix mappings go to
 * the context's prefix resolver, so hSetContextDonnee must be called before parsing.
 */
package com.velvevo.m.co.donnee;

import com.velvevo.m.co.composant.IHComposantType;
import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.s.fw.util.xml.HExtraitSaxHandler;
import com.velvevo.s.fw.util.xml.HExtraitSaxHandlerToText;
import com.velvevo.xsldom.xml.utils.PrefixResolverStatic;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public abstract class XSaxHandlerDonnees extends HExtraitSaxHandler{
	
	public static final String TAG_DONNEE_ATT_TYPE = "type";
	public static final String TAG_DONNEE_ATT_HREF = "href";
	public static final String TAG_DONNEE_ATT_MIME = "mime";	
	/**
	 * Null until hSetContextDonnee; used for value assignment, document source lookup and prefix
	 * mappings.
	 */
	protected IHContextDonnee fContextDonnee = null;
    protected IHComposantType fCompType = null;
	protected IAgentData fCurrentDonnee = null;
	/**
	 * Created on the first inline data and reused afterwards, its buffer being reset each time.
	 */
	protected HExtraitSaxHandlerToText fSaxHandlerToText = null;
	
	public XSaxHandlerDonnees(IHComposantType composantType) {
		super();
		fCompType=composantType;
	}
	
	public void hSetContextDonnee(IHContextDonnee contextDonnee) {
		fContextDonnee=contextDonnee;
	}

	/**
	 * Does nothing when no data is pending, as for referenced data or data that read its own
	 * content. Assignment failures are only logged, so the parse goes on, and the pending data is
	 * cleared either way.
	 */
	protected void xEndElementDonnee(String uri, String localName, String qName) throws Exception {
		if (fCurrentDonnee!=null) {
			if (fSaxHandlerToText.hGetStringBuffer().length()>0) {
				try{
					fCurrentDonnee.wSetValue(fCompType, fSaxHandlerToText.hGetStringBuffer().substring(0), fContextDonnee);
				} catch (Exception e) {
					HLogMgr.hPublishException(e, "Echec lors de l'affectation du contenu d'une donnée de type "+fCurrentDonnee.getClass().getName());
				}
			}
			else{ // Si il n'y a pas de texte, on renseigne une donnée vide...
				try{
					fCurrentDonnee.wSetValue(fCompType, "", fContextDonnee);
				} catch (Exception e) {
					HLogMgr.hPublishException(e, "Echec lors de l'affectation d'une chaine vide ('') dans une donnée de type "+fCurrentDonnee.getClass().getName());
				}				
			}
			fCurrentDonnee=null;
		}
	}
	
	public IAgentData xNewDonnee(Attributes attributes) throws SAXException{
		IAgentData data=null;
		String				typeDonnee = attributes.getValue(TAG_DONNEE_ATT_TYPE),
							href = attributes.getValue(TAG_DONNEE_ATT_HREF),
							mime = attributes.getValue(TAG_DONNEE_ATT_MIME);
		// A missing or empty href means inline content; otherwise the file is resolved through the
		// context's document source.
		if (href == null || href.equals("")) {
		    try {		
            	data = HADonneeMgr.hNewDonnee(typeDonnee, mime, fCompType);
            	// A false return means the data did not take over the reader, so its text is
            	// collected here and assigned in xEndElementDonnee.
            	if (! data.wSetValueParSaxHandler(fCompType, this, fContextDonnee)) {
					fCurrentDonnee=data;if (fSaxHandlerToText==null){fSaxHandlerToText=new HExtraitSaxHandlerToText();fSaxHandlerToText.hSetStringBuffer(new StringBuffer(256));}
					// Resetting the length to zero discards text left over from the previous data
					// before the collector is attached to the reader.
					fSaxHandlerToText.hGetStringBuffer().setLength(0);fSaxHandlerToText.hSetXmlReader(fXMLReader);
            	}
		    } catch (Exception e){
				// Any failure is rethrown as a SAXException that names the type and carries the
				// cause's message.
				throw (SAXException) HLogMgr.hAddMessage(new SAXException("Echec à l'ajout d'une donnée de type '"+typeDonnee+"'."), HLogMgr.hGetMessage(e));
			}
		}else{
	   		try{
	   			data = HADonneeMgr.hNewDonneeParRef(typeDonnee, mime, fCompType, fContextDonnee.hGetDocSource().hFindSourceFromFile(href));
	    	}catch(Exception e){
	    		throw (SAXException) HLogMgr.hAddMessage(new SAXException("Echec à l'ajout d'une donnée de type '"+typeDonnee+"' et de ref externe '"+href+"'."), HLogMgr.hGetMessage(e));
	    	}
		}
		return data;
	}
	
	@Override
	public void endPrefixMapping(String prefix) throws SAXException{
		((PrefixResolverStatic)fContextDonnee.hGetPrefixResolver()).removePrefix(prefix);
	}
	
	/**
	 * The resolver is cast to PrefixResolverStatic, so any other resolver type fails here with a
	 * ClassCastException.
	 */
	@Override
	public void startPrefixMapping(String prefix, String uri) throws SAXException{
		((PrefixResolverStatic)fContextDonnee.hGetPrefixResolver()).addPrefix(prefix,uri);
	}	
}
