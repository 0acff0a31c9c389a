package com.velvevo.s.fw.properties.loaders.xml;

import com.velvevo.s.fw.properties.stringlist.HStringListProperties;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class XStringListSaxHandler
	extends WPropertiesSaxHandler
{
	public static final String TAG_STRING = "string";
	public static final String TAG_STRING_ATT_CODE = "code";
	private String fCurrentStringCode = null;
	
	static
	{
		// The same handler serves two types, "Labels" and "Log strings".
		HPropertiesLoaderXML.hRegisterSaxHandler("Labels", XStringListSaxHandler.class);
		HPropertiesLoaderXML.hRegisterSaxHandler("Log strings", XStringListSaxHandler.class);
	}
	
	public XStringListSaxHandler()
	{
		super();
	}
	/**
	 * @see org.xml.sax.ContentHandler#characters(char[], int, int)
	 */
	public void characters(char[] ch, int start, int length) throws SAXException
	{
		// Only the first characters call after a string start tag is stored. fCurrentStringCode is
		// then cleared, so later chunks of the same text are not added.
		if (fCurrentStringCode!=null && fProperties!=null)
		{
			((HStringListProperties) fProperties).hAddProperty(fCurrentStringCode, new String(ch, start, length), fLevel);
			fCurrentStringCode = null;
		}
		
	}
	
	public boolean xStartElement(String uri, String localName, String qName, Attributes attributes)
	{
		boolean traite = false;
		if (localName.equals(TAG_STRING))
		{
			// A string element without a code attribute leaves fCurrentStringCode null, so its
			// text is not stored.
			fCurrentStringCode = attributes.getValue(TAG_STRING_ATT_CODE);
			traite = true;
		}
		return traite;
	}
	
}
