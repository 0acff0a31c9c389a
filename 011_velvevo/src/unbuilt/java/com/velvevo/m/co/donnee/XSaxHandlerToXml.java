package com.velvevo.m.co.donnee;

import com.velvevo.m.co.composant.IHComposantType;
import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.s.fw.util.xml.HExtraitSaxHandlerToXml;
import com.velvevo.s.fw.utils.HPoolBuffer;

import org.xml.sax.SAXException;

public class XSaxHandlerToXml extends HExtraitSaxHandlerToXml{
	protected IAgentData fDonnee=null;
    protected IHComposantType fCompType = null;
    protected IHContextDonnee fContextDonnee = null;

    
    /**
     * The buffer is borrowed from the pool here and returned when the root element of the data
     * ends.
     */
    public XSaxHandlerToXml(IAgentData donnee, IHComposantType compType, IHContextDonnee contextDonnee) {
    	super();
    	fDonnee=donnee;
    	fCompType = compType;
    	fContextDonnee = contextDonnee;
    	fStringBuffer = HPoolBuffer.get().hGetStringBuffer();
    }
    
    /**
     * Ignored so the buffer freed later is always the one taken from the pool.
     */
    public void hSetStringBuffer(StringBuffer stringBuffer) {
    	// Le buffer est fourni par le pool : on ignore celui qui est transmis.
    }
    
    public final void endElement(String uri, String localName, String qName) throws SAXException{
    	// The buffer goes back to the pool even if the assignment fails. It is then nulled so it
    	// cannot be freed twice.
    	if (fDepthTag == 0) { // On est sur l'élement racine de la donnée.
    		try {
    			fDonnee.wSetValue(fCompType, fStringBuffer.substring(0).trim(),fContextDonnee); // On indique au document donnée récepteur de conserver sa valeur.
    		} catch(Exception e) {
    			throw (SAXException) HLogMgr.hAddMessage(new SAXException("Erreur au cours de l'affectation de la valeur à la donnee "+fDonnee), HLogMgr.hGetMessage(e));
    		} finally {
    			HPoolBuffer.get().hFreeStringBuffer(fStringBuffer); // On libère le stringBuffer.
    			fStringBuffer=null;
    		}
    	}
    	super.endElement(uri, localName, qName);
    }



}
