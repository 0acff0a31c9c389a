/*
 * Handles "Alone" property sections by collecting text content and, at each end tag, converting it
 * with hSetString at the section's level. Its static block registers it with HPropertiesLoaderXML
 * as the handler for the "Alone" type code.
 */
package com.velvevo.s.fw.properties.loaders.xml;

import com.velvevo.s.fw.properties.alone.XPropAloneProperties;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class XAloneSaxHandler extends WPropertiesSaxHandler {
   private String                fValue         = null;

   static {
      HPropertiesLoaderXML.hRegisterSaxHandler (XPropAloneProperties.TYPE_CODE, XAloneSaxHandler.class);
   }
   
   @Override
   public void characters(char pBuffer[], int pStart, int pLength) throws SAXException {
      // SAX may deliver one text node in several chunks, so each chunk is appended to what came
      // before.
      if (fValue==null) {
         fValue = new String (pBuffer, pStart, pLength);
      } else {
         fValue =
               (new StringBuffer (fValue.length () + pLength)).append (fValue).append (
                     pBuffer, pStart, pLength).toString ();
      }
   }
   @Override
   public boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAtt) {
      return true;
   }

   @Override
   public void endElement(String pUri, String pLocalName, String pQName) {
      ((XPropAloneProperties) fProperties).hSetString (fValue!=null?fValue:"", fLevel);
      super.endElement(pUri, pLocalName, pQName);
   }

}
