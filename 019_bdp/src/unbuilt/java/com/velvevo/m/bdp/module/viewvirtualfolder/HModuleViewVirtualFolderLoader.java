/*
 * Reads a module definition as SAX events. A module element finds or registers an
 * HModuleViewVirtualFolder under its code attribute, and an xsl element switches into compiling a
 * stylesheet. While fXslParser is set, every event goes to it instead of the base loader, and the
 * closing xsl element stores the compiled templates in the module's fXsl. An xsl block must come
 * after a module element, since its end writes into fModule.
 */
package com.velvevo.m.bdp.module.viewvirtualfolder;

import com.velvevo.m.bdp.module.HModuleLoader;
import com.velvevo.m.bdp.module.IHModule;
import com.velvevo.xsldom.xalan.processor.TransformerFactoryImpl;

import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TemplatesHandler;

import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

public class HModuleViewVirtualFolderLoader extends HModuleLoader{

	public static final String TAG_XSL = "xsl";
	
	protected HModuleViewVirtualFolder fModule = null;
	
	protected TemplatesHandler fXslParser = null;
	protected int fXslDepth=0; //Profondeur d'imbrication des balises à l'intérieur du bloc XSL
	
	/**
	 * Each handler below has this shape: inside an xsl block the event goes to the stylesheet
	 * compiler, otherwise to the base loader.
	 */
	@Override
	public void characters(char[] ch, int start, int length) throws SAXException{
		if (fXslParser!=null) fXslParser.characters(ch, start, length);
		else super.characters(ch, start, length);
	}

	@Override
	public void endPrefixMapping(String prefix) throws SAXException{
		if (fXslParser!=null) fXslParser.endPrefixMapping(prefix);
		else super.endPrefixMapping(prefix);
	}

	@Override
	public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException{
		if (fXslParser!=null) fXslParser.ignorableWhitespace(ch, start, length);
		else super.ignorableWhitespace(ch, start, length);
	}

	@Override
	public void processingInstruction(String target, String data) throws SAXException{
		if (fXslParser!=null) fXslParser.processingInstruction(target, data);
		else super.processingInstruction(target, data);
	}

	@Override
	public void setDocumentLocator(Locator locator){
		if (fXslParser!=null) fXslParser.setDocumentLocator(locator);
		else super.setDocumentLocator(locator);
	}

	@Override
	public void skippedEntity(String name) throws SAXException{
		if (fXslParser!=null) fXslParser.skippedEntity(name);
		else super.skippedEntity(name);
	}

	@Override
	public void startPrefixMapping(String prefix, String uri) throws SAXException{
		if (fXslParser!=null) fXslParser.startPrefixMapping(prefix, uri);
		else super.startPrefixMapping(prefix, uri);
	}

	@Override
	protected void xEndElement(String pUri, String pLocalName, String pQName) throws Exception {
		// A positive depth means this end closes an element nested in the stylesheet, so it is
		// forwarded; with <xsl><a/></xsl>, the end of a brings the depth from 1 back to 0.
		if (fXslDepth>0) {
			fXslDepth--;
			fXslParser.endElement(pUri, pLocalName, pQName);
		} else if (fXslParser!=null && TAG_XSL.equals(pLocalName)) {
			fXslParser.endDocument();
			fModule.fXsl = fXslParser.getTemplates();
			fXslParser = null;
		} else {
			super.xEndElement(pUri, pLocalName, pQName);
		}
	}
	@Override
	protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAtts) throws Exception {
		if (fXslParser!=null) {
			fXslDepth++;
			fXslParser.startElement(pUri, pLocalName, pQName, pAtts);
		} else if ("module".equals(pLocalName)) {
			String code = pAtts.getValue("code");
			IHModule module = fItemType.hGetModule(code);
			if (module instanceof HModuleViewVirtualFolder) {
				fModule=(HModuleViewVirtualFolder)module;
			}else {
				fModule=new HModuleViewVirtualFolder(fItemType,code);
				fItemType.wSetModule(code, fModule);
			}
		} else if (TAG_XSL.equals(pLocalName)) {
			// The xsl element itself is not forwarded, only its content, and the depth restarts at
			// zero for each block.
			fXslParser = ((SAXTransformerFactory)new TransformerFactoryImpl()).newTemplatesHandler();
			fXslParser.startDocument();
			fXslDepth = 0;		
		}
		return true;
	}
}
