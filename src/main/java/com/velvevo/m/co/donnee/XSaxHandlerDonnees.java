/*
 * Base for SAX handlers that turn data elements into data objects of a component type. xNewDonnee
 * reads the type, href and mime attributes. A non-empty href creates the data from a node found by
 * path in the context's source document. Otherwise a new data object is created and first offered
 * the SAX stream itself. If it declines, it becomes the current data, and the reader is handed to
 * a text or XML extraction sub-handler that buffers its content until xEndElementDonnee stores it
 * as the value. Namespace prefix mappings are mirrored into the context's prefix resolver.
 */
package com.velvevo.m.co.donnee;

import com.velvevo.m.co.composant.IHComposantType;
import com.velvevo.s.fw.util.xml.HExtraitSaxHandlerToText;
import com.velvevo.s.fw.util.xml.HExtraitSaxHandlerToXml;
import com.velvevo.src.feature.paths.SrcFeaturePaths;
import com.velvevo.xsldom.xml.utils.PrefixResolverStatic;

import eu.velvevo.fw.log.LogMgr;
import eu.velvevo.fw.util.xml.FragmentSaxHandlerBase;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public abstract class XSaxHandlerDonnees extends FragmentSaxHandlerBase {

	public static final String  TAG_DONNEE_ATT_TYPE = "type";
	public static final String  TAG_DONNEE_ATT_HREF = "href";
	public static final String  TAG_DONNEE_ATT_MIME = "mime";

	/**
	 * Le contexte de données
	 */
	protected IHContextDonnee fContextDonnee = null;
	
	/**
	 * Le composant qui va contenir les données
	 */
	protected IHComposantType fCompType = null;


	/**
	 * La donnée en cours (pour un élément comme donnee contient des donnees ...)
	 */
	protected IAgentData fCurrentDonnee = null;

	/**
	 * Sous-handlers d'extraction du contenu d'une donnée (texte ou xml).
	 * Le buffer est réinitialisé à chaque nouvelle donnée.
	 */
	protected HExtraitSaxHandlerToText fSaxHandlerToText = null;
	protected HExtraitSaxHandlerToXml fSaxHandlerToXml = null;
	protected boolean fCurrentSubSaxHandlerIsXml = false;

	
	public XSaxHandlerDonnees(IHComposantType pCompType) {
		fCompType = pCompType;
	}

	/**
	 * Must be set before href references or prefix mappings are handled, since both dereference
	 * the context.
	 */
	public void hSetContextDonnee(IHContextDonnee pContextDonnee) {
		fContextDonnee = pContextDonnee;
	}
	
	protected void xEndElementDonnee(String pNamespaceURI, String pLocalName, String pQName) throws Exception {
		if (fCurrentDonnee != null) {
			// fCurrentSubSaxHandlerIsXml, set by the latest xNewDonnee, picks the buffer that
			// received this data's content.
			StringBuilder vBuf = fCurrentSubSaxHandlerIsXml ? fSaxHandlerToXml.hGetStringBuilder() : fSaxHandlerToText.hGetStringBuilder();
			if (vBuf.length() > 0) {
				try {
					// Failures are logged rather than rethrown, so one bad value does not stop the
					// parse.
					fCurrentDonnee.wSetValue(fCompType, vBuf.substring(0), fContextDonnee);
				}
				catch (Exception e) {
					LogMgr.publishException(e, "Echec lors de l'affectation du contenu d'une donnée de type " + fCurrentDonnee.getClass().getName());
				}
			} else {
				try {
					// An empty buffer stores the empty string, so the data still receives a value.
					fCurrentDonnee.wSetValue(fCompType, "", fContextDonnee);
				}
				catch (Exception e) {
					LogMgr.publishException(e, "Echec lors de l'affectation d'une chaine vide ('') dans une donnée de type " + fCurrentDonnee.getClass().getName());
				}
			}
			// Cleared so that a later end element with no new pending data does nothing.
			fCurrentDonnee = null;
		}
	}
	
	public IAgentData xNewDonnee(Attributes pAttributes) throws SAXException {
		IAgentData vResult = null;
		String vType = pAttributes.getValue(TAG_DONNEE_ATT_TYPE);
		String vHRef = pAttributes.getValue(TAG_DONNEE_ATT_HREF);
		String vMime = pAttributes.getValue(TAG_DONNEE_ATT_MIME);
		// A null or empty href means the content is inline in the stream.
		if (vHRef != null && !vHRef.equals("")) {
			// on est sur une reference...
			try {
				vResult = HADonneeMgr.hNewDonneeParRef(vType, vMime, fCompType, SrcFeaturePaths.findNodeByPath(fContextDonnee.hGetDocSource(), vHRef, true));
			}
			catch (Exception e) {
				throw (SAXException) LogMgr.addMessage(
						new SAXException("Echec à l'ajout d'une donnée de type '" + vType + "' et de ref externe '" + vHRef + "'."), LogMgr.getMessage(e));
			}
		}
		else {
			try {
				vResult = HADonneeMgr.hNewDonnee(vType, vMime, fCompType);
				// A false return means the data did not consume the events itself and wants its
				// content captured as a string.
				if (!vResult.wSetValueParSaxHandler(fCompType, this, fContextDonnee)) {
					//La donnee n'a pas reagi au SaxEvent elle-même mais indique souhaiter une subordination au sax
					fCurrentDonnee = vResult;
					
					// A mime containing "xml", such as text/xml, keeps the markup; any other mime,
					// or none, keeps only the text.
					if (vMime != null && vMime.indexOf("xml") >= 0) {
						// nous sommes dans une donnee xml
						if (fSaxHandlerToXml == null) {
							// Each sub-handler is created once with a 256-character buffer and
							// then reused; later data only empty that buffer, so a previous data's
							// content never carries over.
							fSaxHandlerToXml = new HExtraitSaxHandlerToXml();
							fSaxHandlerToXml.hSetStringBuilder(new StringBuilder(256));
						}
						else {
							fSaxHandlerToXml.hGetStringBuilder().setLength(0);
						}
						fSaxHandlerToXml.hSetXmlReader(fXMLReader, false);
						fCurrentSubSaxHandlerIsXml = true;
					}
					else {
						if (fSaxHandlerToText == null) {
							fSaxHandlerToText = new HExtraitSaxHandlerToText();
							fSaxHandlerToText.hSetStringBuilder(new StringBuilder(256));
						}
						else {
							fSaxHandlerToText.hGetStringBuilder().setLength(0);
						}
						fSaxHandlerToText.hSetXmlReader(fXMLReader, false);
						fCurrentSubSaxHandlerIsXml = false;
					}
				}
			}
			catch (Exception e) {
				throw (SAXException) LogMgr.addMessage(
						new SAXException("Echec à l'ajout d'une donnée de type '" + vType + "'."), LogMgr.getMessage(e));
			}
		}
		return vResult;
	}
	
	/**
	 * Retrait du prefix du contexte 
	 */
	public void endPrefixMapping(String pPrefix) throws SAXException {
		((PrefixResolverStatic) fContextDonnee.hGetPrefixResolver()).removePrefix(pPrefix);
	}

	/**
	 * Assumes the context's resolver is a PrefixResolverStatic; a prefix declared in the stream
	 * can be resolved until endPrefixMapping removes it.
	 */
	public void startPrefixMapping(String pPrefix, String pUri) throws SAXException {
		((PrefixResolverStatic) fContextDonnee.hGetPrefixResolver()).addPrefix(pPrefix, pUri);
	}


}
