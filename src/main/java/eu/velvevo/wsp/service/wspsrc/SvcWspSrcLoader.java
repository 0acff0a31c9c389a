/*
 * Parses a service definition: the root element's code attribute creates and initialises a new
 * SvcWspSrc, and all other elements go to the base loader. An initialisation failure is published
 * as an error log, not thrown, so parsing continues.
 */
package eu.velvevo.wsp.service.wspsrc;

import eu.velvevo.fw.log.ILogMsg;
import eu.velvevo.fw.log.LogMgr;
import eu.velvevo.wsp.service.SvcWspBaseLoader;

import org.xml.sax.Attributes;

public class SvcWspSrcLoader extends SvcWspBaseLoader{

	@Override
	protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
		boolean vResult=true;
		if(isRootElt()){
			String vCode = pAttributes.getValue("code");
   			try {
				fCurrentService = new SvcWspSrc();
				fCurrentService.wInit(fUnivers, vCode);
			} catch (Exception e) {
				//Si ça plante on loggue :
				LogMgr.publishException(e, "Loading service '%s' failed in '%s'.", ILogMsg.LogType.Error, vCode, fCurrentDocSource.getSrcUri());
			}
   		}else{
   			vResult = super.xStartElement(pUri, pLocalName, pQName, pAttributes);
   		}
		return vResult;
	}

}
