/*
 * Reads service declarations for the quit service. On the root tag it builds a WServiceQuit named
 * by the code attribute, initialised from fPrescription when one is set and from fUnivers
 * otherwise, then applies the optional cycleAutoKill period. Other tags go to the parent loader,
 * and errors are logged rather than thrown.
 */
package com.velvevo.m.chain2.service.quit;

import com.velvevo.m.co.service.HServiceLoader;
import com.velvevo.s.fw.log.HLogMgr;

import org.xml.sax.Attributes;

public class HServiceLoaderQuit extends HServiceLoader {

	@Override
	protected final boolean xStartElement(String namespaceURI, String localName, String qName, Attributes attrs) throws Exception {
    boolean lAdded = true;
    if (localName.equals(fTagRoot)) {
  		//Instanciation du service
      String lCodeService = attrs.getValue("code");
  		if (lCodeService != null) {
    		try {
	    		fCurrentService = new WServiceQuit();
	    		if (fPrescription != null) {
	    			fCurrentService.wInit(fPrescription, lCodeService);
	    		} else {
	    			fCurrentService.wInit(fUnivers, lCodeService);
	    		}
    		} catch(Exception e) {
    			HLogMgr.hPublishException(e, "Le chargement du service '"+lCodeService+"' a échoué lors de la lecture de la source '"+fCurrentDocSource+"'.");
    		}
  		} else {
  			HLogMgr.hPublishException("Un tag '"+localName+"' du document source ["+fCurrentDocSource+"] n'a pas pas d'attribut 'code'.");
  		}
      // Temps de cycle du KILL AUTO
  		String timeAutokill = attrs.getValue("cycleAutoKill");
  		// The value is parsed as a long. A parse or cast failure is logged and leaves the period
  		// unchanged, and wSetCycleAutoKill ignores zero or negative values.
  		if(timeAutokill!=null) {
  			try {
  				((WServiceQuit)fCurrentService).wSetCycleAutoKill(Long.parseLong(timeAutokill));
  			} catch(Exception e) {
  				HLogMgr.hPublishException(e);
  			}
  		}
    } else {
      lAdded = super.xStartElement(namespaceURI, localName, qName, attrs);
    }
    return lAdded;
	}


}
