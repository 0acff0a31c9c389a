/*
 * Base SAX handler for one <properties> element. Its start tag finds or creates the property set
 * named by type and code and sets the display name at the parsed level. Inside the element,
 * startElement forwards every start tag, the opening one included, to the subclass's
 * xStartElement. The closing tag clears the state and hands the reader back to a parent handler if
 * one was set. fVersion doubles as the flag for being inside that element.
 */
package com.velvevo.s.fw.properties.loaders.xml;

import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.s.fw.properties.HPropertiesMgr;
import com.velvevo.s.fw.properties.IHProperties;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public abstract class WPropertiesSaxHandler extends DefaultHandler {
   protected ContentHandler  fParent      =null;
   protected XMLReader       fXMLReader   =null;
   protected String          fVersion     =null;
   protected IHProperties    fProperties  =null;
   protected int             fLevel       =0;
   
   public void endElement(String pUri, String pLocalName, String pQName) {
      // Tags other than the closing properties tag leave the state unchanged here.
      if ((fVersion != null) && pLocalName.equals(HPropertiesLoaderXML.TAG_PROPERTIES)) {
         fVersion    =null;
         fProperties =null;
         if (fParent != null) {
            // Needs xSetXmlReader to have been called whenever a parent is set.
            fXMLReader.setContentHandler(fParent);
         }
      }
   }
   
   public abstract boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAtt);
   
   public final void startElement(String pUri, String pLocalName, String pQName, Attributes pAtt) {
      // Tags outside a properties element are ignored.
      if (xIsInTagProperties(pUri, pLocalName, pQName, pAtt)) {
         xStartElement(pUri, pLocalName, pQName, pAtt);
      }
   }
   
   public boolean xIsInTagProperties(String pUri, String pLocalName, String pQName, Attributes pAtt) {
      // Only opens a section when none is open, so a nested properties tag is treated as ordinary
      // content.
      if ((fVersion==null) && pLocalName.equals(HPropertiesLoaderXML.TAG_PROPERTIES)) {
         String lType  = pAtt.getValue(HPropertiesLoaderXML.TAG_PROPERTIES_ATT_TYPE);
         String lCode  = pAtt.getValue(HPropertiesLoaderXML.TAG_PROPERTIES_ATT_CODE);
         String lLevel = pAtt.getValue(HPropertiesLoaderXML.TAG_PROPERTIES_ATT_LEVEL);
         String lName  = pAtt.getValue(HPropertiesLoaderXML.TAG_PROPERTIES_ATT_NAME);
         
         // Default level when the attribute is missing or non-numeric; parseInt(null) throws and
         // is swallowed.
         fLevel = 2000;
         try {
           fLevel = Integer.parseInt(lLevel);
         } catch (Throwable th) {
         }
         
         try {
            fProperties = HPropertiesMgr.hGetOrCreateProperties(lType, lCode);
            fProperties.hSetDisplayName(lName, fLevel);
            fVersion = pAtt.getValue(HPropertiesLoaderXML.TAG_PROPERTIES_ATT_VERSION);
            // Setting fVersion marks the section as open; if the lookup above fails, fVersion
            // stays null and the section's content is skipped.
            if (fVersion == null) {
               fVersion="1.0";
            }
         } catch (Exception exp) {
            HLogMgr.hAddMessage(exp, "Load XML properties failed : type="+lType+", code="+lCode+", level="+lLevel);
            HLogMgr.hPublishException(exp);
         } 
      }
      return (fVersion != null);
   }

   public void xSetParent (ContentHandler pParent) {
      fParent=pParent;
   }

   public void xSetXmlReader (XMLReader pXMLReader) {
      fXMLReader=pXMLReader;
   }

}
