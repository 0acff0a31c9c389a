package com.velvevo.s.fw.properties.loaders.xml;

import com.velvevo.s.fw.log.HLogMgr;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Cherche un élément du fichier xml ayant le type (Chargeur), le code (Properties) et le niveau indiqué
 * puis active le bon WPropertiesSaxHandler.
 */
public class XLookForProperties extends DefaultHandler
{
	// Code à rechercher
	private String fType = null;
	private String fCode = null;
	private int fLevel = 0;
	protected XMLReader fXMLReader = null;
	private boolean fFind = false;

	/**
	 * Constructeur
	 * @param aType Chargeur
	 * @param aCode Properties recherché
	 * @param aLevel Niveau recherché
	 */
	public XLookForProperties(String aType, String aCode, int aLevel)
	{
		super();
		fType = aType;
		fCode = aCode;
		fLevel = aLevel;
		fFind = false;
	}
	
	public void endDocument() throws SAXException
	{
		// Reaching the end of the document without a matching properties element fails the parse
		// with a SAXException.
		if (!fFind) throw new SAXException("Properties "+fCode+" with level "+fLevel+" is not found.");
	}
	
	public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException
	{
		if (localName.equals("properties"))
			// S'il s'agit des properties demandés, remplacement du SaxHandlerCourant i.e. this
		{
			if (fCode.equals(atts.getValue("code")) 
			 && fType.equals(atts.getValue("type")) 
			 && fLevel==Integer.parseInt(atts.getValue("level"))) 
			{
				fFind = true;
				// On prend le type correspondant à la valeur de l'attribut "type"
				Class classSaxHandler = HPropertiesLoaderXML.wGetSaxHandlerClass(fType);
				// An unknown type is only logged. fFind is already true, so endDocument raises no
				// error in that case.
				if (classSaxHandler==null) HLogMgr.hPublishException("Properties Type "+fType+" is unknown.");
				else
				{
					WPropertiesSaxHandler objSaxHandler = null;				
					// The new handler gets the reader and this as parent before it is installed.
					// It is then given the current properties element, so it also sees its own
					// opening tag.
					try
					{
						//Instanciation du HandlerSax associé
						objSaxHandler = (WPropertiesSaxHandler) classSaxHandler.newInstance();
						objSaxHandler.xSetXmlReader(fXMLReader);
						objSaxHandler.xSetParent(this);
					}
					catch(Exception e)
					{ HLogMgr.hPublishException(e, "Exception occured during instantiation class '"+classSaxHandler.getName()+"'.");}
					// Le nouveau Handler remplace this sur fXMLReader
					fXMLReader.setContentHandler(objSaxHandler);
					// Appel sur balise courante du nouveau Handler
					objSaxHandler.startElement(namespaceURI, localName, qName, atts);
				}
			}			
		}
		// Les autres balises ne sont pas traitées.
	}
	/**
	 * Must be called before parsing, because startElement installs the sub-handler on this reader.
	 */
	public void xSetXmlReader(XMLReader aXMLReader)
	{
		fXMLReader = aXMLReader;
	}
	

}
