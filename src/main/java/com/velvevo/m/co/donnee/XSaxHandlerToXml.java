package com.velvevo.m.co.donnee;

import com.velvevo.m.co.composant.IHComposantType;
import com.velvevo.s.fw.util.xml.HExtraitSaxHandlerToXml;

import eu.velvevo.fw.log.LogMgr;
import eu.velvevo.fw.pools.PoolBuffers;

import org.xml.sax.SAXException;

public class XSaxHandlerToXml extends HExtraitSaxHandlerToXml {

	/**
	 * La donnée qui recevra la valeur xml
	 */
	protected IAgentData fDonnee = null;

	protected IHComposantType fCompType = null;
	
	protected IHContextDonnee fContextDonnee = null;
	
	public XSaxHandlerToXml(IAgentData pDonnee, IHComposantType pCompType, IHContextDonnee pContextDonnee) {
		fDonnee = pDonnee;
		fCompType = pCompType;
		fContextDonnee = pContextDonnee;
		// The buffer comes from the pool. It is returned at the end of the fragment even if the
		// assignment fails, and the field is then null.
		fStringBuilder = PoolBuffers.popStringBuilder();
	}
	
	/**
	 * Ignoré : le buffer provient du pool.
	 */
	@Override
	public void hSetStringBuilder(StringBuilder pBuffer) {
		
	}
	
	@Override
	public final void endElement(String pNamespaceURI, String pLocalName, String pQName) throws SAXException {
		if (fDepthTag == 0) {
			//fin de l'element fragment
			//on passe la valeur du xml au composant
			try {
				// The captured XML is trimmed before it is assigned.
				fDonnee.wSetValue(fCompType, fStringBuilder.substring(0).trim(), fContextDonnee);
			} catch (Exception e) {
				throw (SAXException) LogMgr.addMessage(new SAXException("Erreur au cours de l'affectation de la valeur à la donnee " + fDonnee), LogMgr.getMessage(e));
			}
			finally {
				PoolBuffers.freeStringBuilder(fStringBuilder); //on ne garde pas de référence d'appel
				fStringBuilder = null;
			}
		}
		// Runs for every end element. At depth 0 it runs after the buffer has been returned, so
		// fStringBuilder is null by then.
		super.endElement(pNamespaceURI, pLocalName, pQName);

	}
}
