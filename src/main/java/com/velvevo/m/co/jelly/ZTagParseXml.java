package com.velvevo.m.co.jelly;

import com.velvevo.s.co.source.IHSourceElem;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;

import org.apache.commons.jelly.XMLOutput;
import org.apache.xerces.parsers.SAXParser;
import org.xml.sax.InputSource;

public class ZTagParseXml extends ZTag {
	/** Chaine de caractère, flux ou Reader correspondant au texte à parser */
	protected Object fXml=null;
	/** Objet de type File correspondant au fichier à parser, chaine de caractère correspondant au chemin du fichier à parser, ou IHSourceElem */
	protected Object fSrc=null;
	
	/**
	 * Tag permettant de parser du xml vers la sortie de la balise ({@link XMLOutput}).
	 */
	public ZTagParseXml(){
		super();
	}
	
	/**
	 * Parses XML from fXml or fSrc and streams its SAX events into the parent output.
	 */
	protected void xDoTag(XMLOutput pParentOutput) throws Exception {
		SAXParser vParserDoom=new SAXParser();
		// Pas de résolution des entités externes
		vParserDoom.setFeature("http://xml.org/sax/features/external-general-entities", false);
		vParserDoom.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		vParserDoom.setContentHandler(pParentOutput);
		InputSource vIs=null;
		if(fXml!=null){
			if(fXml instanceof String){
				vIs=new InputSource(new StringReader((String)fXml));
			}
			if(fXml instanceof InputStream){
				vIs=new InputSource((InputStream)fXml);
			}
			if(fXml instanceof Reader){
				vIs=new InputSource((Reader)fXml);
			}
		}
		// When both are set, fSrc is applied last and wins.
		if(fSrc!=null){
			if(fSrc instanceof String){
				vIs=new InputSource(new BufferedInputStream(new FileInputStream((String)fSrc)));
				// The system id lets relative references resolve against the file location.
				vIs.setSystemId((String) fSrc);
			}else if(fSrc instanceof File){
				vIs=new InputSource(new BufferedInputStream(new FileInputStream((File)fSrc)));
				vIs.setSystemId(((File) fSrc).getCanonicalPath());
			}else if(fSrc instanceof IHSourceElem){
				vIs=new InputSource(((IHSourceElem)fSrc).hGetInputStream());
			}
		}
		// Nothing is emitted when neither input is set or its type is not handled.
		if(vIs!=null){
			vParserDoom.parse(vIs);
		}
	}

	public Object getXml() {
		return fXml;
	}

	public Object getSrc() {
		return fSrc;
	}

	public void setXml(Object pXml) {
		this.fXml=pXml;
	}

	public void setSrc(Object pSrc) {
		this.fSrc = pSrc;
	}
}
