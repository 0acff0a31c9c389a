/*
 * Keeps the text of the elements in an "Alone" properties block and writes it into the
 * XPropAloneProperties at the handler's level each time an element closes. When the class is
 * initialized, it registers itself under the type "Alone".
 */
package com.velvevo.s.fw.properties.loaders.xml;

import com.velvevo.s.fw.properties.alone.XPropAloneProperties;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class XAloneSaxHandler extends WPropertiesSaxHandler
{
	/**
	 * Stays null until the first chunk of text arrives.
	 */
	private String fValue = null;
	
	static
	{
		HPropertiesLoaderXML.hRegisterSaxHandler("Alone", XAloneSaxHandler.class);
	}
	
	public XAloneSaxHandler()
	{
		super();
	}
	/**
	 * @see org.xml.sax.ContentHandler#characters(char[], int, int)
	 */
	public void characters(char[] ch, int start, int length) throws SAXException
	{
		if (fValue==null) fValue = new String(ch, start, length);
		else
		{
			// SAX may split one text run over several calls, so the chunks are joined in a buffer
			// sized to their combined length.
			StringBuffer sb = new StringBuffer(fValue.length()+length);
			fValue = sb.append(fValue).append(ch, start, length).toString();
		}
	}
	
	public boolean xStartElement(String uri, String localName, String qName, Attributes attributes)
	{
		// Every start tag is reported as handled.
		return true;
	}
	/**
	 * @see org.xml.sax.ContentHandler#endElement(java.lang.String, java.lang.String, java.lang.String)
	 */
	public void endElement(String uri, String localName, String qName)
	{
		((XPropAloneProperties) fProperties).hSetString(fValue==null ? "" : fValue, fLevel);
		// The value has already been stored at this point, as an empty string if no text was seen.
		super.endElement(uri, localName, qName);
		
	}
	
}
