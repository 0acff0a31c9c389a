package com.velvevo.m.co.jelly;

import com.velvevo.s.fw.log.HLogMgr;

import org.apache.commons.jelly.XMLOutput;

/**
 * Envoi du contenu de la balise dans les logs.
 * <br/><br/>
 * Les paramêtres accépté sont :
 * - type : le type de log
 */
public class ZTagLog extends ZTag{
	protected String fType=null;
	
	public ZTagLog(){
		super();
	}
	
	/**
	 * Publishes the body text as a trace of the given type, writing nothing to the output.
	 */
	protected void xDoTag(XMLOutput pParentOutput) throws Exception {
		HLogMgr.hPublishTrace(getBodyText(), fType);
	}

	public String getType() {
		return fType;
	}

	public void setType(String pType) {
		fType = pType;
	}
	
}
