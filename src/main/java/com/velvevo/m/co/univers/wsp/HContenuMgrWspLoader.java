/*
 * Reads the content manager's settings from a SAX stream. The root element creates a
 * WContenuMgrWsp and registers it on the universe. A memoryMgr child then sets that manager's
 * three in-memory size limits from integer attributes. Character data is gathered into one string
 * across calls.
 */
package com.velvevo.m.co.univers.wsp;

import com.velvevo.m.co.donnee.HDonneeUtils;

import eu.velvevo.fw.log.ILogMsg;
import eu.velvevo.fw.log.LogMgr;
import eu.velvevo.universe.UniverseSubLoaderBase;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class HContenuMgrWspLoader  extends UniverseSubLoaderBase {
	public static final String TAG_MEM = "memoryMgr";
	public static final String TAG_MEM_ATT_MAXINMEMCOMPTYPE = "maxInMemCompType";
	public static final String TAG_MEM_ATT_MAXINMEMCOMP = "maxInMemComp";
	public static final String TAG_MEM_ATT_MAXINMEMSERVICE = "maxInMemService";
	public static final String TAG_ATT_CHECKBSUPDATES = "checkBsUpdates";

	/**
	 * Set only when the root element is handled; a memoryMgr element writes into it, so it must
	 * come after the root.
	 */
	private WContenuMgrWsp fContentMgr = null;	
    protected String fCurrentString = null;
    
	protected boolean xStartElement(String namespaceURI, String localName, String qName, Attributes atts) throws Exception {
		boolean tag=true;
		if(isRootElt()) {
			fContentMgr = new WContenuMgrWsp();
	    	//On enregistre le contenuMgr au niveau de l'univers
			fUniverse.wSetContenuMgr(fContentMgr);
			fContentMgr.fCheckUpdateCompTypes=HDonneeUtils.hGetBooleanEvalFalse(atts.getValue(TAG_ATT_CHECKBSUPDATES));
		} else if(TAG_MEM == localName) {
			String nbInMemMaxFoisAttributes=atts.getValue(TAG_MEM_ATT_MAXINMEMCOMP); 
			// An absent or empty attribute leaves the manager's current limit unchanged. A value
			// such as "12a" makes parseInt throw, which is logged as a warning and does not stop
			// the load.
			if(nbInMemMaxFoisAttributes!=null&&nbInMemMaxFoisAttributes.length()>0) {
				try {
					fContentMgr.fMaxSizeInMemComp = Integer.parseInt(nbInMemMaxFoisAttributes);
				} catch(Exception e) {
					LogMgr.publishException(e, "Valeur incorrecte de l'attribut '"+TAG_MEM_ATT_MAXINMEMCOMP+"' : " + nbInMemMaxFoisAttributes, ILogMsg.LogType.Warning );
				}
			}
			nbInMemMaxFoisAttributes=atts.getValue(TAG_MEM_ATT_MAXINMEMCOMPTYPE); 
			if(nbInMemMaxFoisAttributes!=null&&nbInMemMaxFoisAttributes.length()>0) {
				try {
					fContentMgr.fMaxSizeInMemCompType = Integer.parseInt(nbInMemMaxFoisAttributes);
				} catch(Exception e) {
					LogMgr.publishException(e, "Valeur incorrecte de l'attribut '"+TAG_MEM_ATT_MAXINMEMCOMPTYPE+"' : " + nbInMemMaxFoisAttributes, ILogMsg.LogType.Warning );
				}
			}
			nbInMemMaxFoisAttributes=atts.getValue(TAG_MEM_ATT_MAXINMEMSERVICE); 
			if(nbInMemMaxFoisAttributes!=null&&nbInMemMaxFoisAttributes.length()>0) {
				try {
					fContentMgr.fMaxSizeInMemService = Integer.parseInt(nbInMemMaxFoisAttributes);
				} catch(Exception e) {
					LogMgr.publishException(e, "Valeur incorrecte de l'attribut '"+TAG_MEM_ATT_MAXINMEMSERVICE+"' : " + nbInMemMaxFoisAttributes, ILogMsg.LogType.Warning );
				}
			}
		}
		// tag is never reassigned, so every element handled here returns true.
		return tag;
	}

	protected void xEndElement(String uri, String localName, String name) throws Exception {}
	
	public void characters(char[] pContent, int start, int finish) throws SAXException {
		 if(fCurrentString==null ) {
			// SAX may split one text run over several calls, so the pieces are concatenated. The
			// third argument is used as a count: start 4 and finish 3 take the chars at 4, 5 and
			// 6.
			fCurrentString=new String(pContent, start, finish) ;
		}else{
			fCurrentString=fCurrentString.concat(new String(pContent, start, finish)) ;
		}
	}
}
