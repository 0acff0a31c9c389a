/*
 * Reads the string elements of a "Labels" or "Log strings" properties block into an
 * HStringListProperties. xStartElement takes the code of each string, characters buffers its text,
 * and endElement adds the pair at the handler's level and resets both.
 */
package com.velvevo.s.fw.properties.loaders.xml;

import com.velvevo.s.fw.properties.stringlist.HStringListProperties;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class XStringListSaxHandler
	extends WPropertiesSaxHandler
{
	public static final String TAG_STRING = "string";
	public static final String TAG_STRING_ATT_CODE = "code";
	/**
	 * This is null outside a string element, or when the code attribute is absent, and text is
	 * then ignored.
	 */
	private String fCurrentStringCode = null;
	/**
	 * One buffer is reused for every string and is cleared when each string starts and ends.
	 */
	private final StringBuffer fCurrentText = new StringBuffer();
	
	static
	{
		// Both type names map to the same handler.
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
		// The chunks of a string's text are collected here and stored when the string end tag is reached.
		if (fCurrentStringCode!=null && fProperties!=null)
		{
			fCurrentText.append(ch, start, length);
		}
		
	}
	
	public void endElement(String uri, String localName, String qName)
	{
		if (localName.equals(TAG_STRING))
		{
			// A string with no code or no text adds nothing, so <string code="x"/> leaves no
			// entry.
			if (fCurrentStringCode!=null && fProperties!=null && fCurrentText.length()>0)
			{
				((HStringListProperties) fProperties).hAddProperty(fCurrentStringCode, fCurrentText.toString(), fLevel);
			}
			// The reset keeps text that follows the closing tag from being attached to the next
			// string.
			fCurrentStringCode = null;
			fCurrentText.setLength(0);
		}
		super.endElement(uri, localName, qName);
	}
	
	public boolean xStartElement(String uri, String localName, String qName, Attributes attributes)
	{
		boolean traite = false;
		// Other tags return false, meaning they are not handled here.
		if (localName.equals(TAG_STRING))
		{
			fCurrentStringCode = attributes.getValue(TAG_STRING_ATT_CODE);
			fCurrentText.setLength(0);
			traite = true;
		}
		return traite;
	}
	
}
