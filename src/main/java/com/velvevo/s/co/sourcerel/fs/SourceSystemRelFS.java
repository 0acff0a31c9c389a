/*
 * Holds a physical root path and a flag that decides whether the root of a relative file-system
 * source system enforces rights. Once the path is set, initRoot builds the root source, and
 * publishDefinition writes these settings to a SAX handler under a loader class name.
 */
package com.velvevo.s.co.sourcerel.fs;

import com.velvevo.s.co.source.IHSource;
import com.velvevo.s.co.source.SourceSystemBase;
import com.velvevo.s.co.source.fs.WSourceElemFs;
import com.velvevo.s.fw.util.xml.HXmlParserAttributes;

import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

public class SourceSystemRelFS extends SourceSystemBase {
	protected HSourceRelFs fRoot = null;
	protected boolean fWithRights = false;
	protected String fPhysicalPathRoot = null;
	
	public SourceSystemRelFS(Object pOwner){
		setOwner (pOwner);
	}
	
	/**
	 * Récupération de la source root du système.
	 * @return source root
	 */
	public IHSource getRootSource () {
		return fRoot;
	}
	
	public void publishDefinition (ContentHandler pHandler) throws SAXException{
		HXmlParserAttributes vAtts = new HXmlParserAttributes(1);
		// The type attribute names the loader that matches fWithRights, and the element text
		// carries the root path, so fPhysicalPathRoot must be set before this call.
		vAtts.hAdd ("", "type", "type", fWithRights ? HRootSourceRelFsWithRightsLoader.class.getName() : HRootSourceRelFSLoader.class.getName());
		pHandler.startElement ("", "source", "source", vAtts);
		pHandler.characters (fPhysicalPathRoot.toCharArray (), 0, fPhysicalPathRoot.length ());
		pHandler.endElement ("","source","source");
	}

	public boolean isWithRights () {
		return fWithRights;
	}

	public void setWithRights (boolean pWithRights) {
		fWithRights = pWithRights;
	}

	public String getPhysicalPathRoot () {
		return fPhysicalPathRoot;
	}

	public void setPhysicalPathRoot (String pPhysicalPathRoot) {
		fPhysicalPathRoot = pPhysicalPathRoot;
	}
	
	public void initRoot()throws Exception{
		WSourceElemFs vRoot = new WSourceElemFs(fPhysicalPathRoot);
		if (fWithRights){
			// 255 is 0xFF, with every rights bit set; the root has an empty name and no alias
			// resolver.
			fRoot = new HSourceRelFsWithRights("",vRoot,null,255);
		}else{
			fRoot = new HSourceRelFs("",vRoot,null);
		}
		fRoot.wInit (this, null);
	}
}
